package com.briderix.akerswellness.util;

import android.widget.EditText;

/**
 *  Class created to simplify form validations, attach to field names a Validator and Error Message.
 */
public class Field {
	/** Text Validator of the field */
	TextValidator validator;
	/** Fail safe, field is not valid at the start of the program */
	boolean isValid = false;
	/** The field ID*/
	String fieldName;
	/** The error message to display when the field fails validation */
	String errorMessage;
	/** The actual field view */
	EditText fieldView;

	/**
	 * Constructor of the object
	 * @param fieldName The field Id
	 * @param errorMessage The error message to display if the field validation fails
	 * @param fieldView The field view
	 */
	public Field(String fieldName, String errorMessage, EditText fieldView) {
		super();
		this.fieldName = fieldName;
		this.errorMessage = errorMessage;
		this.fieldView = fieldView;
	}

	/**
	 * Set the Text Validator of the field
	 * @param validator Custom Text Validator for the field
	 */
	public void setValidator(TextValidator validator) {
		this.validator = validator;
	}

	/**
	 * Validates the field, if Validator is null, means the field doesn't need validation
     * and is automatically assumed valid
	 */
	public void validate() {
		// A field with no validator is always valid and never has its error cleared or set here.
		if (validator == null) {
			isValid = true;
		} else {
			// The validator is given the view and its current text; the result is stored so
			// isValid() reflects the last validate() call only.
			isValid = validator.validate(fieldView, fieldView.getText().toString());
			if(isValid) {
				// Passing null clears any error previously shown on the view.
				fieldView.setError(null);
			} else {
				setErrorMessage();
			}
		}
	}

	/**
	 * Set an error message on the field with the errorMessage object string
	 */
	private void setErrorMessage() {
		fieldView.setError(errorMessage);
	}

	/**
	 * Set an error message on the field with a custom message
     * @param errorMessage String to be used as the error message
	 */
	public void setCustomErrorMessage(String errorMessage) {
		// Only sets the view's error; isValid is not changed, so the next validate() may overwrite
		// this message.
		fieldView.setError(errorMessage);
	}

	/**
	 * Return whether the field is valid or not
	 *
     * @return boolean True when the field is valid, false if it isn't
	 */
	public boolean isValid() {
		return this.isValid;
	}

	/**
	 * Return the field value as a string
     * @return String value of the field
	 */
	public String getValue() {
		return fieldView.getText().toString();
	}
}
