/*
 * Edits a client's first name, last name and date of birth in a dialog and reports the new values
 * to the hosting activity. The client id and old values come in through the arguments and are read
 * back in onCreateDialog, which builds a FormModel of three validated fields. The date field
 * cannot be typed into: tapping it or its button opens DatePickerDialogFragment, whose result
 * comes back through onDateSet. Update reports and closes only when the form is valid, while
 * Cancel cancels the dialog.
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

public class EditClientDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static class EditClientFormHolder {
        public long clientId;
        public String firstname = null;
        public String lastname = null;
        public String dob = null;
    }

    public interface IEditClientDialogListener {
        void editClient(final EditClientFormHolder form);
    }

    /**
     * Must be the attached activity; onAttach throws ClassCastException otherwise.
     */
    private IEditClientDialogListener mListener;
    private EditText mFirstname;
    private Field firstNameField;
    private EditText mLastname;
    private Field lastNameField;
    private EditText mDOB;
    private Field dobField;
    private ImageButton mDOBButton;
    /**
     * Copies of the argument values, read again each time the dialog is built.
     */
    private String mOldFirstName;
    private String mOldSurname;
    private String mOldDOB;
    private long mClientId;
    private static final String ARG_CLIENT_ID = "client_id";
    private static final String ARG_FIRST_NAME = "first_name";
    private static final String ARG_SURNAME = "surname";
    private static final String ARG_DOB = "dob";


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (IEditClientDialogListener)activity;
        }
        catch(ClassCastException castException) {
            throw new ClassCastException(activity.toString()
                + " must implement IEditClientDialogListener");
        }
    }

    /**
     * Only the four-argument constructor sets the arguments that onCreateDialog reads; with this
     * one alone getArguments returns null and building the dialog throws NullPointerException.
     */
    public EditClientDialogFragment() {
    }

    /**
     * The old values are kept in the arguments and fill the fields when the dialog is built.
     */
    public EditClientDialogFragment(long clientId, String oldFirstName, String oldSurname, String oldDOB) {
        Bundle args = new Bundle();
        args.putLong(ARG_CLIENT_ID, clientId);
        args.putString(ARG_FIRST_NAME, oldFirstName);
        args.putString(ARG_SURNAME, oldSurname);
        args.putString(ARG_DOB, oldDOB);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mClientId = args.getLong(ARG_CLIENT_ID);
        mOldFirstName = args.getString(ARG_FIRST_NAME);
        mOldSurname = args.getString(ARG_SURNAME);
        mOldDOB = args.getString(ARG_DOB);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_edit_client, null, false);

        final UserRegisterFormValidator validator = new UserRegisterFormValidator();
        final FormModel updateForm = new FormModel();
        mFirstname = (EditText)dialogView.findViewById(R.id.DialogEditClientFirstName);
        firstNameField = new Field("FIRSTNAME", getString(R.string.client_first_name_validation_error_message), mFirstname);
        updateForm.addField(firstNameField, true, new TextValidator(firstNameField) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                trimField(mFirstname);
            }

            @Override
            public boolean validate(EditText editTextView, String textValue) {
                return validator.validateName(textValue);
            }
        });

        mLastname = (EditText)dialogView.findViewById(R.id.DialogEditClientLastName);
        lastNameField = new Field("LASTNAME", getString(R.string.client_last_name_validation_error_message), mLastname);
        updateForm.addField(lastNameField, true, new TextValidator(lastNameField) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                trimField(mLastname);
            }

            @Override
            public boolean validate(EditText editTextView, String textValue) {
                return validator.validateName(textValue);
            }
        });

        mDOB = (EditText)dialogView.findViewById(R.id.DialogEditClientDOB);
        mDOBButton = (ImageButton)dialogView.findViewById(R.id.DialogEditClientDOBPickerBtn);
        // The hint shows today's date in display form, as an example of the shape the field holds.
        mDOB.setHint(DateFormatterHelper.getPrettyDOBFormatFromDate(Calendar.getInstance()));
        mDOB.setInputType(InputType.TYPE_NULL); // Disable manual typing

        View.OnClickListener showDatePickerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts at the date currently shown, converted from display form to
                // the stored form and then to a Calendar, so after a pick it reopens on the last
                // chosen date.
                DatePickerDialogFragment datePickerDialog = new DatePickerDialogFragment(DateFormatterHelper.getDOB(DateFormatterHelper.getDOBStringFromPrettyFormat(mDOB.getText().toString())),
                        EditClientDialogFragment.this);
                // The target is this dialog, so a picker rebuilt by the system still reports here.
                datePickerDialog.setTargetFragment(EditClientDialogFragment.this, 0);
                datePickerDialog.show(getFragmentManager(), "datePicker");

            }
        };
        mDOB.setOnClickListener(showDatePickerListener);
        mDOBButton.setOnClickListener(showDatePickerListener);

        // Unlike the name fields there is no onTextChanged override here; the date is rechecked
        // from onDateSet instead.
        dobField = new Field("DOB", getString(R.string.client_rob_validation_error_message), mDOB);
        updateForm.addField(dobField, new TextValidator(dobField) {
            @Override
            public boolean validate(EditText editTextView, String textValue) {
                // The pattern is applied to the displayed text, so it has to agree with what
                // getPrettyDOBFormatFromDate writes; the stored form is only produced on submit.
                return validator.validateDate(textValue, "MMMM dd, yyyy");
            }
        });

        mFirstname.setText(mOldFirstName);
        mLastname.setText(mOldSurname);
        // The stored DOB string becomes a Calendar and then display text, the same form that
        // onDateSet writes.
        mDOB.setText(DateFormatterHelper.getPrettyDOBFormatFromDate(DateFormatterHelper.getDOB(mOldDOB)));

        // The positive button gets a null listener here and a real one in onShow, because a
        // listener given to the builder would close the dialog even when the form is invalid.
        builder.setView(dialogView)
            .setPositiveButton(R.string.dialog_edit_client_btn_update_text, null)
            .setNegativeButton(R.string.dialog_edit_client_btn_cancel_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    EditClientDialogFragment.this.getDialog().cancel();
                }
            });

        final AlertDialog d = builder.create();

        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns null until the dialog is shown, which is why the listener is
                // attached in onShow.
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (updateForm.isValid()) {
                            EditClientFormHolder formData = new EditClientFormHolder();
                            formData.clientId = mClientId;
                            formData.firstname = mFirstname.getText().toString();
                            formData.lastname = mLastname.getText().toString();
                            // Converts the date back from display form to the stored form, the
                            // inverse of the conversion used when the field was filled.
                            formData.dob = DateFormatterHelper.getDOBStringFromPrettyFormat(mDOB.getText().toString());
                            mListener.editClient(formData);
                            d.dismiss();
                        }
                    }
                });
            }
        });

        return d;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(year, monthOfYear, dayOfMonth);
        mDOB.setText(DateFormatterHelper.getPrettyDOBFormatFromDate(c));
        // Revalidates at once, so the date field's error state follows the new value without
        // pressing Update.
        dobField.validate();
    }
}
