/*
 * Lists a virtual machine's IP addresses under a heading, with a placeholder row when there are
 * none. Each address row shows the address with its gateway below it, and the callbacks delegate
 * to the row list by position.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppVMIPAddresses;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.adapters.listitem.NoObjectsItem;
import com.belmerix.onappdroid.ui.adapters.listitem.VirtualMachineIPAddressItem;

import java.util.ArrayList;
import java.util.List;

public class VMDetailedNetworkAdapter extends ArrayAdapter<OnAppVMIPAddresses> {

    private ArrayList<ListItem> items;

    public VMDetailedNetworkAdapter(Context context, int layout, List<OnAppVMIPAddresses> objects) {
        super(context, layout, objects);

        items = new ArrayList<ListItem>();
        items.add(new HeaderItem(LayoutInflater.from(context), context.getResources().getString(R.string.vm_detailed_addresses)));
        // An empty list still yields the heading plus one placeholder row.
        if (objects.size() == 0) {
            items.add(new NoObjectsItem(LayoutInflater.from(context), context.getResources().getString(R.string.vm_detailed_addresses_none)));
        }

        for (OnAppVMIPAddresses addr : objects) {
            OnAppVMIPAddresses.OnAppVMIPAddress ipAddr = addr.getIpAddress();
            // The row receives this adapter and the whole address entry besides the two strings.
            // Its subtitle is formatted as the gateway label, a colon and the gateway value.
            items.add(new VirtualMachineIPAddressItem(getContext(), this, ipAddr.getAddress(), String.format("%s: %s", context.getResources().getString(R.string.vm_detailed_address_gateway),
                    ipAddr.getGateway()), addr));
        }
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs every row type value to fall below this count; header, placeholder and
        // address rows share the list.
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

}
