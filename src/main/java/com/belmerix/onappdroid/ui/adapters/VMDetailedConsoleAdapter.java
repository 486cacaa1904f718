/*
 * Shows a virtual machine's remote console connection as a read-only list: a heading row, then
 * address, port and password rows taken from the console's remote access session. The constructor
 * builds the row list once. Every adapter callback (count, view type, view, enabled) looks the row
 * up by position and delegates to it, so the ArrayAdapter's own backing list, empty here, plays no
 * part.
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
import com.belmerix.onappdroid.models.OnAppVMConsole;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;

import java.util.ArrayList;

public class VMDetailedConsoleAdapter extends ArrayAdapter<OnAppVMConsole> {

    private ArrayList<ListItem> items;

    public VMDetailedConsoleAdapter(Context context, int layout, OnAppVMConsole console) {
        super(context, layout);

        OnAppVMConsole.OnAppVMRemoteSession session = console.getRemoteAccessSession();

        // All three detail rows are marked selectable so their values can be copied, while their
        // isEnabled returns false so they don't react to taps.
        items = new ArrayList<ListItem>();
        items.add(new HeaderItem(LayoutInflater.from(context), context.getResources().getString(R.string.vm_detailed_console)));
        items.add(new VirtualMachineInfoDetailItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_console_ip), session.getAddress(), true));
        items.add(new VirtualMachineInfoDetailItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_console_port), session.getPort() + "", true));
        items.add(new VirtualMachineInfoDetailItem(LayoutInflater.from(getContext()), getString(R.string.vm_detailed_console_pass), session.getPassword(), true));
    }

    @Override
    public int getViewTypeCount() {
        // ListView only recycles views between rows of equal type, and it requires each
        // getItemViewType result to lie between 0 and this count minus one.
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

    private String getString(int id) {
        return getContext().getResources().getString(id);
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    private class VirtualMachineInfoDetailItem implements ListItem {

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
            // A recycled view comes only from a row with the same view type, so it already holds
            // the two text views looked up below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.vm_detailed_list_item, null);
            }

            TextView left = (TextView) convertView.findViewById(R.id.vm_info_left);
            TextView right = (TextView) convertView.findViewById(R.id.vm_value_right);

            left.setText(leftInfo);
            right.setText(rightValue);

            // setTextIsSelectable first exists at API 11, so older devices skip the call and show
            // plain text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                right.setTextIsSelectable(selectable);
            }

            return convertView;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public int getViewType() {
            return 1;
        }
    }

}
