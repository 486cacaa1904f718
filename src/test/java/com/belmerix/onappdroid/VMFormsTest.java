/*
 * Drives the app's create, edit and rebuild screens against the stub control panel, then reads the
 * stub's stored machines to check what each form sent. Each test starts from the machine list. The
 * createForm, editForm and rebuild helpers open a form. The create and edit helpers press its
 * button, and edit also confirms. Expected numbers come from StubState's seed: three templates,
 * four machines (web is vm1, db is vm2), and limits of 8192 MB, 8 CPUs, priority 100 and a 120 GB
 * primary disk.
 */
package com.belmerix.onappdroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.belmerix.onappdroid.ui.activities.VMCreateActivity;
import com.belmerix.onappdroid.ui.activities.VMEditActivity;
import com.belmerix.onappdroid.ui.activities.VMRebuildActivity;
import com.belmerix.onappdroid.ui.activities.VirtualMachinesDetailActivity;

import org.junit.Test;

import java.util.Locale;

import stubs.StubState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Creating, editing and rebuilding machines (issue 9, jobs 11 to 13), with the forms' rules. */
public class VMFormsTest extends Screens {

    /**
     * The machine list must be showing before the create entry of the drawer menu is chosen; the
     * activity that opens next is returned.
     */
    private VMCreateActivity createForm() throws Exception {
        machines();
        menu(drawer, R.string.vm_create);
        return next(drawer, VMCreateActivity.class);
    }

    /**
     * The create button is looked up from the root view rather than from the form, so it is found
     * even when it sits outside the form's own view.
     */
    private void create(View form, String label, String hostname) {
        ((EditText) form.findViewById(R.id.create_vm_label)).setText(label);
        ((EditText) form.findViewById(R.id.create_vm_hostname)).setText(hostname);
        form.getRootView().findViewById(R.id.vm_create_create).performClick();
    }

    @Test
    public void createMachineFromTheListMenu() throws Exception {
        VMCreateActivity activity = createForm();
        View form = form(activity, R.id.vm_create_form);
        Spinner templates = form.findViewById(R.id.vm_create_template_select);
        // StubState seeds three templates. The first is Ubuntu, with a minimum of 512 MB and 5 GB.
        assertEquals(3, templates.getCount());
        assertTrue(texts(templates.getSelectedView()), texts(templates.getSelectedView()).startsWith("Ubuntu 22.04 x64"));
        // The first template's minimums, up to the user's limits.
        assertEquals("512", number(form, R.id.create_vm_ram).getText().toString());
        // Each bar starts at the template's minimum, so its maximum is the limit minus that
        // minimum: 8192 - 512 = 7680 for memory, 8 - 1 for CPUs and 120 - 5 for disk.
        assertEquals(8192 - 512, bar(form, R.id.create_vm_ram).getMax());
        assertEquals(8 - 1, bar(form, R.id.create_vm_cpu).getMax());
        assertEquals(120 - 5, bar(form, R.id.create_vm_disk).getMax());

        // A blank label only needs its dialog dismissed. The next try keeps the label but gives a
        // hostname of spaces, which must produce the validation message.
        create(form, "", "cache.example.com");
        dialog(R.string.create_vm).dismiss();
        create(form, "cache", "  ");
        assertEquals(app.getString(R.string.create_vm_validation_failure), message(dialog(R.string.create_vm)));
        // Neither rejected attempt reached the stub, which still holds its four seeded machines.
        assertEquals(4, server.getState().getMachines().size());

        type(form, R.id.create_vm_ram, "1024");
        create(form, "cache", "cache.example.com");
        dialog(R.string.create_vm_scheduled).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StubState.Machine made = machine("cache");
        assertEquals("cache.example.com", made.hostname);
        // Template ids are given in seed order from 1, so id 1 is the first entry in the spinner.
        assertEquals(1, made.templateId);
        assertEquals(1024, made.memory);
        // StubState.create sets booted only when both build and startup were asked for, so this
        // shows that the form sent both flags.
        assertTrue(made.built && made.booted);
        waitUntil(activity::isFinishing);
    }

