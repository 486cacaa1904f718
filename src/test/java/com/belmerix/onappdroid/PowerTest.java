package com.belmerix.onappdroid;

import android.app.AlertDialog;
import android.widget.ListView;

import com.belmerix.onappdroid.ui.activities.DrawerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubs.StubState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PowerTest extends MachinesRun {

    private String lastAction() {
        List<StubState.Transaction> all = server.getState().getTransactions();
        return all.get(all.size() - 1).action;
    }

    @Test
    public void rebootShutdownAndStartupChangeTheServerAndSaySo() throws Exception {
        server.getState().machine("vm3").locked = false;
        DrawerActivity drawer = openMachines();
        ListView list = list(machines(drawer));

        choose(rowMenu(list, "web"), R.string.reboot_vm);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.reboot_vm), title(confirm));
        assertEquals("Reboot web?", shadowOf(confirm).getMessage().toString());
        confirm(confirm);
        AlertDialog done = awaitDialog(R.string.reboot_scheduled);
        assertEquals(app.getString(R.string.reboot_completed_detailed), shadowOf(done).getMessage().toString());
        assertEquals("reboot_virtual_machine", lastAction());
        assertTrue(server.getState().machine("vm1").booted);

        choose(rowMenu(list, "mail"), R.string.shutdown_vm);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        awaitDialog(R.string.shutdown_scheduled);
        assertFalse(server.getState().machine("vm3").booted);

        // From the info tab of the machine's detail screen, which then shows it busy.
        ListView info = list(tab(openDetail(drawer, "db"), R.string.vm_detailed_title_info));
        choose(rowMenu(info, "db"), R.string.startup_vm);
        awaitDialog(R.string.startup_scheduled);
        assertTrue(server.getState().machine("vm2").booted);
        assertEquals(app.getString(R.string.locked_vm), shadowOf(rowMenu(info, "db")).getMessage().toString());

        // So does the list, until it is loaded again.
        assertEquals(app.getString(R.string.locked_vm), shadowOf(rowMenu(list, "web")).getMessage().toString());
    }

    @Test
    public void refusedActionShowsTheFailureAndCancelAsksNothing() throws Exception {
        ListView list = list(machines(openMachines()));
        int transactions = server.getState().getTransactions().size();

        choose(rowMenu(list, "web"), R.string.shutdown_vm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        server.getState().machine("vm2").booted = true; // started elsewhere since the list loaded
        choose(rowMenu(list, "db"), R.string.startup_vm);
        AlertDialog failed = awaitDialog(R.string.startup_failed);
        assertEquals(app.getString(R.string.failed_generic), shadowOf(failed).getMessage().toString());
        assertEquals(transactions, server.getState().getTransactions().size());
        assertTrue(server.getState().machine("vm1").booted);
    }
}
