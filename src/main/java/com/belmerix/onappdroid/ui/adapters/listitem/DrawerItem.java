/*
 * Shows a navigation-drawer row with an icon and a name, and passes clicks on to the listener it
 * was given. getView fills a reused row view or inflates drawer_list_item. onClick does not run on
 * its own; the owner of the list calls it when the row is chosen.
 */
package com.belmerix.onappdroid.ui.adapters.listitem;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmerix.onappdroid.R;

public class DrawerItem implements ListItem {
    public Context mContext;
    public String mItemName;
    public Drawable mItemIcon;

    /**
     * This listener is the only receiver of onClick, because getView attaches no click handler to
     * the row view.
     */
    public OnDrawerItemClickListener listener;

    public DrawerItem(Context context, String itemName, Drawable itemIcon, OnDrawerItemClickListener eventListener) {
        mContext = context;
        mItemName = itemName;
        mItemIcon = itemIcon;
        listener = eventListener;
    }

    @Override
    public View getView(View v) {
        // A non-null view is reused as it is, so it must come from drawer_list_item, or the
        // lookups below find no icon or label.
        if (null == v) {
            v = View.inflate(mContext, R.layout.drawer_list_item, null);
        }

        final ImageView icon = (ImageView) v.findViewById(R.id.drawer_icon);
        final TextView label = (TextView) v.findViewById(R.id.drawer_label);


        icon.setImageDrawable(mItemIcon);
        label.setText(mItemName);

        return v;
    }

    @Override
    public int getViewType() {
        // This returns 0, the same number HeaderItem returns, although the two inflate different
        // layouts.
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public void onClick() {
        listener.onClick();
    }

    public String getItemName() {
        return mItemName;
    }

    public Drawable getItemIcon() {
        return mItemIcon;
    }

    public interface OnDrawerItemClickListener {
        public void onClick();

    }
}