    @Test
    public void createFormFollowsTheTemplateAndKeepsValuesInRange() throws Exception {
        View form = form(createForm(), R.id.vm_create_form);
        ((Spinner) form.findViewById(R.id.vm_create_template_select)).setSelection(2);
        waitUntil(() -> number(form, R.id.create_vm_ram).getText().toString().equals("2048"));
        assertEquals("30", number(form, R.id.create_vm_disk).getText().toString());
        assertEquals(120 - 30, bar(form, R.id.create_vm_disk).getMax());
        // Swap is hidden for this template. StubState.create also adds no swap disk for a Windows
        // template, which is why only one disk is expected at the end.
        assertFalse(number(form, R.id.create_vm_swap).isShown());

        // 9000 MB is over the 8192 limit, and the field ends up showing 2048. Likewise 29 GB is
        // under the template's 30 GB minimum and is shown as 30.
        type(form, R.id.create_vm_ram, "9000");
        assertEquals("2048", number(form, R.id.create_vm_ram).getText().toString());
        type(form, R.id.create_vm_disk, "29");
        assertEquals("30", number(form, R.id.create_vm_disk).getText().toString());
        // The CPU bar is offset by its minimum of 1, so progress 3 means 4 CPUs.
        bar(form, R.id.create_vm_cpu).setProgress(3);
        assertEquals("4", number(form, R.id.create_vm_cpu).getText().toString());

        create(form, "win", "win.example.com");
        dialog(R.string.create_vm_scheduled);
        StubState.Machine made = machine("win");
        assertEquals(3, made.templateId);
        assertEquals(2048, made.memory);
        assertEquals(4, made.cpus);
        assertEquals(1, server.getState().getDisks(made.identifier).size());
    }

    @Test
    public void serverRefusingACreateShowsTheFailure() throws Exception {
        VMCreateActivity activity = createForm();
        View form = form(activity, R.id.vm_create_form);
        // The limit is lowered after the form has loaded. The form still sends its 512 MB default,
        // which StubState.create now rejects with a range error. The app must show its generic
        // message, create nothing, and keep the screen open.
        server.getState().getLimits().memory = 256;
        create(form, "cache", "cache.example.com");
        AlertDialog failed = dialog(R.string.create_vm_failed);
        assertEquals(app.getString(R.string.create_vm_generic_failure), message(failed));
        assertNull(machine("cache"));
        assertFalse(activity.isFinishing());
    }

    /**
     * Opens the edit screen from the row menu of the machine with this label and returns that
     * screen's form view.
     */
    private View editForm(ListView machines, String label) throws Exception {
        choose(rowMenu(machines, label), R.string.edit_vm);
        return form(next(drawer, VMEditActivity.class), R.id.vm_edit_form);
    }

    /**
     * Editing takes two steps: the edit button, then confirming the dialog that follows.
     */
    private void edit(View form) throws Exception {
        form.getRootView().findViewById(R.id.vm_edit_edit).performClick();
        confirm(dialog(R.string.edit_vm));
    }

    @Test
    public void editMachineFromItsRowMenu() throws Exception {
        // The seeded web machine (vm1) has 1024 MB, 2 CPUs and priority 50, and the form must load
        // these values.
        View form = editForm(machines(), "web");
        EditText label = form.findViewById(R.id.edit_vm_label);
        assertEquals("web", label.getText().toString());
        assertEquals("1024", number(form, R.id.edit_vm_ram).getText().toString());
        assertEquals("2", number(form, R.id.edit_vm_cpu).getText().toString());
        assertEquals("50", number(form, R.id.edit_vm_priority).getText().toString());

        label.setText("www");
        type(form, R.id.edit_vm_ram, "2048");
        bar(form, R.id.edit_vm_cpu).setProgress(3);
        type(form, R.id.edit_vm_priority, "80");
        edit(form);
        dialog(R.string.edit_vm_scheduled);
        StubState.Machine web = server.getState().machine("vm1");
        assertEquals("www", web.label);
        assertEquals(2048, web.memory);
        assertEquals(4, web.cpus);
        // The priority field maps to the machine's cpuShares.
        assertEquals(80, web.cpuShares);
    }

