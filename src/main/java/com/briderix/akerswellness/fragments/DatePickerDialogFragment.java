package com.briderix.akerswellness.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Shows a date picker at a given date and reports the chosen date to the listener passed in. The
 * date is kept in the arguments; a fragment rebuilt by the system reports to its target fragment.
 */
public final class DatePickerDialogFragment extends DialogFragment {
    private static final String ARG_DATE = "date";
    private DatePickerDialog.OnDateSetListener mListener;
    private Calendar mDate;

    public DatePickerDialogFragment() {
    }

    /**
     * Starts the picker at the current date and time.
     */
    public DatePickerDialogFragment(DatePickerDialog.OnDateSetListener listner) {
        this(Calendar.getInstance(), listner);
    }

    public DatePickerDialogFragment(Calendar initialDate, DatePickerDialog.OnDateSetListener listner) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_DATE, initialDate);
        setArguments(args);
        mListener = listner;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the stored date as the initial date in the picker
        mDate = (Calendar) getArguments().getSerializable(ARG_DATE);
        if (mListener == null) {
            mListener = (DatePickerDialog.OnDateSetListener) getTargetFragment();
        }
        final int year = mDate.get(Calendar.YEAR);
        // Calendar months are zero-based (January is 0), which is what DatePickerDialog expects,
        // so the value is passed through unchanged.
        final int month = mDate.get(Calendar.MONTH);
        final int day = mDate.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), mListener, year, month, day);
    }
}
