package com.briderix.akerswellness.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract Class to make validate field input easier. This class has validation methods.
 */
public abstract class FormValidator {

	/** The pattern to match to */
	private Pattern pattern;
	/** The matcher of the last validated string */
	private Matcher matcher;

	/**
	 * Compile pattern to be matched
	 * @param pattern Pattern to be matched
	 */
	protected void compilePattern(String pattern) {
		// Must be called before validate(), otherwise pattern is null there.
		this.pattern = Pattern.compile(pattern);
	}

	/**
	 * Method to match the pattern to a string
	 *
     * @param s String to be match to the pattern
     * @return true when the input is valid, false when invalid
	 */
	protected boolean validate(final String s) {
		matcher = pattern.matcher(s);
		// matches() requires the whole string to match, not just a part of it.
		return matcher.matches();
	}

}
