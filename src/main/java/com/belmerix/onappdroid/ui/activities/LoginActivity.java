/*
 * Collects a server address, username, password and HTTPS choice, then checks them in a background
 * task before storing the account and opening the drawer screen. In the custom build the server
 * comes from a spinner filled by MainActivity.loadServers. Otherwise it comes from a free-text
 * field. A shared TextWatcher keeps the sign-in button enabled only while all three text fields
 * have content. onLogin copies the fields into members, shows dialog 0 and starts OnAppAuthTask.
 * That task builds an OnAppAccount, fetches the profile to prove the credentials, and registers
 * the account. Success saves the active account ID; failure shows an error dialog.
 */
package com.belmerix.onappdroid.ui.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmerix.onappdroid.OnAppConfig;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.OnAppServers;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.ui.MainActivity;
import com.belmerix.onappdroid.util.GenericDialog;
import com.belmerix.onappdroid.util.OnAppLoginUtil;
import com.belmerix.onappdroid.util.SafeAsyncTask;
import com.belmerix.onappdroid.util.ViewUtils;

public class LoginActivity extends AppCompatActivity {

    private String mUsername;
    private String mPassword;
    private String mServerKey;
    private String mServerAddress;

    private Button mSigninButton;

    private EditText mServerText;
    private EditText mPasswordText;
    private EditText mUsernameText;

    private Spinner mServerSpinner;
    private OnAppServers mCustomServers;
    private OnAppServers.OnAppServer mSelectedServer;
    private CheckBox mHTTPSCheckbox;

    /**
     * Defaults to HTTPS, but onLogin overwrites it from the checkbox before the task reads it in
     * call().
     */
    private boolean mUseHTTPS = true;

    /**
     * Set only while an authentication attempt is running. onLogin uses it to refuse a second
     * start, and onFinally resets it to null.
     */
    private SafeAsyncTask<Boolean> mAuthenticationTask;
    /**
     * One watcher instance is shared by up to three fields, so an edit to any of them re-runs the
     * button validation.
     */
    private TextWatcher mWatcher = validationTextWatcher();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mServerText = (EditText) findViewById(R.id.et_serveraddress);
        mServerSpinner = (Spinner) findViewById(R.id.spinner_serverspinner);
        mUsernameText = (EditText) findViewById(R.id.et_username);
        mPasswordText = (EditText) findViewById(R.id.et_password);
        mSigninButton = (Button) findViewById(R.id.b_signin);
        mHTTPSCheckbox = (CheckBox) findViewById(R.id.checkbox_ssl);

