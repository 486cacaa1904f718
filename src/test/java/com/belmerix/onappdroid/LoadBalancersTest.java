/*
 * Tests the load balancers screen against the stub server: the list and its search, reboot,
 * shutdown and startup from a row's menu, a name with a percent sign, and the detail screen with
 * its scrolling. balancers opens drawer entry 2 and waits for one row. DETAIL lists the detail
 * screen's rows in order, with each row's texts joined by " | ". Power actions are checked against
 * the server's transaction log and the machine's booted flag.
 */
package com.belmerix.onappdroid;

import android.widget.ListView;

import com.belmerix.onappdroid.ui.activities.LoadBalancersDetailActivity;
import com.belmerix.onappdroid.ui.fragments.LoadBalancersFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import stubs.StubState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The load balancers (issue 9, job 14). */
public class LoadBalancersTest extends Screens {
    private static final List<String> DETAIL = Arrays.asList("Name", "frontend | cluster | More", "Resources",
            "256 MB | RAM | 5 GB | Disk", "IP addresses", "192.0.2.15 | Gateway: 192.0.2.1");

    private ListView balancers() throws Exception {
        return list(openList(2, LoadBalancersFragment.class, 1));
    }

    @Test
    public void listSearchAndPower() throws Exception {
        ListView list = balancers();
        assertEquals(Arrays.asList("frontend | cluster | More"), rows(list));
        // The search ignores case: upper-case FRONT still finds frontend.
        search(drawer, "FRONT");
        waitForRows(list, 1);
        search(drawer, "back");
        // A search with no match leaves a single row holding the none string.
        waitUntil(() -> rows(list).equals(Arrays.asList(app.getString(R.string.load_balancers_none))));
        search(drawer, "");
        waitUntil(() -> rows(list).equals(Arrays.asList("frontend | cluster | More")));

        StubState.Machine lb = server.getState().findLoadBalancer("lb1").loadBalancer;
        // The log length before the reboot, so that the next entry read is the reboot's own.
        int logged = server.getState().getTransactions().size();
        choose(rowMenu(list, "frontend"), R.string.reboot_lb);
        confirm(dialog(R.string.reboot_lb));
        dialog(R.string.reboot_lb_scheduled).dismiss();
        assertEquals("reboot_virtual_machine", server.getState().getTransactions().get(logged).action);

        // The list is reloaded after each action, and only then is the next row menu opened.
        menu(drawer, R.string.reload);
        waitForRows(list, 1);
        choose(rowMenu(list, "frontend"), R.string.shutdown_lb);
        confirm(dialog(R.string.shutdown_lb));
        dialog(R.string.shutdown_lb_scheduled).dismiss();
        assertFalse(lb.booted);

        menu(drawer, R.string.reload);
        waitForRows(list, 1);
        choose(rowMenu(list, "frontend"), R.string.startup_lb);
        // Startup has no confirmation step: the scheduled dialog follows the menu choice directly.
        dialog(R.string.startup_lb_scheduled);
        assertTrue(lb.booted);
    }

    /** A percent sign in the name, and a reload while the action's answer comes. */
    @Test
    public void nameIsShownAsItIsAndTheListReloadsDuringAnAction() throws Exception {
        // Renamed on the server before the list loads, so the app receives the percent sign in the
        // name.
        server.getState().findLoadBalancer("lb1").name = "frontend 100%";
        ListView list = balancers();
        choose(rowMenu(list, "frontend"), R.string.shutdown_lb);
        assertEquals("Shut down frontend 100%?", message(dialog(R.string.shutdown_lb)));
        alert().dismiss();

        choose(rowMenu(list, "frontend"), R.string.reboot_lb);
        assertEquals("Reboot frontend 100%?", message(dialog(R.string.reboot_lb)));
        // The reload runs while the reboot's answer is pending. The scheduled dialog and a one-row
        // list must both still appear.
        confirmThenReload(alert());
        dialog(R.string.reboot_lb_scheduled);
        waitForRows(list(content()), 1);
    }

    @Test
    public void detailShowsTheClusterAndItsAddresses() throws Exception {
        ListView list = balancers();
        tap(list, position(list, "frontend"));
        LoadBalancersDetailActivity detail = next(drawer, LoadBalancersDetailActivity.class);
        assertEquals("frontend", detail.getTitle().toString());
        ListView rows = detail.findViewById(R.id.progress_list_view);
        // The rows load in the background; the first child view appears once they arrive.
        waitUntil(() -> rows.getChildCount() > 0);
        assertEquals(DETAIL, rows(rows));
    }

    /** Issue 8, slip 3: each kind of row keeps to its own recycled views. */
    @Test
    public void detailListScrollsThroughItsKindsOfRows() throws Exception {
        ListView list = balancers();
        tap(list, position(list, "frontend"));
        ListView rows = next(drawer, LoadBalancersDetailActivity.class).findViewById(R.id.progress_list_view);
        // Shorter than its rows, as on a small screen, so that scrolling recycles their views.
        rows.getLayoutParams().height = 60;
        rows.requestLayout();
        waitUntil(() -> rows.getChildCount() == 1);
        // Insertion order checks that the downward pass met the rows in list order. The upward
        // pass meets them reversed, so it is compared only as a set.
        Set<String> down = new LinkedHashSet<>();
        Set<String> up = new TreeSet<>();
        // Scrolls down by 10 until the last row is visible, then up by 10 until the first one is,
        // collecting each visible row's texts on the way.
        for (int step : new int[] {10, -10}) {
            while (true) {
                for (int i = 0; i < rows.getChildCount(); i++) {
                    (step > 0 ? down : up).add(texts(rows.getChildAt(i)));
                }
                if (step > 0 ? rows.getLastVisiblePosition() == rows.getCount() - 1 : rows.getFirstVisiblePosition() == 0) {
                    break;
                }
                rows.scrollListBy(step);
            }
        }
        // A match shows that each recycled view was rebound with a row of its own kind, never
        // another kind's layout.
        assertEquals(DETAIL, new ArrayList<>(down));
        assertEquals(new TreeSet<>(DETAIL), up);
    }
}
