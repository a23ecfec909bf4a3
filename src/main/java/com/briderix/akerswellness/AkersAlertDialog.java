/*
 * Builds a platform AlertDialog inside a DialogFragment from a title, a message and button texts
 * held in fields. onCreateDialog reads those fields, so a constructor must set them before the
 * fragment is shown. The two-argument form gives a single OK button whose tap only closes the
 * dialog.
 */
package com.briderix.akerswellness;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message dialog with an OK button, or with a positive and a negative button of given texts.
 */
public class AkersAlertDialog extends DialogFragment {
    private String mTitle;
    private String mMessage;
    /**
     * String resource id for the positive button; it defaults to the platform's OK text.
     */
    private int mPositiveText = android.R.string.ok;
    /**
     * Zero means there is no negative button; onCreateDialog checks for it.
     */
    private int mNegativeText = 0;
    private DialogInterface.OnClickListener mPositiveListener;

    public AkersAlertDialog(String title, String message) {
        this(title, message, null);
    }

    public AkersAlertDialog(String title, String message, DialogInterface.OnClickListener positiveListener) {
        mTitle = title;
        mMessage = message;
        mPositiveListener = positiveListener;
    }

    public AkersAlertDialog(Context context, String title, String message, int positiveText, int negativeText,
                            boolean cancelable, DialogInterface.OnClickListener positiveListener) {
        this(title, message, positiveListener);
        mPositiveText = positiveText;
        mNegativeText = negativeText;
        // This is DialogFragment's own flag, so false stops both the back key and outside touches
        // from closing the dialog.
        setCancelable(cancelable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(mPositiveText, mPositiveListener);
        if (mNegativeText != 0) {
            // A null listener means the negative button only closes the dialog.
            builder.setNegativeButton(mNegativeText, null);
        }
        return builder.create();
    }
}
