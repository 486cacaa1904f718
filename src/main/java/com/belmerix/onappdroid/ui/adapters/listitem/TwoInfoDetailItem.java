/*
 * Shows two labelled values side by side in the vm_detailed_list_two_item layout, filling four
 * text views from strings fixed at construction.
 */
package com.belmerix.onappdroid.ui.adapters.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belmerix.onappdroid.R;

public class TwoInfoDetailItem implements ListItem {
    private LayoutInflater inflater;
    private String leftInfo;
    private String leftValue;
    private String rightInfo;
    private String rightValue;

    /**
     * The arguments run label then value for the left pair, then the same for the right pair. For
     * example ("RAM", "2 GB", "CPUs", "4") puts 2 GB above or beside RAM on the left.
     */
    public TwoInfoDetailItem(LayoutInflater flater, String aLeftInfo, String aLeftValue, String aRightInfo, String aRightValue) {
        inflater = flater;
        leftInfo = aLeftInfo;
        leftValue = aLeftValue;
        rightInfo = aRightInfo;
        rightValue = aRightValue;
    }

    @Override
    public View getView(View v) {
        if (v == null) {
            v = inflater.inflate(R.layout.vm_detailed_list_two_item, null);
        }

        TextView leftVal = (TextView) v.findViewById(R.id.vm_two_value_left);
        TextView leftDesc = (TextView) v.findViewById(R.id.vm_two_info_left);

        TextView rightVal = (TextView) v.findViewById(R.id.vm_two_value_right);
        TextView rightDesc = (TextView) v.findViewById(R.id.vm_two_info_right);

        // Each value goes into a vm_two_value_* view and its label into the matching vm_two_info_*
        // view, so swapping the constructor arguments swaps what each view shows.
        leftVal.setText(leftValue);
        leftDesc.setText(leftInfo);

        rightVal.setText(rightValue);
        rightDesc.setText(rightInfo);


        return v;
    }

    @Override
    public int getViewType() {
        // Among these item classes, only this one returns 3.
        return 3;
    }

    @Override
    public boolean isEnabled() {
        // This row only displays data and is always reported as not enabled.
        return false;
    }
}
