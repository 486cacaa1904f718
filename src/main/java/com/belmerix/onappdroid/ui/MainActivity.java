package com.belmerix.onappdroid.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.belmerix.onappdroid.OnAppConfig;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.models.CacheManager;
import com.belmerix.onappdroid.models.OnAppServers;
import com.belmerix.onappdroid.requests.OnAppRequester;
import com.belmerix.onappdroid.ui.activities.AccountsActivity;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Start screen without a view of its own: opens the drawer screen for the stored active account,
 * or the accounts screen when there is none or when signing in has failed (extra "FAILEDAUTH",
 * sent by OnApp.failedAuthentication()).
 */
public class MainActivity extends AppCompatActivity {

    public static final String FAILED_AUTH = "FAILEDAUTH";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra(FAILED_AUTH, false)) {
            onFailedAuthentication();
        } else {
            route();
        }
        // Runs after either branch, so this view-less screen never stays behind the one it opened.
        finish();
    }

    /**
     * The drawer screen only when the stored id still names an account; a stale id (left behind
     * by a deleted account) counts as no account.
     */
    private void route() {
        // -1 when no account id was ever stored.
        int accountId = getSharedPreferences("OnAppLogin", MODE_PRIVATE).getInt("activeAccountID", -1);
        OnAppAccountManager manager = OnAppAccountManager.getInstance(this);
        // Done before getSetActiveAccount, so the manager already holds the preset list during the
        // lookup.
        if (OnAppConfig.isCustom()) {
            manager.setServers(loadServers(this));
        }

        if (manager.getSetActiveAccount(accountId) != null) {
            startActivity(new Intent(this, DrawerActivity.class));
        } else {
            startActivity(new Intent(this, AccountsActivity.class));
        }
    }

    /**
     * Reopening the drawer screen would fail again with the same credentials, so the active
     * account and the cached data are dropped, and the accounts screen replaces the failed
     * screens.
     */
    private void onFailedAuthentication() {
        OnAppAccountManager.getInstance(this).clearActiveAccount();
        CacheManager.getInstance(this).invalidateCache();

        Toast.makeText(this,
                getString(R.string.failed_login) + "\n" + getString(R.string.failed_login_wrong),
                Toast.LENGTH_LONG).show();

        Intent intent = new Intent(this, AccountsActivity.class);
        // CLEAR_TASK drops the screens that failed to sign in, and it only works together with
        // NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Preset server list of a rebranded build, read from res/raw/servers.json. No UI work: it is
     * also called from a background thread.
     */
    public static OnAppServers loadServers(Context context) {
        // openRawResource throws if the resource is missing, and malformed JSON makes fromJson
        // throw. The stream is closed in both cases.
        InputStream in = context.getResources().openRawResource(R.raw.servers);
        try {
            // Read as UTF-8 explicitly rather than in the platform's default charset.
            return OnAppRequester.getGSONInstance()
                    .fromJson(new InputStreamReader(in, Charset.forName("UTF-8")), OnAppServers.class);
        } finally {
            try {
                // A failed close is ignored, because the result is already parsed or an exception
                // is already on its way.
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
