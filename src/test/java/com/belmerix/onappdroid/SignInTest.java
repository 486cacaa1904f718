/*
 * Walks the sign-in screen as a user reaches it, from the add row of the accounts list, against
 * the stub server over plain HTTP. signIn fills the fields, clears the SSL box and presses sign
 * in. It then waits for a failure dialog or the next activity and returns the dialog, or null. The
 * tests then look in the accounts database, the login preferences and the account manager to see
 * what was stored.
 */
package com.belmerix.onappdroid;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.auth.OnAppKeychain;
import com.belmerix.onappdroid.ui.activities.AccountsActivity;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.LoginActivity;
import com.belmerix.onappdroid.ui.fragments.DashboardFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends Screens {

    /** The sign-in screen as the user reaches it: the add row of the accounts list. */
    private LoginActivity openSignIn() throws Exception {
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ListView list = accounts.findViewById(R.id.progress_list_view);
        waitUntil(() -> list.getAdapter() != null);
        // The add row is the adapter's last position.
        tap(list, list.getAdapter().getCount() - 1);
        return next(accounts, LoginActivity.class);
    }

    private static void type(LoginActivity login, String server, String user, String password) {
        ((EditText) login.findViewById(R.id.et_serveraddress)).setText(server);
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
    }

    /** Signs in over plain HTTP and returns the failure dialog, or null once the drawer opens. */
    private AlertDialog signIn(LoginActivity login, String server, String password) throws Exception {
        type(login, server, USER, password);
        ((CheckBox) login.findViewById(R.id.checkbox_ssl)).setChecked(false);
        login.findViewById(R.id.b_signin).performClick();
        // Success starts the next activity and failure shows an alert; whichever comes first ends
        // the wait.
        waitUntil(() -> alert() != null || shadowOf(login).peekNextStartedActivity() != null);
        return alert();
    }

    @Test
    public void rightCredentialsStoreTheAccountEncryptedAndOpenTheDashboard() throws Exception {
        LoginActivity login = openSignIn();
        Button button = login.findViewById(R.id.b_signin);
        // The button stays disabled until user and password are both given; each is left empty in
        // turn below.
        assertFalse(button.isEnabled());
        type(login, address(), USER, "");
        assertFalse(button.isEnabled());
        type(login, address(), "", PASSWORD);
        assertFalse(button.isEnabled());

        assertNull(signIn(login, address(), PASSWORD));
        DrawerActivity drawer = next(login, DrawerActivity.class);
        assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.drawer_content)
                instanceof DashboardFragment);

        // The table is read straight from the database file, read-only, to see what was written.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("accounts.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        Cursor row = db.rawQuery("SELECT account_id, server_address, username, auth_token FROM accounts", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(address(), row.getString(1));
        assertEquals(USER, row.getString(2));
        // The stored token is not the password itself but decrypts back to it.
        assertNotEquals(PASSWORD, row.getString(3));
        assertEquals(PASSWORD, OnAppKeychain.decrypt(row.getString(3), app));
        // The preferences' active account id must be the stored row's; the default -1 would not
        // match it.
        assertEquals(row.getInt(0), app.getSharedPreferences("OnAppLogin", 0).getInt("activeAccountID", -1));
        row.close();
        db.close();
    }

    @Test
    public void wrongPasswordIsToldAndStoresNothing() throws Exception {
        LoginActivity login = openSignIn();
        AlertDialog failure = signIn(login, address(), "wrong");
        assertEquals(app.getString(R.string.failed_login_wrong), message(failure));
        assertTrue(OnAppAccountManager.getInstance(app).getAccounts().isEmpty());
        // A failed sign-in leaves the screen open for another try.
        assertFalse(login.isFinishing());
    }

    @Test
    public void signingInAgainWithAChangedPasswordKeepsTheNewOne() throws Exception {
        // An account for the same server and user already holds an older password.
        signedIn("old password");
        LoginActivity login = openSignIn();
        assertNull(signIn(login, address(), PASSWORD));
        next(login, DrawerActivity.class);

        OnAppAccountManager manager = OnAppAccountManager.getInstance(app);
        assertEquals(1, manager.getAccounts().size());
        // Signing in again replaces the old password rather than adding a second account, both in
        // the list and in the active account.
        assertEquals(PASSWORD, manager.getAccounts().get(0).getPassword());
        assertEquals(PASSWORD, manager.getActiveAccount().getPassword());
    }

    /** A refused connection, and an address that is not the panel's (404), say to check the address. */
    @Test
    public void unreachableOrFailingServerIsTold() throws Exception {
        // Binding port 0 gets a free port; closing the socket right away leaves nothing listening
        // there, so connecting is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        LoginActivity login = openSignIn();
        AlertDialog refused = signIn(login, "127.0.0.1:" + closedPort, PASSWORD);
        assertEquals(app.getString(R.string.failed_login_timeout), message(refused));
        refused.dismiss();

        // The stand-in answers 404 below an unknown path: the address is wrong.
        AlertDialog notFound = signIn(login, address() + "/missing", PASSWORD);
        // A 404 gets the same message as the refused connection, and neither stores an account.
        assertEquals(app.getString(R.string.failed_login_timeout), message(notFound));
        assertTrue(OnAppAccountManager.getInstance(app).getAccounts().isEmpty());
    }
}
