/*
 * Drives the backup actions of the machine detail screen and then checks what the stub server
 * recorded, through server.getState(). One test backs up a disk from the disks tab and follows the
 * new backup into the backups tab. The other runs restore, convert to template (including one
 * refused form) and delete on a built backup of the db machine. Rows are located by their text
 * through position, so both tests rely on the machines, disks and backups the server starts with.
 */
package com.belmerix.onappdroid;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.belmerix.onappdroid.ui.activities.VirtualMachinesDetailActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import stubs.StubState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class BackupsTest extends Screens {

    @Test
    public void diskBackupFromTheDisksTabCreatesABackup() throws Exception {
        VirtualMachinesDetailActivity detail = openDetail(machines(), "web");
        ListView disks = list(tab(detail, R.string.vm_detailed_title_disks));

        AlertDialog menu = tap(disks, position(disks, "Primary disk"));
        // The disk's menu is titled with the disk's size, not its label.
        assertEquals("20 GB", title(menu));
        choose(menu, R.string.vm_detailed_disk_backup);
        AlertDialog done = dialog(R.string.vm_detailed_disk_backup);
        assertEquals(app.getString(R.string.vm_detailed_disk_backup_completed_detailed), message(done));
        List<StubState.Backup> backups = server.getState().getBackups("vm1");
        // The new backup is appended at index 1 for disk id 1. It is already built by the time the
        // completion dialog shows.
        assertEquals(2, backups.size());
        assertEquals(1, backups.get(1).diskId);
        assertTrue(backups.get(1).built);

        // Tapping the swap disk opens no dialog of its own, so the topmost alert is still the
        // completion dialog.
        assertSame("a swap disk offers nothing", done, tap(disks, position(disks, "Swap disk")));

        // The backups tab lists it, and the pending one offers no action, only the notice.
        ListView list = list(tab(detail, R.string.vm_detailed_title_backups));
        // Three rows: the heading plus the two backups, with the newly built one last.
        assertEquals(3, rows(list).size());
        assertTrue(rows(list).toString(), rows(list).get(2).contains("Built"));
        AlertDialog pending = tap(list, position(list, "Pending"));
        assertEquals(app.getString(R.string.locked_vm), message(pending));
        // A null list view means the dialog carries only the message and offers no choices.
        assertNull(pending.getListView());
    }

    @Test
    public void restoreConvertAndDeleteChangeTheServersBackups() throws Exception {
        VirtualMachinesDetailActivity detail = openDetail(machines(), "db");
        ListView list = list(tab(detail, R.string.vm_detailed_title_backups));
        // The built backup's row keeps this position through restore and convert, so the index is
        // reused for each action.
        int nightly = position(list, "Built");
        assertEquals(Arrays.asList("Restore", "Convert to template", "Delete"), items(tap(list, nightly)));

        choose(tap(list, nightly), R.string.vm_detailed_backup_restore);
        confirm(alert());
        dialog(R.string.vm_detailed_backup_restore_scheduled);
        List<StubState.Transaction> log = server.getState().getTransactions();
        // Restore is checked only through the last transaction the server logged.
        assertEquals("restore_backup", log.get(log.size() - 1).action);

        choose(tap(list, nightly), R.string.vm_detailed_backup_convert);
        AlertDialog form = alert();
        ((EditText) form.findViewById(R.id.backups_convert_disk)).setText("6");
        ((EditText) form.findViewById(R.id.backups_convert_ram)).setText("768");
        // First submit with no label: the app shows a validation alert and keeps the form open, so
        // the same form can be completed and sent again.
        confirm(form);
        AlertDialog refused = alert();
        assertEquals(app.getString(R.string.vm_detailed_backup_convert_failed), title(refused));
        assertEquals(app.getString(R.string.vm_detailed_backup_convert_validate), message(refused));
        assertTrue("the form stays open", form.isShowing());
        refused.dismiss();
        ((EditText) form.findViewById(R.id.backups_convert_label)).setText("Nightly image");
        confirm(form);
        dialog(R.string.vm_detailed_backup_convert_scheduled);
        assertFalse(form.isShowing());
        // The converted template is read at index 3 of the server's templates. It must carry the
        // label, disk size and memory typed into the form.
        StubState.Template template = server.getState().getTemplates().get(3);
        assertEquals("Nightly image", template.label);
        assertEquals(6, template.minDiskSize);
        assertEquals(768, template.minMemorySize);

        choose(tap(list, nightly), R.string.vm_detailed_backup_delete);
        confirm(alert());
        dialog(R.string.vm_detailed_backup_delete_scheduled);
        assertNull(server.getState().findBackup(1));
        // After the delete, the list reloads down to its heading and the empty-list row.
        waitUntil(() -> list.getAdapter() != null && rows(list).equals(Arrays.asList("Backups", "No backups")));
    }
}
