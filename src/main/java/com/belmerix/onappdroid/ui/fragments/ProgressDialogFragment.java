/*
 * Builds a spinner-style progress dialog, with no title or message, each time the fragment creates
 * its dialog.
 */
package com.belmerix.onappdroid.ui.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Indeterminate loading dialog shown while an action runs.
 */
public class ProgressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Indeterminate, so it shows that work is running without showing a percentage.
        dialog.setIndeterminate(true);
        return dialog;
    }
}
