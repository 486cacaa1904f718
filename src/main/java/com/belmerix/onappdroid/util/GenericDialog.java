package com.belmerix.onappdroid.util;

import android.app.AlertDialog;
import android.content.Context;

public class GenericDialog {

    /**
     * Shows an alert with a title, a message and one button that closes it.
     */
    public static void showDialog(Context ctx, String title, String message, String buttonText) {
        // A null listener makes the button only close the dialog. ctx must be an activity context
        // for the dialog to show.
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, null)
                .show();
    }
}
