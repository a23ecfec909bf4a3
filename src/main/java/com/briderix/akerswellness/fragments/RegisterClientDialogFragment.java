/*
 * Shows a form for a new client: first and last name text fields plus a DOB field that can only be
 * filled through a date picker. Each field is wrapped in a Field and added to one FormModel, with
 * validation delegated to UserRegisterFormValidator. The DOB text is shown in a readable format
 * and converted back with DateFormatterHelper when it seeds the picker and when the form is
 * submitted. Pressing the positive button hands the collected values to the host activity's
 * IRegisterClientDialogListener only when the whole form validates; otherwise the dialog stays
 * open.
 */
package com.briderix.akerswellness.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;

import com.briderix.akerswellness.R;
import com.briderix.akerswellness.util.DateFormatterHelper;
import com.briderix.akerswellness.util.Field;
import com.briderix.akerswellness.util.FormModel;
import com.briderix.akerswellness.util.TextValidator;
import com.briderix.akerswellness.util.UserRegisterFormValidator;

import java.util.Calendar;

/**
 * A dialog displaying a form to create a new client
 * @extends DialogFragment
 */

public class RegisterClientDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Set in onAttach from the host activity; an activity that does not implement the interface
     * makes attach fail with a ClassCastException naming the activity.
     */
    private IRegisterClientDialogListener mListener;
    private Field firstNameField;
    private Field lastNameField;
    /**
     * Kept as a member so onDateSet can revalidate the DOB after the picker writes to it.
     */
    private Field dobField;

    private EditText mFirstname;
    private EditText mLastname;
    private EditText mDOB;
    private ImageButton mDOBButton;

    /**
     * Filled only on a positive click; dob holds the value from getDOBStringFromPrettyFormat, not
     * the text shown on screen.
     */
    public static class NewClientFormHolder {
        public String firstname = null;
        public String lastname = null;
        public String dob = null;
    }

    public interface IRegisterClientDialogListener{
        public void registerClient(NewClientFormHolder newClientFormHolder);
    }

    public void onAttach(Activity activity){
        super.onAttach(activity);

        try{
            mListener = (IRegisterClientDialogListener)activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement IRegisterClientDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with no parent because setView supplies the dialog's own container.
        final View dialogView = inflater.inflate(R.layout.dialog_new_client, null, false);

        final UserRegisterFormValidator validator = new UserRegisterFormValidator();
        final FormModel registerForm = new FormModel();

        mFirstname = (EditText) dialogView.findViewById(R.id.DialogEditClientFirstName);
        firstNameField = new Field("FIRSTNAME", getString(R.string.client_first_name_validation_error_message), mFirstname);
        registerForm.addField(firstNameField, true, new TextValidator(firstNameField) {
            @Override
            public boolean validate(EditText editTextView, String text) {
                return validator.validateName(text);
            }

            // Runs trimField on this field at every text change, in addition to the validator's
            // own handling.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                trimField(mFirstname);
            }
        });

        mLastname = (EditText) dialogView.findViewById(R.id.DialogEditClientLastName);
        lastNameField = new Field("LASTNAME", getString(R.string.client_last_name_validation_error_message), mLastname);
        registerForm.addField(lastNameField, true, new TextValidator(lastNameField) {
            @Override
            public boolean validate(EditText editTextView, String text) {
                return validator.validateName(text);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                trimField(mLastname);
            }
        });

        mDOB = (EditText) dialogView.findViewById(R.id.DialogNewClientDOB);
        mDOBButton = (ImageButton) dialogView.findViewById(R.id.DialogEditClientDOBPickerBtn);

        // The hint shows today's date in the same readable format a picked date will have.
        mDOB.setHint(DateFormatterHelper.getPrettyDOBFormatFromDate(Calendar.getInstance()));
        // TYPE_NULL keeps the keyboard from editing the text, so the value only changes through
        // onDateSet.
        mDOB.setInputType(InputType.TYPE_NULL);

        View.OnClickListener datePickerListener = new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // The picker is seeded by turning the shown text back into a DOB string and then
                // into the value getDOB returns, so reopening starts at the date already chosen.
                DatePickerDialogFragment datePickerDialog = new DatePickerDialogFragment(
                        DateFormatterHelper.getDOB(DateFormatterHelper.getDOBStringFromPrettyFormat(RegisterClientDialogFragment.this.mDOB.getText().toString())),
                        RegisterClientDialogFragment.this);
                // The target is this dialog, so a picker rebuilt by the system still reports here.
                datePickerDialog.setTargetFragment(RegisterClientDialogFragment.this, 0);
                datePickerDialog.show(getFragmentManager(), "datePicker");
            }
        };

        mDOB.setOnClickListener(datePickerListener);
        mDOBButton.setOnClickListener(datePickerListener);

        dobField = new Field("DOB", getString(R.string.client_rob_validation_error_message), mDOB);
        registerForm.addField(dobField, new TextValidator(dobField) {
            @Override
            public boolean validate(EditText editTextView, String text) {
                // This pattern is checked against the text onDateSet writes with
                // getPrettyDOBFormatFromDate, so the two formats must agree or every picked date
                // fails validation.
                return validator.validateDate(text, "MMMM dd, yyyy");
            }
        });

        // The positive button gets no listener here because a builder listener would close the
        // dialog on every click; the real one is set on the Button in onShow.
        builder.setView(dialogView).setPositiveButton(R.string.dialog_client_btn_register_text, null).setNegativeButton(R.string.dialog_client_btn_cancel_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                RegisterClientDialogFragment.this.getDialog().cancel();
            }
        });

        final AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override
            public void onShow(DialogInterface dialog) {
                // getButton only returns the button once the dialog is shown, which is why this is
                // wired in onShow.
                Button bok = d.getButton(AlertDialog.BUTTON_POSITIVE);
                bok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The holder is built before validation and simply dropped if the form is
                        // invalid, leaving the user's entries in place.
                        NewClientFormHolder formData = new NewClientFormHolder();
                        formData.firstname = mFirstname.getText().toString();
                        formData.lastname = mLastname.getText().toString();
                        formData.dob = DateFormatterHelper.getDOBStringFromPrettyFormat(mDOB.getText().toString());

                        if(registerForm.isValid()){
                            mListener.registerClient(formData);
                            d.dismiss();
                        }
                    }
                });
            }
        });

        return d;
    }

    // Set the date onto the DOB field in a readable format
    @Override
    public void onDateSet(DatePicker view, int year,
                          int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // DatePicker's monthOfYear and Calendar months are both zero-based, so the value passes
        // through unchanged: 0 means January.
        c.set(year, monthOfYear, dayOfMonth);
        RegisterClientDialogFragment.this.mDOB.setText(DateFormatterHelper.getPrettyDOBFormatFromDate(c));
        // dobField is assigned when the dialog is built, and this runs later from the picker, so
        // by then the field is set.
        dobField.validate();
    }
}
