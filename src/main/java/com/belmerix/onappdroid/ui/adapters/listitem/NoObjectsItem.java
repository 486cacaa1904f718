/*
 * Fills the nothing_list_item layout with a message, for a list that has no objects to show,
 * reusing a given view when there is one.
 */
package com.belmerix.onappdroid.ui.adapters.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belmerix.onappdroid.R;

public class NoObjectsItem implements ListItem {

    private LayoutInflater inflater;
    private String message;

    public NoObjectsItem(LayoutInflater inflater, String aMessage) {
        this.inflater = inflater;
        this.message = aMessage;
    }

    @Override
    public View getView(View v) {
        if (v == null) {
            v = inflater.inflate(R.layout.nothing_list_item, null);
        }
        TextView nothing = (TextView) v.findViewById(R.id.nothing_message);

        nothing.setText(message);

        return v;
    }

    @Override
    public int getViewType() {
        // Among these item classes, only this one returns 2.
        return 2;
    }

    @Override
    public boolean isEnabled() {
        // No objects item is never enabled
        return false;
    }

}
