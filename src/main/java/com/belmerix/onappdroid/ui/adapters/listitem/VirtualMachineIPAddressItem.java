/*
 * Shows an IP address row as a label and a sublabel in the vm_detailed_ip_item layout. The row
 * starts disabled and only becomes enabled when setEnabled(true) is called.
 */
package com.belmerix.onappdroid.ui.adapters.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppVMIPAddresses;

public class VirtualMachineIPAddressItem implements ListItem {
    private Context context;
    /**
     * The flag is false from the constructor on, so the row is disabled until setEnabled is
     * called.
     */
    private boolean isEnabled;

    private OnAppVMIPAddresses ip;

    private LayoutInflater inflater;
    private ArrayAdapter adapter;
    private String label;
    private String sublabel;

    /**
     * The inflater is taken from ctx. The adapter and IP record are stored but are not read by any
     * method here.
     */
    public VirtualMachineIPAddressItem(Context ctx, ArrayAdapter a, String theLabel, String theSublabel, OnAppVMIPAddresses theIP) {
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        adapter = a;
        label = theLabel;
        sublabel = theSublabel;
        ip = theIP;
        isEnabled = false;
    }

    @Override
    public View getView(View v) {
        if (v == null) {
            // View type 1 is shared with the VM list layout, which lacks these ids; an adapter
            // that shows both kinds gives this row a type of its own.
            v = inflater.inflate(R.layout.vm_detailed_ip_item, null);
        }

        // These locals hide the fields of the same name, so the text below is read through
        // this.label and this.sublabel.
        TextView label = (TextView) v.findViewById(R.id.vm_ip_label);
        TextView sublabel = (TextView) v.findViewById(R.id.vm_ip_desc);

        label.setText(this.label);
        sublabel.setText(this.sublabel);

        return v;
    }

    /**
     * The value passed here is exactly what isEnabled returns afterwards.
     */
    public void setEnabled(boolean available) {
        this.isEnabled = available;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public int getViewType() {
        // This returns 1, the same number LoadBalancersItem and VirtualMachinesItem return.
        return 1;
    }
}
