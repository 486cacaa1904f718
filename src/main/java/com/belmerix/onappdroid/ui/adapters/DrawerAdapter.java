/*
 * Backs the navigation drawer with a list of DrawerItem rows; each row draws its own view, reports
 * whether it is enabled, and handles its own tap, so the adapter only looks rows up by position.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.belmerix.onappdroid.ui.adapters.listitem.DrawerItem;

import java.util.List;

public class DrawerAdapter extends BaseAdapter implements ListAdapter {
    private Context mContext;
    private List<DrawerItem> mItems;

    public DrawerAdapter(Context context, List<DrawerItem> items) {
        mContext = context;
        mItems = items;
    }

    public void setItems(List<DrawerItem> items) {
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row's position doubles as its id, so ids change when setItems swaps in a list with a
        // different order.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mItems.get(position).getView(convertView);
    }

    @Override
    public boolean isEnabled(int position) {
        return mItems.get(position).isEnabled();
    }

    /**
     * The caller passes the tapped position here; the row at that index runs its own action.
     */
    public void onClick(int position) { mItems.get(position).onClick(); }
}
