/*
 * Shows one virtual machine as a list row and builds its menu of actions. getView fills the label,
 * hostname and status image, and wires the row's button. The button shows a message for a locked
 * machine and otherwise opens the menu from buildAlertDialog. The menu's entries depend on whether
 * the machine is built and booted, on the user's permissions, and on a resource flag. A chosen
 * entry calls back to the listener set with setListener, and does nothing while no listener is
 * set. No dialog is shown when no entry applies.
 */
package com.belmerix.onappdroid.ui.adapters.listitem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppPermissionRequest;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.ui.adapters.VirtualMachinesAdapter;
import com.belmerix.onappdroid.util.DialogAction;
import com.belmerix.onappdroid.util.DialogActionList;
import com.belmerix.onappdroid.util.DialogActionListener;
import com.belmerix.onappdroid.util.GenericDialog;

public class VirtualMachinesItem implements ListItem {
    private Context context;

    private boolean enabled;
    private LayoutInflater inflater;
    private OnAppVirtualMachines.OnAppVirtualMachine machine;
    private OnAppProfile.OnAppUser user;

    private VirtualMachinesAdapter.VirtualMachineListener listener;

    /**
     * The inflater is taken from ctx once, and the row starts out enabled.
     */
    public VirtualMachinesItem(Context ctx, OnAppProfile.OnAppUser aUser, OnAppVirtualMachines.OnAppVirtualMachine vm) {
        context = ctx;
        user = aUser;
        inflater = LayoutInflater.from(ctx);
        machine = vm;
        enabled = true;
    }

    /**
     * The inner click classes use this to reach the stored context.
     */
    private Context getContext() {
        return context;
    }

    /**
     * The listener may stay unset, because every action checks it for null before calling it.
     */
    public void setListener(VirtualMachinesAdapter.VirtualMachineListener l) {
        listener = l;
    }

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    @Override
    public View getView(View v) {
        if (v == null) {
            v = inflater.inflate(R.layout.virtual_machines_list_item, null);
        }

        ImageView statusImage = (ImageView) v.findViewById(R.id.virtual_machine_status);
        TextView title = (TextView) v.findViewById(R.id.virtual_machine_title);
        TextView desc = (TextView) v.findViewById(R.id.virtual_machine_hostname);
        Button open = (Button) v.findViewById(R.id.virtual_machine_more);

        // A new handler replaces the one a recycled button carried, so the menu always belongs to
        // the machine bound last.
        open.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (machine.isLocked()) {
                    Context ctx = getContext();
                    GenericDialog.showDialog(ctx, machine.getLabel(),
                            ctx.getResources().getString(R.string.locked_vm),
                            ctx.getResources().getString(R.string.okay));
                } else {
                    // buildAlertDialog returns null when the user may do nothing with this
                    // machine, and then the click shows nothing.
                    AlertDialog vmMenu = buildAlertDialog();
                    if (vmMenu != null) {
                        vmMenu.show();
                    }
                }
            }
        });

        // Draw the correct status image
        statusImage.setImageDrawable(VirtualMachinesAdapter.getVMImage(getContext(), machine));
        // The row shows the label as its title and the hostname as its subtitle.
        title.setText(machine.getLabel());
        desc.setText(machine.getHostname());

        return v;
    }

    /**
     * The entries are added in a fixed order: the power actions, then edit, then rebuild. For
     * example, take a built and booted machine whose user has POWER and REBUILD permissions, with
     * the create flag off. Its menu is reboot, shutdown and rebuild, at positions 0, 1 and 2.
     */
    public AlertDialog buildAlertDialog() {
        // Define the list
        final DialogActionList list = new DialogActionList();

        // Define the actions
        if (machine.isBuilt() && machine.isBooted()) {
            // Reboot and shutdown are only offered for a machine that is both built and booted,
            // and only with the power permission.
            if (user.hasPermission(OnAppPermissionRequest.POWER_VIRTUAL_MACHINES)) {
                list.addAction(new DialogAction(getContext().getResources().getString(R.string.reboot_vm), new DialogActionListener() {
                    @Override
                    public void onClick() {
                        // Call back to carry out the reboot
                        if (listener != null) {
                            listener.rebootVirtualMachine(machine);
                        }
                    }
                }));
                list.addAction(new DialogAction(getContext().getResources().getString(R.string.shutdown_vm), new DialogActionListener() {
                    @Override
                    public void onClick() {
                        // Call back to carry out the shutdown
                        if (listener != null) {
                            listener.shutdownVirtualMachine(machine);
                        }
                    }
                }));
            }
            // No else statement required as if permissions are not present will
            // default to
            // only the basic actions
        } else if (machine.isBuilt() && !machine.isBooted()) {
            // Should only be shown if allowed permissions
            if (user.hasPermission(OnAppPermissionRequest.POWER_VIRTUAL_MACHINES)) {
                // Startup is offered only for a machine that is built but not booted. An unbuilt
                // machine gets no power action at all.
                list.addAction(new DialogAction(getContext().getResources().getString(R.string.startup_vm), new DialogActionListener() {
                    @Override
                    public void onClick() {
                        // Call back to carry out the startup
                        if (listener != null) {
                            listener.startupVirtualMachine(machine);
                        }
                    }
                }));
            }
        }

        // The edit entry also depends on this boolean resource, so it can be turned off in
        // resources whatever the user's permissions.
        boolean vmCreateEnabled = getContext().getResources().getBoolean(R.bool.enable_virtual_machine_create);
        // Edit needs all three at once: the machine is built, the user has EDIT_VIRTUAL_MACHINES
        // through hasPermissions, and the resource flag is true.
        if (machine.isBuilt() && user.hasPermissions(OnAppPermissionRequest.EDIT_VIRTUAL_MACHINES) && vmCreateEnabled) {
            list.addAction(new DialogAction(getContext().getResources().getString(R.string.edit_vm), new DialogActionListener() {
                @Override
                public void onClick() {
                    // Call back to carry out the edit
                    if (listener != null) {
                        listener.editVirtualMachine(machine);
                    }
                }
            }));
        }

        // Rebuild depends on the permission alone, so it appears even for a machine that is not
        // built or not booted.
        if (user.hasPermissions(OnAppPermissionRequest.REBUILD_VIRTUAL_MACHINES)) {
            list.addAction(new DialogAction(getContext().getResources().getString(R.string.rebuild_vm), new DialogActionListener() {
                @Override
                public void onClick() {
                    // Call back to carry out the rebuild
                    if (listener != null) {
                        listener.rebuildVirtualMachine(machine);
                    }
                }
            }));
        }

        // With no entries, null is returned instead of an empty dialog, and the caller checks for
        // it.
        if (list.size() == 0) {
            return null;
        }
        // The menu is titled with the machine label, the same text the row shows.
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(machine.getLabel());
        b.setItems(list.getActionTitles(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog's item position is passed back to the list that supplied the
                        // titles, so the order of the additions above decides which action each
                        // title runs.
                        list.onClick(which);
                    }
                });

        return b.create();
    }

    @Override
    public boolean isEnabled() {
        // This reports the flag set by setEnabled, which is true by default.
        return enabled;
    }

    @Override
    public int getViewType() {
        // This returns 1, the same number LoadBalancersItem returns, and both inflate
        // virtual_machines_list_item.
        return 1;
    }
}
