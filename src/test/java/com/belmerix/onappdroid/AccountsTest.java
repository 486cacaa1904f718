/*
 * Exercises the accounts screen against the stub server. accountsList stores two accounts through
 * the account manager, opens the screen and idles the main looper until the list has its adapter;
 * rows are then read by position, with the header at 0, the accounts from 1 and the add row last.
 * One test picks the first account and checks both the manager's active account and the stored
 * preference. The other deletes the second account through its row menu and a confirmation under
 * an Arabic default locale, then waits for the reloaded list.
 */
package com.belmerix.onappdroid;

import android.app.AlertDialog;
import android.widget.ListView;

import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.auth.OnAppAccountManager;
import com.belmerix.onappdroid.ui.activities.AccountsActivity;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The add row is taken by SignInTest, which reaches the sign-in screen through it. */
public class AccountsTest extends Screens {

    /**
     * Set by accountsList so that the first test can compare the active account's ID against it
     * after the tap.
     */
    private OnAppAccount first;
    private AccountsActivity accounts;

    /** Two stored accounts (the second one active), and the accounts screen once its list loaded. */
    private ListView accountsList() throws Exception {
        first = signedIn(PASSWORD);
        OnAppAccountManager.getInstance(app).addAccount(
                new OnAppAccount(-1, "127.0.0.1:1", "http", "other 100%", "pw", null));
        accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ListView list = accounts.findViewById(R.id.progress_list_view);
        // The adapter is set only once the background load has posted its result, so the list is
        // unusable before this wait ends.
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void listShowsStoredAccountsAndSelectingOneOpensItsDashboard() throws Exception {
        ListView list = accountsList();
        assertEquals(4, list.getAdapter().getCount()); // header, two accounts, add
        assertEquals(USER, text(list, 1, R.id.account_host));
        assertEquals(address(), text(list, 1, R.id.account_desc));
        // The name keeps its percent sign on screen, and the delete confirmation later expects it
        // unchanged.
        assertEquals("other 100%", text(list, 2, R.id.account_host));

        tap(list, 1);
        next(accounts, DrawerActivity.class);
        assertEquals(first.getAccountID(), OnAppAccountManager.getInstance(app).getActiveAccount().getAccountID());
        // The choice must also be persisted under the same OnAppLogin key that signedIn writes;
        // the -1 default is returned if the key is missing.
        assertEquals(first.getAccountID(), app.getSharedPreferences("OnAppLogin", 0).getInt("activeAccountID", -1));
    }

    /** On a device whose digits are not Latin ones. */
    @Test
    public void deleteAsksThenRemovesTheAccountAndReloadsTheList() throws Exception {
        Locale locale = Locale.getDefault();
        // Restored in finally so that the Arabic default cannot leak into later tests run in the
        // same JVM.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            deleteTheSecondAccount();
        } finally {
            Locale.setDefault(locale);
        }
    }

    private void deleteTheSecondAccount() throws Exception {
        ListView list = accountsList();
        row(list, 2).findViewById(R.id.accounts_more).performClick();
        AlertDialog menu = alert();
        assertEquals(app.getString(R.string.accounts_delete), menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);

        AlertDialog confirm = alert();
        // The expected text has Latin digits in the host and the literal percent sign, so
        // formatting the host by locale or expanding the name as a format string would fail here.
        assertEquals("Delete the account other 100% on 127.0.0.1:1?", message(confirm));
        // Nothing is removed before the confirmation is accepted.
        assertEquals(2, OnAppAccountManager.getInstance(app).getAccounts().size());
        confirm(confirm);

        // Three rows after the reload: the header, the remaining account and the add row.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals(USER, text(list, 1, R.id.account_host));
        assertEquals(1, OnAppAccountManager.getInstance(app).getAccounts().size());
        // The deleted second account was the active one, so afterwards no account is active.
        assertSame(null, OnAppAccountManager.getInstance(app).getActiveAccount());
    }
}
