package com.briderix.akerswellness.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * An abstract class that is used in conjunction with a Field object to validate text inputs.
 */
public abstract class TextValidator implements TextWatcher {
	
	/** The field with which the Validator is associated with */
	private Field field;
	
	/**
	 * Constructor of the class, adds the listener to the field's view
	 *
     * @param field Field to be validated when text on it changes
	 */
	public TextValidator(Field field) {
		// Registering the listener here means validation runs on every text edit from construction
		// onwards.
		this.field = field;
		this.field.fieldView.addTextChangedListener(this);
	}

	/**
	 * The method used to validate the field's text
	 *
     * @param editText The edit text that should be validated
     * @param text The actual text inside the edit text
     * @return true if validation is successful, false if not
	 */
	public abstract boolean validate(EditText editText, String text);

	/**
	 * Unused method
	 *
     * @param s Unused variable
     * @param start Unused variable
     * @param count Unused variable
     * @param after Unused variable
	 */
	public final void beforeTextChanged(CharSequence s, int start,
			int count, int after) {
		
	}

	/**
	 * Unused method
	 *
     * @param s Unused variable
     * @param start Unused variable
     * @param before Unused variable
     * @param count Unused variable
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {	
	}

	/**
	 * Validates the field using the validate method associated with this validator
	 *
     * @param s Unused variable
	 */
	public final void afterTextChanged(Editable s) {
		// Validates the whole field, which updates its stored validity and shown error.
		field.validate();
	}

	/**
	 * Trims text of the edit text passed as parameter, if the edit text's first character is a whitespace
	 *
     * @param editText Edit text to trim the text of
	 */
	public static void trimField(final EditText editText) {
		String text = editText.getText().toString();
		// Only a leading whitespace triggers trimming; trailing whitespace alone is left in place.
		if (text.length() > 0) {
			if (Character.isWhitespace(text.charAt(0)))
				editText.setText(text.trim());
		}
	}
}