        // In the custom build the server text field and HTTPS checkbox are hidden but still filled
        // from the chosen server, because validation and onLogin read those widgets.
        if (OnAppConfig.isCustom()) {
            mCustomServers = MainActivity.loadServers(this);

            ViewUtils.setGone(mServerText, true);
            ViewUtils.setGone(mHTTPSCheckbox, true);
            ViewUtils.setGone(mServerSpinner, false);
            mServerSpinner.setAdapter(
                    new ArrayAdapter<>(this, R.layout.login_spinner_item,R.id.login_cloud_name, mCustomServers.getServers())
            );

            // Selecting index 0 and calling onSelectedServer directly fills the hidden widgets at
            // once. This requires a non-empty server list, since get(0) is called here.
            mServerSpinner.setSelection(0);
            onSelectedServer(0);
            mHTTPSCheckbox.setChecked(mCustomServers.getServers().get(0).isHttps());

            mServerSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            onSelectedServer(position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    }
            );

        } else {
            // In this branch the server field is typed by the user, so it joins the watched
            // fields.
            mServerText.addTextChangedListener(mWatcher);
        }

        mPasswordText.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the key-down half of Enter starts a sign-in, and only when
                        // validation has enabled the button.
                        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && mSigninButton.isEnabled()) {
                            onLogin(null);
                            return true;
                        }
                        return false;
                    }
                }
        );

        mPasswordText.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        // The soft-keyboard Done action takes the same onLogin path, also gated on
                        // the enabled button.
                        if (actionId == EditorInfo.IME_ACTION_DONE && mSigninButton.isEnabled()) {
                            onLogin(null);
                            return true;
                        }
                        return false;
                    }
                }
        );

        mUsernameText.addTextChangedListener(mWatcher);
        mPasswordText.addTextChangedListener(mWatcher);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like Back: both go to AccountsActivity instead of just popping this
        // screen.
        switch(item.getItemId()) {
            case android.R.id.home:
                startAccountsActivity();
                return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        startAccountsActivity();
    }

    /**
     * Finishing after the start keeps the login screen off the back stack.
     */
    private void startAccountsActivity() {
        startActivity(new Intent(this, AccountsActivity.class));
        finish();
    }

    /**
     * Copies the chosen server's URL and HTTPS flag into the hidden widgets. onLogin later reads
     * those widgets and takes the key from mSelectedServer.
     */
    private void onSelectedServer(int position) {
        mSelectedServer = mCustomServers.getServers().get(position);
        mServerText.setText(mSelectedServer.getUrl());
        mHTTPSCheckbox.setChecked(mSelectedServer.isHttps());
    }

    private TextWatcher validationTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateUIWithValidation();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks on resume so the button matches the fields when the screen returns. This
        // covers the custom build, where the server field has no watcher.
        updateUIWithValidation();
    }

    private void updateUIWithValidation() {
        boolean populated = populated(mServerText) && populated(mUsernameText) && populated(mPasswordText);
        mSigninButton.setEnabled(populated);
    }

    private boolean populated(EditText editText) {
        // Any character counts, including spaces, because no trimming is done.
        return editText.length() > 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.message_signing_in));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mAuthenticationTask != null) {
                    mAuthenticationTask.cancel(true);
                }
            }
        });

        return dialog;
    }

    public void onLogin(View view) {
        // Taps are ignored while an earlier attempt is still in progress.
        if (mAuthenticationTask != null) {
            return;
        }

        // Widget values are copied into members here so the task's call() reads these copies
        // rather than the widgets.
        mServerAddress = mServerText.getText().toString();
        mUsername = mUsernameText.getText().toString();
        mPassword = mPasswordText.getText().toString();
        mUseHTTPS = mHTTPSCheckbox.isChecked();

        if (OnAppConfig.isCustom()) {
            // mServerKey is only assigned in the custom build; otherwise it keeps whatever value
            // it already had.
            mServerKey = mSelectedServer.getKey();
        }

        // The dialog is shown before the task starts, so the dismissDialog(0) in onFinally has a
        // dialog to dismiss.
        showProgress();
        mAuthenticationTask = new OnAppAuthTask();
        mAuthenticationTask.execute();
    }

    protected void hideProgress() {
        dismissDialog(0);
    }

    protected void showProgress() {
        showDialog(0);
    }

    /**
     * Finishing removes the login screen from the back stack once the drawer screen is started.
     */
    protected void onFinishLogin() {
        startActivity(new Intent(this, DrawerActivity.class));
        finish();
    }

    /**
     * Runs after the task has added the account. It records the manager's current active account
     * ID and commits it synchronously before leaving the screen.
     */
    private void onAuthTaskFinished() {
        OnAppAccountManager manager = OnAppAccountManager.getInstance(this);

        SharedPreferences preferences = getSharedPreferences("OnAppLogin", MODE_PRIVATE);
        preferences.edit()
                .putInt("activeAccountID", manager.getActiveAccount().getAccountID())
                .commit();

        onFinishLogin();
    }

    /**
     * Prints the stack trace, then shows a dialog whose message OnAppLoginUtil builds from the
     * exception.
     */
    private void onAuthFailure(Exception ex) {
        ex.printStackTrace();

        GenericDialog.showDialog(
                this,
                getResources().getString(R.string.failed_login),
                OnAppLoginUtil.getLoginErrorMessage(this, ex),
                "OK");
    }

    /**
     * call() does the server work. onException handles a thrown error, onSuccess handles a normal
     * return, and onFinally does the cleanup.
     */
    private class OnAppAuthTask extends SafeAsyncTask<Boolean> {
        @Override
        public Boolean call() throws Exception {
            // The scheme is built from the checkbox copy: "http" plus "s" gives "https" when
            // mUseHTTPS is true.
            String protocol = "http";
            if (mUseHTTPS) {
                protocol += "s";
            }

            checkCredentials(
                    mServerAddress,
                    protocol,
                    mUsername,
                    mPassword,
                    mServerKey);

            // The returned value is unused; reaching this line means checkCredentials did not
            // throw.
            return true;
        }

        private void checkCredentials(
                String server, String protocol, String username, String password, String serverKey) throws Exception {
            // -1 is the account ID given before the account is registered with the manager.
            OnAppAccount newAccount = new OnAppAccount(-1, server, protocol, username, password, serverKey);
            newAccount.setServerDetails(mSelectedServer);

            // Fetching the profile is the credential check. If it throws, the steps below never
            // run and no account is added.
            OnAppRequester.provideService(LoginActivity.this, newAccount).getProfile();

            OnAppAccountManager manager = OnAppAccountManager.getInstance(LoginActivity.this);
            // In the custom build the manager receives the whole server list, not just the
            // selected server.
            if (OnAppConfig.isCustom()) {
                manager.setServers(mCustomServers);
            }
            manager.addAccount(newAccount);
        }

        @Override
        protected void onException(Exception ex) throws RuntimeException {
            // An exception raised while showing the failure dialog is discarded here.
            try {
                onAuthFailure(ex);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onSuccess(Boolean flag) {
            // A failure while saving the preference or starting the next screen is reported the
            // same way as a failed login.
            try {
                onAuthTaskFinished();
            } catch (Exception ex) {
                onAuthFailure(ex);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Clearing the reference lets onLogin start another attempt.
            hideProgress();
            mAuthenticationTask = null;
        }
    }
}
