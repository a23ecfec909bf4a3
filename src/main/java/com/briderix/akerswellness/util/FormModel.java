package com.briderix.akerswellness.util;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The model of a form, contains a series of fields with the respective validations.
 */
public class FormModel {

	/**
	 * HashMap of the form fields
	 */
	Map<String, Field> fields = new HashMap<>();

	/**
	 * Add a simple field to the list of fields of the model
	 *
     * @param field Field to be added to the model
	 * @param validator Text validator of the field
	 */
	public void addField(Field field, TextValidator validator) {
		addField(field, false, validator);
	}

	/**
	 * Add a simple field to the list of fields of the model
	 *
     * @param field Field to be added to the model
	 * @param trimField Flag to check if a field needs trimming
	 * @param validator Text validator of the field
	 */
	public void addField(final Field field, boolean trimField, TextValidator validator) {
		// Replaces any validator already set on the field.
		field.setValidator(validator);

		// Fields are keyed by name, so adding a second field with the same name replaces the
		// first.
		fields.put(field.fieldName, field);

		if (trimField) {
            // Trims the field whenever its focus changes
            field.fieldView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // Runs on both gaining and losing focus, and replaces any focus listener already
                // set on the view.
                public void onFocusChange(View v, boolean hasFocus) {
                    String s = field.fieldView.getText().toString();
                    field.fieldView.setText(s.trim());
                }
            });
        }
	}

	/**
	 * Returns the field by name if it exists on the model
	 *
     * @param fieldName Name of the field to search for
     * @return Field object if found, null if not found
	 */
	public Field getField(String fieldName) {
		return fields.get(fieldName);
	}

	/**
	 * Validates every field and returns the ones that are invalid
	 *
     * @return List of fields that are invalid in the model
	 */
	public List<Field> getErroneousFields() {

		List<Field> erroneousFields = new ArrayList<>();

		// HashMap iteration order is unspecified, so invalid fields come back in no fixed order.
		for (Field field : fields.values()) {
			// Every call revalidates, which also sets or clears the error shown on each view.
			field.validate();
			if (!field.isValid) {
				erroneousFields.add(field);
			}
		}

		return erroneousFields;
	}

	/**
	 * Check whether the whole model is valid
	 *
     * @return True if all fields of the model are valid
	 */
	public boolean isValid() {
		// Validates all fields as a side effect, not just reads stored state.
		return getErroneousFields().size() == 0 ? true : false;
	}

}
