package com.belmerix.onappdroid.ui.extras;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades pages as they slide away from the centre of the pager.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // Wholly off screen.
            page.setAlpha(0f);
            return;
        }

        // Position 0 is the centred page, -1 and 1 its neighbours.
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        page.setScaleX(scale);
        page.setScaleY(scale);

        // Pull the shrunken page back towards the centre so no gap opens between pages.
        float margin = page.getWidth() * (1 - scale) / 2;
        page.setTranslationX(position < 0 ? margin : -margin);

        // Maps scale 0.85 to alpha 0.5 and scale 1 to alpha 1. Position 0.1 gives scale 0.9 and
        // alpha about 0.67.
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
