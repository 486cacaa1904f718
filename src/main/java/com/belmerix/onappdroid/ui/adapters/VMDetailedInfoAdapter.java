/*
 * Builds the detail page of one virtual machine. It shows a heading, the machine's own summary
 * row, a second heading, two paired rows for memory/disk and CPU count/shares, then template and
 * initial root password rows. Only the first element of the array passed in is shown. Rows are
 * created once in the constructor, and the adapter callbacks delegate to them by position. The
 * enum's size sets the view-type count, and its ordinals serve as row type numbers.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.adapters.listitem.TwoInfoDetailItem;
import com.belmerix.onappdroid.ui.adapters.listitem.VirtualMachinesItem;

import java.util.ArrayList;

public class VMDetailedInfoAdapter extends ArrayAdapter<OnAppVirtualMachines.OnAppVirtualMachine> {
    private ArrayList<ListItem> items;
    private OnAppVirtualMachines.OnAppVirtualMachine vm;
    private OnAppProfile.OnAppUser user;
    
    /**
     * Each constant's ordinal is a view type; adding a row layout means adding a constant, which
     * also raises getViewTypeCount.
     */
    private enum ListItemType {
        HEADING_ROW,
        VIRTUAL_MACHINE_ROW,
        VIRTUAL_MACHINE_DETAIL_ROW,
        VIRTUAL_MACHINE_DETAIL_TWO_ROW,
    }

    public VMDetailedInfoAdapter(Context context, OnAppProfile.OnAppUser user, int textViewResourceId, OnAppVirtualMachines.OnAppVirtualMachine[] objects, VirtualMachinesAdapter.VirtualMachineListener listener) {
        super(context, textViewResourceId, objects);

        // The array must hold at least one machine; any further elements are ignored.
        this.vm = objects[0];
        this.user = user;
        items = new ArrayList<ListItem>();
        items.add(new HeaderItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_name)));
        
        // The caller's listener is passed through so the summary row's actions reach the same
        // handler type used by the machine list.
        VirtualMachinesItem vmItem = new VirtualMachinesItem(getContext(), user, vm);
        vmItem.setListener(listener);
        vmItem.setEnabled(false);
        items.add(vmItem);
        
        items.add(new HeaderItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_info_info)));
        // Memory is shown in MB and total disk size in GB, e.g. 2048 and 40 give 2048 MB and 40
        // GB.
        items.add(new TwoInfoDetailItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_info_ram), vm.getMemory() + " MB", getString(R.string.vm_detailed_info_disk), vm.getTotalDiskSize() + " GB"));
        items.add(new TwoInfoDetailItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_info_cpu),  vm.getCpus() + "", getString(R.string.vm_detailed_info_shares), vm.getCpuShares() + "%"));
        items.add(new VirtualMachineInfoDetailItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_info_template), vm.getTemplateLabel() + "", false));
        // Only the root password value is selectable, so it can be copied; the template label is
        // not.
        items.add(new VirtualMachineInfoDetailItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_info_rootpw), vm.getInitialRootPassword() + "", true));
    }

    @Override
    public int getViewTypeCount() {
        return ListItemType.values().length;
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

    private String getString(int id) {
        return getContext().getResources().getString(id);
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    public class VirtualMachineInfoDetailItem implements ListItem {

        private LayoutInflater inflater;
        private String leftInfo;
        private String rightValue;
        private boolean selectable;

        public VirtualMachineInfoDetailItem(LayoutInflater inflater, String leftInfo, String rightValue, boolean selectable) {
            this.inflater = inflater;
            this.leftInfo = leftInfo;
            this.rightValue = rightValue;
            this.selectable = selectable;
        }

        @Override
        public View getView(View convertView) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.vm_detailed_list_item, null);
            }

            TextView left = (TextView) convertView.findViewById(R.id.vm_info_left);
            TextView right = (TextView) convertView.findViewById(R.id.vm_value_right);

            left.setText(leftInfo);
            right.setText(rightValue);

            // setTextIsSelectable first exists at API 11, so the call is skipped on older
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                right.setTextIsSelectable(selectable);
            }

            return convertView;
        }

        @Override
        public boolean isEnabled() {
            // Disabled so tapping does nothing; the value text can still be selected where
            // selection is allowed.
            return false;
        }

        @Override
        public int getViewType() {
            // Ordinal 2 stays below the count of four from getViewTypeCount, as ListView requires.
            return ListItemType.VIRTUAL_MACHINE_DETAIL_ROW.ordinal();
        }
    }

}
