/*
 * Shows a fixed usage section: a heading and one CPU usage entry with a short description. The
 * list passed to the constructor reaches only the ArrayAdapter superclass. The rows come from
 * string resources, and every callback delegates to them by position.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppVMCPUUsages;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;

import java.util.ArrayList;
import java.util.List;

public class VMDetailedUsageAdapter extends ArrayAdapter<OnAppVMCPUUsages> {

    private ArrayList<ListItem> items;

    public VMDetailedUsageAdapter(Context context, int layout, List<OnAppVMCPUUsages> objects) {
        super(context, layout, objects);

        items = new ArrayList<ListItem>();
        items.add(new HeaderItem(LayoutInflater.from(context), context.getResources().getString(R.string.vm_detailed_usages)));
        // The entry's label and description are plain resource strings, not values computed from
        // the usage objects.
        items.add(new VirtualMachineUsageItem(LayoutInflater.from(context), context.getResources().getString(R.string.vm_detailed_cpu_usage), context.getResources()
                .getString(R.string.vm_detailed_cpu_usage_desc)));
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every row's view type to be below this count.
        return 2;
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

    private class VirtualMachineUsageItem implements ListItem {

        private LayoutInflater inflater;
        private String label;
        private String sublabel;

        public VirtualMachineUsageItem(LayoutInflater inflater, String label, String sublabel) {
            this.inflater = inflater;
            this.label = label;
            this.sublabel = sublabel;
        }

        /**
         * The entry reuses the IP address row layout, so the label and description ids read below
         * come from that layout.
         */
        @Override
        public View getView(View convertView) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.vm_detailed_ip_item, null);
            }

            TextView label = (TextView) convertView.findViewById(R.id.vm_ip_label);
            TextView sublabel = (TextView) convertView.findViewById(R.id.vm_ip_desc);

            // The local TextViews shadow the fields of the same name, so the this prefix is needed
            // to reach the stored strings.
            label.setText(this.label);
            sublabel.setText(this.sublabel);
            return convertView;
        }

        @Override
        public boolean isEnabled() {
            // Disabled, so the entry doesn't respond to taps.
            return false;
        }

        @Override
        public int getViewType() {
            return 1;
        }
        
    }

}
