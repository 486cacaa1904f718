/*
 * Checks the machine detail screen's tabs against the stub server's machines. tabRows opens a tab
 * by its title string and returns its list rows as text. One test reads every tab of web. The
 * other withdraws the log and backup permissions and checks that those tabs are gone. It also
 * checks that db's console tab shows its failure view instead of the list.
 */
package com.belmerix.onappdroid;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.belmerix.onappdroid.models.OnAppPermissionRequest;
import com.belmerix.onappdroid.ui.activities.VirtualMachinesDetailActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MachineDetailTest extends Screens {

    private List<String> tabRows(VirtualMachinesDetailActivity detail, int title) throws Exception {
        return rows(list(tab(detail, title)));
    }

    @Test
    public void tabsShowTheMachineFromTheServer() throws Exception {
        VirtualMachinesDetailActivity detail = openDetail(machines(), "web");
        assertEquals("VM - web", detail.getTitle().toString());
        // Logs and Backups appear only while the user holds the matching permissions, as the
        // second test shows.
        assertEquals(Arrays.asList("Info", "Logs", "Disks", "Network", "Console", "Backups"), tabs(detail));

        assertEquals(Arrays.asList("Name", "web | web.example.com | More", "Resources",
                "1024 MB | RAM | 22 GB | Disk", "2 | CPUs | 50% | CPU priority",
                "Template | Ubuntu 22.04 x64", "Root password | root1pw"),
                tabRows(detail, R.string.vm_detailed_title_info));

        List<String> logs = tabRows(detail, R.string.vm_detailed_title_logs);
        assertEquals(logs.toString(), 2, logs.size()); // below the heading: the backup and the build of web
        assertTrue(logs.toString(), logs.get(0).contains("(#7)") && logs.get(1).contains("(#1)"));

        assertEquals(Arrays.asList("Disks", "20 GB | Primary disk", "2 GB | Swap disk"),
                tabRows(detail, R.string.vm_detailed_title_disks));
        assertEquals(Arrays.asList("IP addresses", "192.0.2.11 | Gateway: 192.0.2.1"),
                tabRows(detail, R.string.vm_detailed_title_network));
        // The console's address is the server's own address, as given by address().
        assertEquals(Arrays.asList("Console", "Address | " + address(), "Port | 5901", "Password | vnc1pw"),
                tabRows(detail, R.string.vm_detailed_title_console));
        List<String> backups = tabRows(detail, R.string.vm_detailed_title_backups);
        assertEquals(backups.toString(), 2, backups.size());
        assertTrue(backups.toString(), backups.get(1).contains("Pending | Type: normal"));
    }

    @Test
    public void tabsFollowThePermissionsAndAnOffMachineHasNoConsole() throws Exception {
        // Withdrawn before the detail opens.
        withdraw(OnAppPermissionRequest.SEE_LOGS, OnAppPermissionRequest.SEE_BACKUPS);
        VirtualMachinesDetailActivity detail = openDetail(machines(), "db");
        assertEquals(Arrays.asList("Info", "Disks", "Network", "Console"), tabs(detail));

        ViewPager pager = detail.findViewById(R.id.viewpager);
        // With Logs absent, position 3 is the console; false switches pages without animation.
        pager.setCurrentItem(3, false);
        waitUntil(() -> {
            // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so
            // this finds the console page once it has been created.
            Fragment console = detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":3");
            return console != null && console.getView() != null
                    && console.getView().findViewById(R.id.progress_failed_view).getVisibility() == View.VISIBLE;
        });
        Fragment console = detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":3");
        // The list stays hidden while the failure view is showing.
        assertEquals(View.GONE, list(console).getVisibility());
        assertTrue(((TextView) console.getView().findViewById(R.id.progress_failed_text)).getText().length() > 0);
    }
}
