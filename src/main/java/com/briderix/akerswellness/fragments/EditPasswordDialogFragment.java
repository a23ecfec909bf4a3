/*
 * Changes the signed-in clinician's password after checking the current one, and reports the new
 * password to the hosting activity. The new and confirm fields are checked by a FormModel; the
 * current password is checked separately against the stored user on each press of Update. Misses
 * are counted in mAttempts and the remaining count is shown as the field's error; once the count
 * reaches MAX_ATTEMPTS a non-cancellable dialog appears whose confirmation signs the user out. The
 * listener is called only when the current password matches and the form is valid.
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
import android.widget.Button;
import android.widget.EditText;

import com.briderix.akerswellness.AkersAlertDialog;
import com.briderix.akerswellness.AkersApplication;
import com.briderix.akerswellness.R;
import com.briderix.akerswellness.model.User;
import com.briderix.akerswellness.util.Field;
import com.briderix.akerswellness.util.FormModel;
import com.briderix.akerswellness.util.TextValidator;
import com.briderix.akerswellness.util.UserRegisterFormValidator;

import java.util.Locale;

public class EditPasswordDialogFragment extends DialogFragment {

    private User mClincian;

    private EditText mCurrentPassword;
    private Field currentPasswordField;
    private EditText mNewPassword;
    private Field newPasswordField;
    private EditText mConfirmPassword;
    private Field confirmPasswordField;
    /**
     * Must be the attached activity; onAttach throws ClassCastException otherwise.
     */
    private  EditPasswordDialogListener mListener;

    public interface EditPasswordDialogListener {
        void editPassword(final EditPasswordFormHolder form);
    }

    public static class EditPasswordFormHolder {
        /**
         * Carries just the new password; the current password is used only inside this dialog.
         */
        public String newPassword;
    }

    /**
     * The clinician is the one signed in, read here so a fragment rebuilt by the system has it too.
     */
    public EditPasswordDialogFragment() {
        mClincian = AkersApplication.getAppContext().getDataHolderInstance().getCurrentClinician();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (EditPasswordDialogListener)activity;
        }
        catch(ClassCastException castException) {
            throw new ClassCastException(activity.toString()
                    + " must implement EditPasswordDialogListener");
        }
    }

    private static final int MAX_ATTEMPTS = 3;
    /**
     * Kept on the fragment rather than on the click handler, so it counts misses across presses of
     * Update.
     */
    private int mAttempts = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final UserRegisterFormValidator validator = new UserRegisterFormValidator();
        final FormModel editPasswordForm = new FormModel();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_edit_password, null, false);

        mCurrentPassword = (EditText)dialogView.findViewById(R.id.DialogEditPasswordCurrentPassword);

        currentPasswordField = new Field("CURRENT_PASSWORD", getString(R.string.edit_password_current_password_error), mCurrentPassword );

        // No validator: this field is checked in the Update handler through
        // validateCurrentPassword, and the handler sets its error text.
        editPasswordForm.addField(currentPasswordField, null);

        mNewPassword = (EditText)dialogView.findViewById(R.id.DialogEditPasswordNewPassword);

        newPasswordField = new Field("NEW_PASSWORD", getString(R.string.clinician_password_validation_error_message), mNewPassword);

        editPasswordForm.addField(newPasswordField, new TextValidator(newPasswordField) {
            @Override
            public boolean validate(EditText editTextView, String textValue) {
                return validator.validatePassword(textValue);
            }
        });

        mConfirmPassword = (EditText)dialogView.findViewById(R.id.DialogEditPasswordConfirmPassword);

        confirmPasswordField = new Field("CONFIRM_PASSWORD", getString(R.string.clinician_confirm_password_validation_error_message), mConfirmPassword);

        editPasswordForm.addField(confirmPasswordField, new TextValidator(confirmPasswordField) {
            @Override
            public boolean validate(EditText editTextView, String textValue) {
                // Reads the new-password field at validation time, so the comparison uses whatever
                // it holds when the check runs.
                return validator.validateConfirmPassword(mNewPassword.getText().toString(), textValue);
            }
        });

        // The positive listener is set in onShow instead, so failed checks keep the dialog open.
        builder.setView(dialogView)
                .setPositiveButton(R.string.dialog_edit_clinician_btn_update_text, null)
                .setNegativeButton(R.string.dialog_edit_client_btn_cancel_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog d = builder.create();

        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // getButton returns null until the dialog is shown, hence the lookup inside
                // onShow.
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final EditPasswordFormHolder form = new EditPasswordFormHolder();

                        form.newPassword = mNewPassword.getText().toString();

                        // The current password is checked before the form, so a wrong one counts
                        // as a miss even when the new passwords are also invalid.
                        boolean isCurrentPasswordValid = UserRegisterFormValidator.validateCurrentPassword(getActivity(), mClincian.getUserId(), mCurrentPassword.getText().toString());

                        if(!isCurrentPasswordValid) {
                            mAttempts++;

                            // From the third miss on the failure dialog shows; it cannot be
                            // dismissed without confirming, which signs the user out.
                            if(mAttempts >= MAX_ATTEMPTS) {
                                // The message is formatted with MAX_ATTEMPTS, the total allowed,
                                // not the remaining count.
                                AkersAlertDialog passwordFailureDialog = new AkersAlertDialog(getString(R.string.password_reset_invalid_password_title),
                                        String.format(Locale.getDefault(), getString(R.string.password_reset_invalid_password_message), MAX_ATTEMPTS),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Signs out first, then closes this password dialog
                                                // as well.
                                                AkersApplication.getAppContext().getUserSessionManager().logoutCurrentUser();
                                                d.dismiss();
                                            }
                                        });

                                passwordFailureDialog.setCancelable(false);
                                passwordFailureDialog.show(getFragmentManager(), "InvalidPasswordDialog");
                            }
                            else {
                                // With MAX_ATTEMPTS at 3, the first miss sets mAttempts to 1 and
                                // the message shows 3 - 1 = 2, the second shows 1, and the third
                                // takes the branch above; the field is cleared for the next try.
                                mCurrentPassword.setText("");

                                currentPasswordField.setCustomErrorMessage(String.format(getString(R.string.password_reset_invalid_password), MAX_ATTEMPTS - mAttempts));
                            }
                        }
                        else if(editPasswordForm.isValid()) {
                            mListener.editPassword(form);
                            d.dismiss();
                        }
                    }
                });
            }
        });

        return d;
    }

}
