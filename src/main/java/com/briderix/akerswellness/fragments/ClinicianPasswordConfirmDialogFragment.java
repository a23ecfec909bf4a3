/*
 * Shows a password prompt for a pending clinician edit and hands the typed password, together with
 * the edit form, back to whoever opened it. The form travels in the arguments as a bundle of the
 * shape EditClinicianFormHolder.toArgs writes, and it is rebuilt when the dialog is built, so both
 * callbacks receive the values the caller passed in.
 */
package com.briderix.akerswellness.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.briderix.akerswellness.R;

public class ClinicianPasswordConfirmDialogFragment extends DialogFragment {

    /**
     * Set in onAttach; when both the hosting activity and a parent fragment implement the
     * interface, the activity wins.
     */
    private ClinicianPasswordConfirmDialogListener mListener;
    private EditText mPassword;

    public interface ClinicianPasswordConfirmDialogListener {
        void onSubmitPassword(final EditClinicianDialogFragment.EditClinicianFormHolder form, final String password);
        void onCancelPasswordDialog(final EditClinicianDialogFragment.EditClinicianFormHolder form);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof ClinicianPasswordConfirmDialogListener) {
            mListener = (ClinicianPasswordConfirmDialogListener)activity;
        }
        else if (getParentFragment() instanceof ClinicianPasswordConfirmDialogListener) {
            mListener =  (ClinicianPasswordConfirmDialogListener)getParentFragment();
        }
        else {
            // Neither host implements the interface, so the dialog fails at attach time rather
            // than later on a button press.
            throw new ClassCastException(activity.toString()
                    + " must implement ClinicianPasswordConfirmDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_clinician_confirm_password, null, false);
        // Arguments must be set before the dialog is shown; a null bundle makes the holder
        // constructor throw NullPointerException on its first getString.
        final EditClinicianDialogFragment.EditClinicianFormHolder form = new EditClinicianDialogFragment.EditClinicianFormHolder(getArguments());
        mPassword = (EditText)dialogView.findViewById(R.id.PromptClinicianPasswordConfirmPassword);


        builder.setView(dialogView)
                .setPositiveButton(R.string.dialog_clinician_password_submit_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The password is passed on as typed, with no trimming or check here;
                        // AlertDialog closes itself after this listener returns.
                        ClinicianPasswordConfirmDialogFragment.this.mListener.onSubmitPassword(form, mPassword.getText().toString());
                    }
                })
                .setNegativeButton(R.string.dialog_edit_client_btn_cancel_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ClinicianPasswordConfirmDialogFragment.this.mListener.onCancelPasswordDialog(form);
                    }
                });

        return builder.create();
    }
}
