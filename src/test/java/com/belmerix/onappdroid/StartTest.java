/*
 * Checks where the main activity sends the user at start. Without an account it opens the accounts
 * list, and with an active one the drawer's dashboard. After a failed sign-in it opens the
 * accounts list with a toast.
 */
package com.belmerix.onappdroid;

import android.content.Intent;
import android.widget.ListView;

import com.belmerix.onappdroid.ui.MainActivity;
import com.belmerix.onappdroid.ui.activities.AccountsActivity;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.fragments.DashboardFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppRun {
    @Test
    public void withoutAccountOpensAccounts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        next(main, AccountsActivity.class);
        // Having started the next screen, the main activity finishes itself.
        assertTrue(main.isFinishing());
    }

    @Test
    public void activeAccountOpensDashboard() throws Exception {
        signedIn(PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final DrawerActivity drawer = next(main, DrawerActivity.class);
        assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.drawer_content)
                instanceof DashboardFragment);
        // The subtitle shows the signed-in user's email only once it has loaded from the stub
        // server, so the test waits for it.
        waitUntil(() -> "admin@example.com".equals(drawer.getSupportActionBar().getSubtitle()));
    }

    @Test
    public void failedAuthOpensAccountsAndTellsIt() {
        signedIn(PASSWORD);
        Intent intent = new Intent(app, MainActivity.class).putExtra("FAILEDAUTH", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        next(main, AccountsActivity.class);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.failed_login_wrong)));
        // The failed sign-in also clears the active account.
        assertNull(com.belmerix.onappdroid.auth.OnAppAccountManager.getInstance(app).getActiveAccount());
    }
}
