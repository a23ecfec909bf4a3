/*
 * Lets the signed-in clinician change name and phone number in a dialog and reports the result to
 * the hosting activity. The values live in EditClinicianFormHolder, which converts to and from a
 * bundle so it can be passed as arguments, for example to ClinicianPasswordConfirmDialogFragment,
 * which rebuilds it from its own arguments. Without arguments the fields start from the current
 * clinician's account. The name and phone fields are checked through a FormModel, and Update
 * reports and closes only when the form is valid; a Change password button opens
 * EditPasswordDialogFragment on top.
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

import com.briderix.akerswellness.AkersApplication;
import com.briderix.akerswellness.R;
import com.briderix.akerswellness.model.User;
import com.briderix.akerswellness.model.UserAccount;
import com.briderix.akerswellness.util.Field;
import com.briderix.akerswellness.util.FormModel;
import com.briderix.akerswellness.util.TextValidator;
import com.briderix.akerswellness.util.UserRegisterFormValidator;

public class EditClinicianDialogFragment extends DialogFragment {

    /**
     * Marks a bundle written by toArgs; onCreateDialog restores from the arguments only when this
     * key is present.
     */
    static final String STATE_RESTORE = "restore";
    static final String STATE_FORENAME = "forename";
    static final String STATE_SURNAME = "surname";
    static final String STATE_PHONE_NUMBER = "phone_number";
    static final String STATE_EMAIL_ADDRESS = "email_address";

    public static class EditClinicianFormHolder {
        public String firstname = null;
        public String lastname = null;
        public String phoneNumber = null;
        public String emailAddress = null;

        public EditClinicianFormHolder() {
        }

        /**
         * Private, so outside code builds a holder either empty or from a bundle.
         */
        private EditClinicianFormHolder(String savedFirstname, String savedLastname, String savedPhoneNumber, String emailAddress) {
            this.firstname = savedFirstname;
            this.lastname = savedLastname;
            this.phoneNumber = savedPhoneNumber;
            this.emailAddress = emailAddress;
        }

        /**
         * An absent key yields a null field, since Bundle.getString returns null for it.
         */
        public EditClinicianFormHolder(Bundle args) {
            this(args.getString(EditClinicianDialogFragment.STATE_FORENAME),
                    args.getString(EditClinicianDialogFragment.STATE_SURNAME),
                    args.getString(EditClinicianDialogFragment.STATE_PHONE_NUMBER),
                    args.getString(EditClinicianDialogFragment.STATE_EMAIL_ADDRESS));
        }

        /**
         * Null fields are stored as null and read back as null, so a round trip through toArgs and
         * the Bundle constructor keeps every field.
         */
        public Bundle toArgs() {
            Bundle b = new Bundle();
            b.putBoolean(STATE_RESTORE, true);
            b.putString(STATE_FORENAME, firstname);
            b.putString(STATE_SURNAME, lastname);
            b.putString(STATE_PHONE_NUMBER, phoneNumber);
            b.putString(STATE_EMAIL_ADDRESS, emailAddress);

            return b;
        }
    }

    /**
     * Fetched in the constructor; its values are used only when the dialog has no arguments.
     */
    private User mClincian;
    private Button mChangePassword;

    public interface EditClinicianDialogListener {
        void editClinician(final EditClinicianFormHolder form);
    }

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mPhoneNumber;
    private EditText mEmailAddress;
    private EditClinicianDialogListener mListener;
    private Field firstNameField;
    private Field lastNameField;
    private Field phoneNumberField;

    /**
     * The clinician is the one signed in; it supplies the first values. Read here, so a fragment
     * rebuilt by the system has it too.
     */
    public EditClinicianDialogFragment() {
        mClincian = AkersApplication.getAppContext().getDataHolderInstance().getCurrentClinician();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Only an activity is accepted here, unlike the password prompt, which also accepts a
            // parent fragment.
            mListener = (EditClinicianDialogListener)activity;
        }
        catch(ClassCastException castException) {
            throw new ClassCastException(activity.toString()
                    + " must implement EditClinicianDialogListener");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final UserRegisterFormValidator validator = new UserRegisterFormValidator();
        final FormModel registerForm = new FormModel();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_edit_clinician, null, false);

        mFirstName = (EditText)dialogView.findViewById(R.id.DialogEditClinicianFirstName);
        firstNameField = new Field("FIRSTNAME", getString(R.string.clinician_first_name_validation_error_message), mFirstName);
        registerForm.addField(firstNameField, true, new TextValidator(firstNameField) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                trimField(mFirstName);
            }

            @Override
            public boolean validate(EditText editTextView, String textValue) {
                return validator.validateName(textValue);
            }
        });

        mLastName = (EditText)dialogView.findViewById(R.id.DialogEditClinicianLastName);
        lastNameField = new Field("LASTNAME", getString(R.string.clinician_last_name_validation_error_message), mLastName);
        registerForm.addField(lastNameField, true, new TextValidator(lastNameField) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                trimField(mLastName);
            }

            @Override
            public boolean validate(EditText editTextView, String textValue) {
                return validator.validateName(textValue);
            }
        });

        mPhoneNumber = (EditText)dialogView.findViewById(R.id.DialogEditClinicianPhone);

        phoneNumberField = new Field("PHONENUMBER",getString(R.string.clinician_phone_number_validation_error_message), mPhoneNumber);
        registerForm.addField(phoneNumberField, new TextValidator(phoneNumberField) {
            @Override
            public boolean validate(EditText editTextView, String textValue) {
                return validator.validatePhoneNumber(textValue);
            }
        });

        // Email gets no Field or validator, and the Update handler does not read it back, so
        // form.emailAddress keeps the value it was filled with.
        mEmailAddress = (EditText)dialogView.findViewById(R.id.DialogEditClinicianEmail);
        mChangePassword = (Button) dialogView.findViewById(R.id.DialogEditClinicianChangePassword);

        mChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new password dialog is made on each tap; its result goes to the activity,
                // which must implement EditPasswordDialogListener, not to this dialog.
                new EditPasswordDialogFragment()
                        .show(getFragmentManager(), "EditPasswordDialogFragment");
            }
        });

        // Three cases: arguments carrying the restore flag restore the holder; no arguments start
        // empty and are filled from the clinician below; arguments without the flag leave every
        // field null.
        EditClinicianFormHolder holder = null;

        Bundle args = getArguments();

        if (args != null && args.containsKey(STATE_RESTORE)) {
            holder =  new EditClinicianFormHolder(args);
        }
        else {
            holder = new EditClinicianFormHolder();
        }

        if(args == null) {
            // A null account here makes getFirstName throw NullPointerException and the dialog
            // fails to build.
            UserAccount ua = mClincian.getUserAccount();
            holder.firstname = ua.getFirstName();
            holder.lastname = ua.getLastName();
            holder.phoneNumber = ua.getPhoneNumber();
            holder.emailAddress = mClincian.getEmailAddress();
        }

        mFirstName.setText(holder.firstname);
        mLastName.setText(holder.lastname);
        mPhoneNumber.setText(holder.phoneNumber);
        mEmailAddress.setText(holder.emailAddress);

        // The positive listener is set in onShow instead, so invalid input keeps the dialog open.
        builder.setView(dialogView)
                .setPositiveButton(R.string.dialog_edit_clinician_btn_update_text, null)
                .setNegativeButton(R.string.dialog_edit_client_btn_cancel_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog d = builder.create();

        final EditClinicianFormHolder form = holder;
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // getButton returns null until the dialog is shown, hence the lookup inside
                // onShow.
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The same holder is updated on every press and the text is copied before
                        // validation, so even a rejected press leaves the latest typed values in
                        // it.
                        form.firstname = mFirstName.getText().toString();
                        form.lastname = mLastName.getText().toString();
                        form.phoneNumber = mPhoneNumber.getText().toString();

                        if(registerForm.isValid()) {
                            mListener.editClinician(form);
                            d.dismiss();
                        }
                    }
                });
            }
        });

        return d;
    }

}
