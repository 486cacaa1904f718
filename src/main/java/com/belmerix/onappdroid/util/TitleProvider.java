package com.belmerix.onappdroid.util;

import android.content.Context;

/**
 * A page that names itself, e.g. for the tabs of a pager.
 */
public interface TitleProvider {

    /**
     * The Context lets an implementation read its title from the app's resources.
     */
    public String getTitle(Context context);
}
