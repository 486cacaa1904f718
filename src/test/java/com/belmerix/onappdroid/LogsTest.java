package com.belmerix.onappdroid;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.belmerix.onappdroid.ui.activities.LogsDetailActivity;
import com.belmerix.onappdroid.ui.fragments.LogsFragment;

import org.junit.Test;

import java.util.List;

import stubs.StubState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The transaction logs (issue 9, job 15). */
public class LogsTest extends Screens {

    @Test
    public void allLogsSearchAndTheTappedOnesDetail() throws Exception {
        // A log updated after it began is dated by its start.
        List<StubState.Transaction> all = server.getState().getTransactions();
        all.get(all.size() - 1).createdAt = "2030-01-02T12:00:00.000+0000";
        all.get(all.size() - 1).updatedAt = "2031-03-04T12:00:00.000+0000";
        ListView logs = list(openList(3, LogsFragment.class, 8));
        // Dated 02/01/2030 from createdAt, not from the 2031 updatedAt, with the day first. Only
        // the start is checked because the time follows the time zone.
        assertTrue(rows(logs).get(0).startsWith("Migrate Virtual Machine (#8) | Running | 02/01/2030 at "));
        search(drawer, "backup");
        waitForRows(logs, 2);
        // Newest first: #7 comes before #6.
        assertTrue(rows(logs).get(0).startsWith("Take Backup (#7) | Pending"));
        assertTrue(rows(logs).get(1).startsWith("Take Backup (#6) | Complete"));

        // A search that matches nothing leaves the "no logs" row, which opens nothing.
        search(drawer, "no such log");
        waitForRows(logs, 1);
        tap(logs, position(logs, app.getString(R.string.logs_none)));
        // The empty row starts no activity.
        assertNull(shadowOf(drawer).getNextStartedActivity());
        search(drawer, "backup");
        waitForRows(logs, 2);

        // With the search on, the tapped row's own log opens (issue 8, slip 2).
        tap(logs, position(logs, "(#7)"));
        LogsDetailActivity detail = next(drawer, LogsDetailActivity.class);
        WebView web = (WebView) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        // The detail page renders its log as HTML in a WebView.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Take Backup (#7)"));
        assertTrue(page, page.contains("Backup of disk 1 queued"));
    }

    /** Reload with the search open, which is closed before the list is back. */
    @Test
    public void reloadWithTheSearchOpen() throws Exception {
        ListView logs = list(openList(3, LogsFragment.class, 8));
        search(drawer, "backup");
        waitForRows(logs, 2);
        menu(drawer, R.string.reload);
        // Closed after the reload has started but before its rows arrive. The list must still end
        // unfiltered, with all 8 logs.
        closeSearch(drawer);
        waitForRows(logs, 8);
    }

    @Test
    public void machinesOwnLogsTab() throws Exception {
        ListView logs = list(tab(openDetail(machines(), "db"), R.string.vm_detailed_title_logs));
        waitForRows(logs, 2);
        // Only db's own logs, newest first.
        assertTrue(rows(logs).get(0).startsWith("Take Backup (#6)"));
        assertTrue(rows(logs).get(1).startsWith("Build Virtual Machine (#2)"));
    }
}
