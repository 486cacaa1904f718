package com.belmerix.onappdroid.util;

import android.view.View;

public class ViewUtils {

    /**
     * Hides the view (GONE) when gone is true, shows it (VISIBLE) otherwise.
     */
    public static void setGone(View view, boolean gone) {
        // GONE, unlike INVISIBLE, also gives up the view's space in the layout.
        view.setVisibility(gone ? View.GONE : View.VISIBLE);
    }
}
