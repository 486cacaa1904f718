/*
 * Drives the virtual machines list through the shared screen helpers and checks it against the
 * stub server's state. Most tests start from machines(), which signs in and waits for the four
 * rows. The unreachable-server test opens the drawer itself after stopping the server. Rows are
 * read as their non-empty texts joined by " | ", so a row reads as label, host name and "More".
 */
package com.belmerix.onappdroid;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.belmerix.onappdroid.models.OnAppPermissionRequest;
import com.belmerix.onappdroid.ui.fragments.VirtualMachinesFragment;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MachinesListTest extends Screens {

    @Test
    public void listsSearchesAndReloadsTheServersMachines() throws Exception {
        ListView list = machines();
        assertEquals(Arrays.asList("web | web.example.com | More", "db | db.example.com | More",
                "mail | mail.example.com | More", "staging | staging.example.com | More"), rows(list));

        // Android works a search out on a thread of its own (Robolectric at once, so here by hand):
        // a row tapped before the search's rows are shown opens the machine that it shows.
        Method filtering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        // performFiltering is protected, so reflection has to open it before the call.
        filtering.setAccessible(true);
        // Only the filtering step runs here and its results are never published, so the list still
        // shows all four rows and "web" is still found.
        filtering.invoke(((Filterable) list.getAdapter()).getFilter(), "mail");
        assertEquals("VM - web", openDetail(list, "web").getTitle().toString());

        // The query matches regardless of case: "MAI" leaves just the mail row.
        search(drawer, "MAI");
        waitUntil(() -> rows(list).size() == 1);
        assertTrue(rows(list).get(0).startsWith("mail |"));
        // Host names are searched too: "db.example" leaves only the db row.
        search(drawer, "db.example");
        waitUntil(() -> rows(list).size() == 1 && rows(list).get(0).startsWith("db |"));
        assertEquals("VM - db", openDetail(list, "db").getTitle().toString()); // the row shown, not the first
        search(drawer, "");
        waitUntil(() -> rows(list).size() == 4);

        // vm2 is the second row, db; the new label on the server shows only after the reload.
        server.getState().machine("vm2").label = "database";
        menu(drawer, R.string.reload);
        closeSearch(drawer);
        // The list is looked up again from the current content fragment, not the earlier list,
        // since after the reload the shown list may be a new view.
        waitUntil(() -> list(content()).getAdapter() != null
                && rows(list(content())).get(1).startsWith("database |"));
    }

    @Test
    public void rowMenuOffersWhatStateAndPermissionsAllow() throws Exception {
        ListView list = machines();
        // What a row offers follows the machine's state: web reboots and shuts down, db starts up,
        // staging only rebuilds.
        assertEquals(Arrays.asList("Reboot", "Shut down", "Edit", "Rebuild"), items(rowMenu(list, "web")));
        assertEquals(Arrays.asList("Start up", "Edit", "Rebuild"), items(rowMenu(list, "db")));
        assertEquals(Arrays.asList("Rebuild"), items(rowMenu(list, "staging")));
        // A locked machine gets no list but a dialog titled with its label that says it is locked.
        AlertDialog locked = rowMenu(list, "mail");
        assertEquals("mail", title(locked));
        assertEquals(app.getString(R.string.locked_vm), message(locked));
    }

    @Test
    public void rowMenuLeavesOutWhatTheUserMayNotDo() throws Exception {
        withdraw(OnAppPermissionRequest.POWER_VIRTUAL_MACHINES, OnAppPermissionRequest.REBUILD_VIRTUAL_MACHINES);
        ListView list = machines();
        assertEquals(Arrays.asList("Edit"), items(rowMenu(list, "web")));
        assertEquals(Arrays.asList("Edit"), items(rowMenu(list, "db")));
        // With rebuild gone staging has nothing left, so no dialog opens and rowMenu gives null.
        assertNull("nothing to offer, no menu", rowMenu(list, "staging"));
    }

    @Test
    public void unreachableServerShowsFailedViewAndRetryLoads() throws Exception {
        // The port is kept so retry can start the stub again where the signed-in account points.
        int port = server.getPort();
        server.stop();
        openDrawer(PASSWORD);
        openEntry(1);
        waitUntil(() -> content() instanceof VirtualMachinesFragment
                && content().getView().findViewById(R.id.progress_failed_view).getVisibility() == View.VISIBLE);
        View root = content().getView();
        assertEquals(app.getString(R.string.failed_connection),
                ((TextView) root.findViewById(R.id.progress_failed_text)).getText().toString());
        assertEquals(View.GONE, list(content()).getVisibility());

        retry(root, port);
        waitUntil(() -> list(content()).getVisibility() == View.VISIBLE && rows(list(content())).size() == 4);
        assertEquals(View.GONE, root.findViewById(R.id.progress_failed_view).getVisibility());
    }
}
