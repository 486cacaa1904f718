/*
 * Tests the navigation drawer against the stub server: each entry's screen, the settings list, the
 * dashboard's failure and retry, a race between loading and switching entries, and a 401 during
 * use. Fragments are reached through content() and list rows by their position. waitUntil idles
 * the main looper until background loads have posted their results. The last test passes
 * openDrawer a password the server refuses.
 */
package com.belmerix.onappdroid;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belmerix.onappdroid.ui.MainActivity;
import com.belmerix.onappdroid.ui.activities.AccountsActivity;
import com.belmerix.onappdroid.ui.activities.CreditsActivity;
import com.belmerix.onappdroid.ui.fragments.DashboardFragment;
import com.belmerix.onappdroid.ui.fragments.LoadBalancersFragment;
import com.belmerix.onappdroid.ui.fragments.LogsFragment;
import com.belmerix.onappdroid.ui.fragments.SettingsFragment;
import com.belmerix.onappdroid.ui.fragments.VirtualMachinesFragment;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends Screens {

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        openDrawer(PASSWORD);
        Class<?>[] screens = {DashboardFragment.class, VirtualMachinesFragment.class,
                LoadBalancersFragment.class, LogsFragment.class, SettingsFragment.class};
        // Walks from the last fragment entry down to index 0, so the dashboard entry is opened
        // only after another screen has replaced it.
        for (int i = screens.length - 1; i >= 0; i--) {
            openEntry(i);
            assertEquals(screens[i], content().getClass());
        }
        // The entry after the fragment entries opens the accounts screen as an activity and
        // finishes the drawer.
        openEntry(screens.length);
        next(drawer, AccountsActivity.class);
        assertTrue(drawer.isFinishing());
    }

    @Test
    public void settingsShowTheVersionAndOpenTheCredits() throws Exception {
        openDrawer(PASSWORD);
        openEntry(4);
        ListView list = list(content());
        assertEquals("Version: 1.0", text(list, 1, R.id.settings_info_title));
        assertEquals(app.getString(R.string.settings_credits), text(list, 2, R.id.settings_info_title));
        tap(list, 2);
        CreditsActivity credits = next(drawer, CreditsActivity.class);
        assertEquals(app.getString(R.string.settings_credits), credits.getTitle().toString());
    }

    /** Refused first (stand-in stopped), then the retry loads once it is back on its port. */
    @Test
    public void dashboardShowsTheFailureThenRetryLoadsUserAndFigures() throws Exception {
        // The port is kept so the server can come back on it, since the stored account and
        // address() point there.
        int port = server.getPort();
        server.stop();
        openDrawer(PASSWORD);
        View root = content().getView();
        View failed = root.findViewById(R.id.progress_failed_view);
        waitUntil(() -> failed.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.failed_connection),
                ((TextView) root.findViewById(R.id.progress_failed_text)).getText().toString());

        retry(root, port);
        ListView list = root.findViewById(R.id.progress_list_view);
        waitUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, failed.getVisibility());
        assertEquals("Ada Admin", text(list, 1, R.id.profile_name));
        assertEquals("admin@example.com", text(list, 1, R.id.profile_details));
        assertEquals(address(), text(list, 1, R.id.profile_server));
        // Binding the profile row again starts no more image loaders.
        long loaders = imageLoaders();
        for (int i = 0; i < 3; i++) {
            row(list, 1);
        }
        assertEquals(loaders, imageLoaders());

        // The expected texts are built from the map the server sent, so they follow its figures.
        // Rows 3 to 5 hold CPU, memory and storage, and row 6 holds the I/O.
        Map<String, Object> sent = server.getState().dashboard();
        int[] titles = {R.string.dashboard_cpu, R.string.dashboard_memory, R.string.dashboard_storage};
        String[] keys = {"cpu", "memory", "storage"};
        for (int i = 0; i < 3; i++) {
            Map<?, ?> stat = (Map<?, ?>) sent.get(keys[i]);
            assertEquals(app.getString(titles[i]), text(list, 3 + i, R.id.dash_item_title));
            assertEquals(stat.get("usage") + " used, " + stat.get("total") + " total",
                    text(list, 3 + i, R.id.dash_item_stat));
        }
        Map<?, ?> io = (Map<?, ?>) sent.get("io");
        assertEquals(app.getString(R.string.dashboard_io), text(list, 6, R.id.dash_item_title));
        assertEquals(io.get("written") + " written, " + io.get("read") + " read", text(list, 6, R.id.dash_item_stat));
    }

    /**
     * Counts live threads named Picasso-Dispatcher; Picasso starts one such thread for each
     * instance it builds.
     */
    private static long imageLoaders() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    /** Another entry is opened as the dashboard's user arrives: the drawer still shows the user. */
    @Test
    public void changingEntryWhileTheDashboardLoads() throws Exception {
        // While this lock is held the server cannot answer, so the drawer is set up and its
        // pending main-looper work runs before any reply arrives.
        synchronized (server.getState()) { // the stand-in answers once the drawer is up
            openDrawer(PASSWORD);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails after 15 seconds if nothing is ever posted.
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) { // until the user is posted to it
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Entry 4 is settings, chosen while the posted user is still waiting on the looper.
        tap((ListView) drawer.findViewById(R.id.drawer_list), 4);
        // Commits the switch before the looper is idled, so the user's result is handled only
        // after the dashboard has been replaced.
        drawer.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsFragment.class, content().getClass());
        // The e-mail still reaches the action bar subtitle even though the fragment that asked for
        // it is gone.
        assertEquals("admin@example.com", drawer.getSupportActionBar().getSubtitle());
    }

    /** A 401 while in use: the dashboard hands it to OnApp, which restarts at MainActivity. */
    @Test
    public void unauthorizedDuringUseRestartsWithFailedAuth() throws Exception {
        openDrawer("changed elsewhere");
        Application application = (Application) app;
        // The restart is started from the application, not from the drawer, so it is watched on
        // the application's shadow.
        waitUntil(() -> shadowOf(application).peekNextStartedActivity() != null);
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(MainActivity.FAILED_AUTH, false));
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
