/*
 * Checks the power actions of a machine's row menu against the stub server, whose state keeps each
 * machine's booted and locked flags and a log of accepted transactions. A test picks an action and
 * answers the confirmation where one is asked. It then waits for the result dialog and reads the
 * log and flags.
 */
package com.belmerix.onappdroid;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;

import java.util.List;

import stubs.StubState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PowerTest extends Screens {

    /**
     * Action of the newest logged transaction; an empty log throws IndexOutOfBoundsException.
     */
    private String lastAction() {
        List<StubState.Transaction> all = server.getState().getTransactions();
        return all.get(all.size() - 1).action;
    }

    @Test
    public void rebootShutdownAndStartupChangeTheServerAndSaySo() throws Exception {
        // vm3 is mail, which starts locked; unlocking it lets its menu offer shut down.
        server.getState().machine("vm3").locked = false;
        ListView list = machines();

        choose(rowMenu(list, "web"), R.string.reboot_vm);
        AlertDialog confirm = alert();
        assertEquals(app.getString(R.string.reboot_vm), title(confirm));
        assertEquals("Reboot web?", message(confirm));
        confirm(confirm);
        AlertDialog done = dialog(R.string.reboot_scheduled);
        assertEquals(app.getString(R.string.reboot_completed_detailed), message(done));
        assertEquals("reboot_virtual_machine", lastAction());
        assertTrue(server.getState().machine("vm1").booted);

        choose(rowMenu(list, "mail"), R.string.shutdown_vm);
        confirm(alert());
        dialog(R.string.shutdown_scheduled);
        assertFalse(server.getState().machine("vm3").booted);

        // From the info tab of the machine's detail screen, which then shows it busy.
        ListView info = list(tab(openDetail(list, "db"), R.string.vm_detailed_title_info));
        // Starting up asks for no confirmation: the scheduled dialog follows the choice directly.
        choose(rowMenu(info, "db"), R.string.startup_vm);
        dialog(R.string.startup_scheduled);
        assertTrue(server.getState().machine("vm2").booted);
        assertEquals(app.getString(R.string.locked_vm), message(rowMenu(info, "db")));

        // So does the list, until it is loaded again.
        assertEquals(app.getString(R.string.locked_vm), message(rowMenu(list, "web")));
    }

    /** A percent sign in the label, and a reload while the action's answer comes. */
    @Test
    public void labelIsShownAsItIsAndTheListReloadsDuringAnAction() throws Exception {
        // The label with its percent sign has to come through the confirmation text unchanged.
        server.getState().machine("vm1").label = "web 100%";
        ListView list = machines();
        choose(rowMenu(list, "web"), R.string.shutdown_vm);
        assertEquals("Shut down web 100%?", message(alert()));
        // Dismissing leaves without confirming, so only the reboot below reaches the server.
        alert().dismiss();

        choose(rowMenu(list, "web"), R.string.reboot_vm);
        assertEquals("Reboot web 100%?", message(alert()));
        // The answer to the reboot arrives while the reload runs, and the list must still come
        // back with four rows.
        confirmThenReload(alert());
        dialog(R.string.reboot_scheduled);
        waitUntil(() -> list(content()).getAdapter() != null && rows(list(content())).size() == 4);
    }

    @Test
    public void refusedActionShowsTheFailureAndCancelAsksNothing() throws Exception {
        ListView list = machines();
        int transactions = server.getState().getTransactions().size();

        choose(rowMenu(list, "web"), R.string.shutdown_vm);
        // Cancel sends nothing, so the shut down adds no transaction and web stays booted.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        server.getState().machine("vm2").booted = true; // started elsewhere since the list loaded
        // The list still shows db as stopped, so start up is offered; the stub refuses it and logs
        // nothing.
        choose(rowMenu(list, "db"), R.string.startup_vm);
        AlertDialog failed = dialog(R.string.startup_failed);
        assertEquals(app.getString(R.string.failed_generic), message(failed));
        assertEquals(transactions, server.getState().getTransactions().size());
        assertTrue(server.getState().machine("vm1").booted);
    }
}
