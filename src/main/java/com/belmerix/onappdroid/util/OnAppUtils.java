/*
 * Parses date strings in two JSON timestamp layouts, one with milliseconds and an older one
 * without. Returns null if neither layout fits, logging each parse failure.
 */
package com.belmerix.onappdroid.util;

import android.util.Log;

import com.belmerix.onappdroid.OnApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OnAppUtils {

    final static String JSON_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ";
    final static String OLD_JSON_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZ";

    public static Date dateFromString(String date) {

        Date newDate = dateFromString(date, JSON_FORMAT);
        Date oldDate = null;
        if (newDate == null) {
            oldDate = dateFromString(date, OLD_JSON_FORMAT);
        }

        // The older format is tried only after the newer one fails; if both fail, the newer
        // result, which is null, is returned.
        return oldDate != null ? oldDate : newDate;
    }

    private static Date dateFromString(String date, String format) {
        // Builds a new formatter per call with the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            Log.d(OnApp.ONAPP_LOG_NAME, e.getLocalizedMessage());
            return null;
        }
    }

}
