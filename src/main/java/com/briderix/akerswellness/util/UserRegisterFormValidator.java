package com.briderix.akerswellness.util;

import android.content.Context;
import android.util.Log;

import com.briderix.akerswellness.model.dao.ClinicianPasswordDAO;
import com.briderix.akerswellness.security.Password;
import com.briderix.akerswellness.security.PasswordUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The rules for the fields of the account forms: names, phone number, email, passwords and dates.
 */
public class UserRegisterFormValidator extends FormValidator {
    private static final String TAG = "UserRegisterFormValidator";

    /** Letters, spaces, apostrophes, dots and hyphens, 1 to 50 characters */
    private static final String NAME_PATTERN = "^[\\p{L}][\\p{L} .'-]{0,49}$";
    /** An optional leading +, then 7 to 20 digits, spaces, brackets or hyphens */
    private static final String PHONE_PATTERN = "^\\+?[0-9 ()-]{7,20}$";
    private static final String EMAIL_PATTERN = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$";
    /** At least 8 characters with a lower case letter, an upper case letter and a digit */
    private static final String PASSWORD_PATTERN = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).{8,}$";

    private boolean matches(String pattern, String text) {
        // Each call compiles its own pattern first, so one validator can check several fields in
        // turn.
        compilePattern(pattern);
        // Null text is false without reaching validate.
        return text != null && validate(text);
    }

    public boolean validateName(String text) {
        return matches(NAME_PATTERN, text);
    }

    public boolean validatePhoneNumber(String text) {
        return matches(PHONE_PATTERN, text);
    }

    public boolean validateEmail(String text) {
        return matches(EMAIL_PATTERN, text);
    }

    public boolean validatePassword(String text) {
        return matches(PASSWORD_PATTERN, text);
    }

    public boolean validateConfirmPassword(String password, String confirmPassword) {
        // An empty confirmation is false even when the password is empty too; confirmPassword must
        // not be null.
        return confirmPassword.length() > 0 && confirmPassword.equals(password);
    }

    /**
     * A date is valid when it reads in the given pattern and is not in the future.
     */
    public boolean validateDate(String text, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        // Not lenient, so a 31st of February is rejected instead of rolling into March.
        sdf.setLenient(false);
        try {
            // Today counts as valid; only a moment after now is rejected.
            return !sdf.parse(text).after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Checks the typed password against the hash stored for the clinician when they logged in.
     */
    public static boolean validateCurrentPassword(Context context, long userId, String password) {
        try {
            Password stored = new ClinicianPasswordDAO(context).getClinicianPasswordHash(userId);
            // No stored hash, or an error reading it, means the check fails.
            return stored != null && PasswordUtil.matches(password, stored);
        } catch (Exception e) {
            Log.e(TAG, "Error when reading the stored password", e);
            return false;
        }
    }
}