    /** A device whose digits are not Latin ones still asks for the user's own limits. */
    @Test
    public void editFormLoadsOnADeviceWithArabicDigits() throws Exception {
        // Only opening the form is checked. The default locale is restored in finally so that
        // later tests in the same JVM do not run under it.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            editForm(machines(), "web");
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void editFormKeepsValuesAboveLoweredLimits() throws Exception {
        server.getState().machine("vm1").label = "web 100%"; // asked about as it is
        // Both limits drop below what web already has (1024 MB, 2 CPUs). StubState.edit accepts up
        // to the larger of the limit and the current value, so sending the unchanged values still
        // passes.
        server.getState().getLimits().memory = 512;
        server.getState().getLimits().cpus = 1;
        View form = editForm(machines(), "web");
        assertEquals("1024", number(form, R.id.edit_vm_ram).getText().toString());
        // The bar reaches up to the machine's own 1024 MB, above the limit.
        assertEquals(1024 - 512, bar(form, R.id.edit_vm_ram).getMax());
        // The bar starts at 512, the lower of the template minimum and the current memory, so 1024
        // MB puts it at its top: 1024 - 512 = 512.
        assertEquals(1024 - 512, bar(form, R.id.edit_vm_ram).getProgress());
        assertEquals("2", number(form, R.id.edit_vm_cpu).getText().toString());
        ((EditText) form.findViewById(R.id.edit_vm_label)).setText("www");
        edit(form);
        dialog(R.string.edit_vm_scheduled);
        StubState.Machine web = server.getState().machine("vm1");
        assertEquals("www", web.label);
        assertEquals(1024, web.memory);
        assertEquals(2, web.cpus);
    }

    @Test
    public void serverRefusingAnEditShowsTheFailure() throws Exception {
        View form = editForm(machines(), "web");
        // 4096 MB is within the 8192 limit while the form is filled in. The limit then drops to
        // 2048, so the stub's check of 4096 against max(2048, 1024) fails and the stored memory
        // stays 1024.
        type(form, R.id.edit_vm_ram, "4096");
        server.getState().getLimits().memory = 2048;
        edit(form);
        assertEquals(app.getString(R.string.edit_vm_generic_failure), message(dialog(R.string.edit_vm_failed)));
        assertEquals(1024, server.getState().machine("vm1").memory);
    }

    /**
     * The template is chosen by spinner position, not by id, and the rebuild must be confirmed in
     * a dialog.
     */
    private void rebuild(VMRebuildActivity activity, int template) throws Exception {
        View form = form(activity, R.id.vm_rebuild_form);
        ((Spinner) form.findViewById(R.id.vm_rebuild_template_select)).setSelection(template);
        form.getRootView().findViewById(R.id.vm_rebuild_rebuild).performClick();
        confirm(dialog(R.string.rebuild_vm));
    }

    @Test
    public void rebuildMachineFromItsDetailWithAnotherTemplate() throws Exception {
        server.getState().machine("vm2").label = "db 100%"; // asked about as it is
        VirtualMachinesDetailActivity detail = openDetail(machines(), "db");
        // This path reaches the rebuild screen from the row menu inside the detail screen's info
        // tab, not from the main list.
        choose(rowMenu(list(tab(detail, R.string.vm_detailed_title_info)), "db"), R.string.rebuild_vm);
        // Position 0 is template id 1, while db was seeded with template 2, so the change is
        // visible.
        rebuild(next(detail, VMRebuildActivity.class), 0);
        dialog(R.string.rebuild_vm_scheduled);
        StubState.Machine db = server.getState().machine("vm2");
        assertEquals(1, db.templateId);
        // db was seeded switched off, and StubState.rebuild boots only when startup is requested,
        // so this shows that the form asked for it.
        assertTrue(db.booted);
    }

    @Test
    public void serverRefusingARebuildShowsTheFailure() throws Exception {
        choose(rowMenu(machines(), "web"), R.string.rebuild_vm);
        // The machine has less memory than the Windows template needs.
        rebuild(next(drawer, VMRebuildActivity.class), 2);
        dialog(R.string.rebuild_vm_failed);
        // The refused rebuild leaves web on its seeded template 1.
        assertEquals(1, server.getState().machine("vm1").templateId);
    }

    @Test
    public void rebuildWithNoTemplateToChooseDoesNothing() throws Exception {
        ListView list = machines();
        // Templates are removed after the list has loaded, so the rebuild form has nothing to
        // offer. Pressing rebuild must then send no request, and the template stays 1.
        server.getState().getTemplates().clear();
        choose(rowMenu(list, "web"), R.string.rebuild_vm);
        View form = form(next(drawer, VMRebuildActivity.class), R.id.vm_rebuild_form);
        form.getRootView().findViewById(R.id.vm_rebuild_rebuild).performClick();
        assertEquals(1, server.getState().machine("vm1").templateId);
    }
}
