/*
 * Lists a virtual machine's disks under a heading, showing each disk's size and role, and offers a
 * backup action when a non-swap disk row is tapped. The constructor turns the model list into row
 * items, adding a placeholder row when the list is empty, and the adapter callbacks delegate to
 * those rows by position. The hosting screen calls onClick with the tapped position. The chosen
 * backup is reported through the listener registered with setListener, which may be set after
 * construction.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppPermissionRequest;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVMDisks;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.adapters.listitem.NoObjectsItem;
import com.belmerix.onappdroid.util.DialogAction;
import com.belmerix.onappdroid.util.DialogActionList;
import com.belmerix.onappdroid.util.DialogActionListener;

import java.util.ArrayList;
import java.util.List;

public class VMDetailedDisksAdapter extends ArrayAdapter<OnAppVMDisks> {

    private ArrayList<ListItem> items;
    private OnAppProfile.OnAppUser user;
    private VMDetailedDisksListener listener;

    public VMDetailedDisksAdapter(Context context, OnAppProfile.OnAppUser user, int layout, List<OnAppVMDisks> objects) {
        super(context, layout, objects);

        this.user = user;
        items = new ArrayList<ListItem>();
        items.add(new HeaderItem(LayoutInflater.from(context), context.getResources().getString(R.string.vm_detailed_disks)));
        // With no disks the list still shows the heading plus one placeholder row, so it is never
        // blank.
        if (objects.size() == 0) {
            items.add(new NoObjectsItem(LayoutInflater.from(context), context.getResources().getString(R.string.vm_detailed_disks_none)));
        }

        for (OnAppVMDisks vmDisks : objects) {
            // Swap disks get a disabled row, so onClick ignores them and no action dialog opens
            // for them.
            if (vmDisks.getDisk().isSwap()) {
                items.add(new VirtualMachineDiskItem(LayoutInflater.from(context), vmDisks, false));
            } else {
                items.add(new VirtualMachineDiskItem(LayoutInflater.from(context), vmDisks, true));
            }
        }
    }

    public void setListener(VMDetailedDisksListener listener) {
        this.listener = listener;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position).getView(convertView);
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    /**
     * The cast assumes every enabled position holds a disk row; the enabled check filters out swap
     * rows and any other disabled row.
     */
    public void onClick(int position) {
        if (isEnabled(position)) {
            ((VirtualMachineDiskItem) items.get(position)).onClick();
        }
    }

    private class VirtualMachineDiskItem implements ListItem {

        private LayoutInflater inflater;
        private OnAppVMDisks.OnAppVMDisk disk;
        /**
         * True for non-swap disks; isEnabled reads it to decide whether taps reach onClick.
         */
        private boolean enabled;

        public VirtualMachineDiskItem(LayoutInflater inflater, OnAppVMDisks vmDisks, boolean enabled) {
            this.inflater = inflater;
            this.disk = vmDisks.getDisk();
            this.enabled = enabled;
        }

        @Override
        public View getView(View convertView) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.vm_detailed_disks_item, null);
            }

            TextView size = (TextView) convertView.findViewById(R.id.vm_disk_size);
            TextView info = (TextView) convertView.findViewById(R.id.vm_disk_info);

            size.setText(disk.getDiskSize() + " GB");
            // Primary is tested before swap, so a disk flagged as both is labelled primary.
            if (disk.isPrimary()) {
                info.setText(R.string.vm_detailed_disks_primary);
            } else if (disk.isSwap()) {
                info.setText(R.string.vm_detailed_disks_swap);
            } else {
                info.setText(R.string.vm_detailed_disks_additional);
            }

            return convertView;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public int getViewType() {
            return 1;
        }

        public void onClick() {
            final DialogActionList list = new DialogActionList();

            // Backup appears only when the app-wide resource flag is on and the user holds the
            // disk backup permission; if either is false, the action list stays empty.
            boolean diskBackup = getContext().getResources().getBoolean(R.bool.enable_virtual_machine_disk_backup);
            if (user.hasPermission(OnAppPermissionRequest.DISKS_BACKUP) && diskBackup) {
                list.addAction(new DialogAction(getContext().getResources().getString(R.string.vm_detailed_disk_backup), new DialogActionListener() {

                    @Override
                    public void onClick() {
                        // The listener is read at tap time, so one set after the dialog opened is
                        // still used; without one, choosing backup does nothing.
                        if (listener != null) {
                            listener.onDiskBackup(disk);
                        }
                    }

                }));
            }

            // With no available action there is no dialog at all, so a tap on such a disk has no
            // visible effect.
            if (list.size() == 0) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(disk.getDiskSize() + " GB");
            // The dialog shows the action titles in the order the actions were added, and the
            // tapped index is handed back to the same list.
            builder.setItems(list.getActionTitles(),  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    list.onClick(position);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Receives the disk picked for backup from the action dialog.
     */
    public interface VMDetailedDisksListener {
        public void onDiskBackup(OnAppVMDisks.OnAppVMDisk disk);
    }

}
