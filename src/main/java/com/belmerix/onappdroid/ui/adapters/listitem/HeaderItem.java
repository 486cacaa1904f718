/*
 * Shows a section heading from a fixed title string in the list_heading layout, reusing a given
 * view when there is one.
 */
package com.belmerix.onappdroid.ui.adapters.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belmerix.onappdroid.R;

public class HeaderItem implements ListItem {
    private LayoutInflater inflater;
    private String title;

    public HeaderItem(LayoutInflater inflater, String aTitle) {
        this.inflater = inflater;
        this.title = aTitle;
    }

    @Override
    public View getView(View v) {
        if (v == null) {
            // Inflates with a null parent, so the row gets no layout params from the list until it
            // is attached.
            v = inflater.inflate(R.layout.list_heading, null);
        }

        TextView header = (TextView) v.findViewById(R.id.list_header);
        header.setText(title);

        return v;

    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        // The row is always reported as not enabled, unlike DrawerItem.
        return false;
    }
}
