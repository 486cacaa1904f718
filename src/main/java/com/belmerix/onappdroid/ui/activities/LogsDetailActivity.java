/*
 * Shows one transaction's action, status, creation time and log output as an HTML page in a
 * WebView built in code. The transaction arrives as a serialized OnAppTransactions in the
 * SERIALIZED_LOG extra. Text fields are HTML-escaped before they are formatted into the page.
 */
package com.belmerix.onappdroid.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppTransactions;

import java.text.SimpleDateFormat;

public class LogsDetailActivity extends AppCompatActivity {

    public static final String SERIALIZED_LOG = "serialized_log";

    private OnAppTransactions.OnAppTransaction mTransaction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra is a wrapper, and getTransaction supplies the single entry that is shown.
        OnAppTransactions transactions = (OnAppTransactions) getIntent().getSerializableExtra(SERIALIZED_LOG);
        mTransaction = transactions.getTransaction();

        WebView webView = new WebView(this);

        // Label and id are escaped together; for example, action Reboot with id 42 becomes
        // "Reboot(#42)".
        String action = htmlText(mTransaction.getNiceAction() + "(#" + mTransaction.getId() + ")");
        String status = String.format("<b>%s</b>", htmlText(mTransaction.getNiceStatus()));
        String output = htmlText(mTransaction.getLogOutput());
        // The quoted ' at ' is literal text between the date and the time; the result is not
        // escaped.
        String date = new SimpleDateFormat("dd/MM/yyyy' at 'HH:mm").format(mTransaction.getCreatedAt());

        // A null field, such as missing log output, is printed by String.format as the text
        // "null".
        webView.loadDataWithBaseURL("/", String.format(
                "<style type='text/css'>body { font-family: Helvetica, Arial, sans-serif; }</style>" +
                "<strong>%s:</strong> %s<br />" + "<strong>%s:</strong> %s<br />" + "<strong>%s:</strong> %s<br /><br />" +
                "<strong>%s:</strong><br />" + "<pre>%s</pre>",
                getResources().getString(R.string.logs_detailed_action), action,
                getResources().getString(R.string.logs_detailed_status), status,
                getResources().getString(R.string.logs_detailed_date), date,
                getResources().getString(R.string.logs_detailed_output), output
        ), "text/html", "utf-8", null);

        setContentView(webView);
    }

    private static String htmlText(String text) {
        // Returns null for null input instead of an empty string.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Even when destroyed without finishing, the activity calls finish.
        if (!isFinishing()) {
            finish();
        }
    }
}
