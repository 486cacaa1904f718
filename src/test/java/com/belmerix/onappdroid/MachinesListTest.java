package com.belmerix.onappdroid;

import android.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belmerix.onappdroid.models.OnAppPermissionRequest;
import com.belmerix.onappdroid.ui.activities.DrawerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MachinesListTest extends MachinesRun {

    private static List<String> labels(ListView list) {
        List<String> rows = rows(list);
        return rows.subList(1, rows.size()); // below the list's heading
    }

    private MenuItem menuItem(DrawerActivity drawer, int title) {
        Menu menu = shadowOf(drawer).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + app.getString(title));
    }

    @Test
    public void listsSearchesAndReloadsTheServersMachines() throws Exception {
        DrawerActivity drawer = openMachines();
        ListView list = list(machines(drawer));
        assertEquals(Arrays.asList("web | web.example.com | More", "db | db.example.com | More",
                "mail | mail.example.com | More", "staging | staging.example.com | More"), labels(list));

        SearchView search = (SearchView) menuItem(drawer, R.string.vm_search).getActionView();
        search.setQuery("MAI", false);
        waitUntil(() -> labels(list).size() == 1);
        assertTrue(labels(list).get(0).startsWith("mail |"));
        search.setQuery("db.example", false);
        waitUntil(() -> labels(list).size() == 1 && labels(list).get(0).startsWith("db |"));
        assertEquals("VM - db", openDetail(drawer, "db").getTitle().toString()); // the row shown, not the first
        search.setQuery("", false);
        waitUntil(() -> labels(list).size() == 4);

        server.getState().machine("vm2").label = "database";
        ((MenuBuilder) shadowOf(drawer).getOptionsMenu()).performItemAction(menuItem(drawer, R.string.reload), 0);
        waitUntil(() -> list(machines(drawer)).getAdapter() != null
                && labels(list(machines(drawer))).get(1).startsWith("database |"));
    }

    @Test
    public void rowMenuOffersWhatStateAndPermissionsAllow() throws Exception {
        ListView list = list(machines(openMachines()));
        assertEquals(Arrays.asList("Reboot", "Shut down", "Edit", "Rebuild"), items(rowMenu(list, "web")));
        assertEquals(Arrays.asList("Start up", "Edit", "Rebuild"), items(rowMenu(list, "db")));
        assertEquals(Arrays.asList("Rebuild"), items(rowMenu(list, "staging")));
        AlertDialog locked = rowMenu(list, "mail");
        assertEquals("mail", title(locked));
        assertEquals(app.getString(R.string.locked_vm), shadowOf(locked).getMessage().toString());
    }

    @Test
    public void rowMenuLeavesOutWhatTheUserMayNotDo() throws Exception {
        withdraw(OnAppPermissionRequest.POWER_VIRTUAL_MACHINES, OnAppPermissionRequest.REBUILD_VIRTUAL_MACHINES);
        ListView list = list(machines(openMachines()));
        assertEquals(Arrays.asList("Edit"), items(rowMenu(list, "web")));
        assertEquals(Arrays.asList("Edit"), items(rowMenu(list, "db")));
        assertNull("nothing to offer, no menu", rowMenu(list, "staging"));
    }

    @Test
    public void unreachableServerShowsFailedViewAndRetryLoads() throws Exception {
        int port = server.getPort();
        server.stop();
        signedIn(PASSWORD);
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ((ListView) drawer.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        waitUntil(() -> machines(drawer) != null
                && machines(drawer).getView().findViewById(R.id.progress_failed_view).getVisibility() == View.VISIBLE);
        View root = machines(drawer).getView();
        assertEquals(app.getString(R.string.failed_connection),
                ((TextView) root.findViewById(R.id.progress_failed_text)).getText().toString());
        assertEquals(View.GONE, list(machines(drawer)).getVisibility());

        server = new StubServer(port, USER, PASSWORD);
        server.start();
        root.findViewById(R.id.progress_failed_retry).performClick();
        waitUntil(() -> list(machines(drawer)).getVisibility() == View.VISIBLE
                && rows(list(machines(drawer))).size() == 5);
        assertEquals(View.GONE, root.findViewById(R.id.progress_failed_view).getVisibility());
    }
}
