package com.belmerix.onappdroid.ui.adapters.listitem;

import android.view.View;

/**
 * One row of a list adapter that builds its own view.
 */
public interface ListItem {

    /**
     * Returns the row's view, reusing convertView when it is not null.
     */
    public View getView(View convertView);

    /**
     * Rows of the same type share recycled views, so each distinct layout needs its own value.
     */
    public int getViewType();

    public boolean isEnabled();
}
