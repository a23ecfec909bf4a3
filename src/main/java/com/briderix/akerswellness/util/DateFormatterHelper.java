package com.briderix.akerswellness.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Helper class to convert from date objects to string formats and back
 */

public abstract class DateFormatterHelper {

    /** The server's date of birth format */
    public static final String SERVER_DOB_FORMAT = "yyyy-MM-dd";
    /** The short pretty date of birth format */
    public static final String SHORT_PRETTY_DOB_FORMAT = "MMM dd, yyyy";
    /** The long pretty date of birth format */
    public static final String PRETTY_DOB_FORMAT = "MMMM dd, yyyy";

    /**
     * Converts a date in the format yyyy-MM-dd to a calendar object
     * @param dateOfBirth A Date as a string
     * @return Calendar object built from the date of birth
     */
    public static Calendar getDOB(String dateOfBirth) {
        Calendar c = Calendar.getInstance();
        // The calendar starts at the current moment, so if parsing fails the caller gets "now"
        // rather than an error or null.
        SimpleDateFormat sdf = new SimpleDateFormat(SERVER_DOB_FORMAT, Locale.getDefault());
        try {
            // A failed parse leaves the calendar unchanged; a null argument is not caught by this
            // handler.
            c.setTime(sdf.parse(dateOfBirth));
        } catch (ParseException e) {}
        return c;
    }

    /**
     * Converts a date object to a shorter pretty format MMM dd, yyyy
     * @param dateOfBirth Date object to be converted to a pretty date format
     * @return Pretty date format string
     */
    public static String getShortPrettyDOBFormatFromDate(Calendar dateOfBirth) {
        return getPrettyFormat(dateOfBirth, SHORT_PRETTY_DOB_FORMAT);
    }

    /**
     * Converts a date object to a pretty format MMMM dd, yyyy
     * @param dateOfBirth Date object to be converted to a pretty date format
     * @return Pretty date format string
     */
    public static String getPrettyDOBFormatFromDate(Calendar dateOfBirth) {
        return getPrettyFormat(dateOfBirth, PRETTY_DOB_FORMAT);
    }

    /**
     * Converts a date object to a string given a certain string format
     * @param dateOfBirth Date object to be converted
     * @param format String format in which to format the date object
     * @return Date object in string format
     */
    private static String getPrettyFormat(Calendar dateOfBirth, String format) {
        // Month names come from the device locale, so the same date can read differently on
        // differently configured devices.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(dateOfBirth.getTime());
    }

    /**
     * Converts a pretty date string to a Server friendly format: yyyy-MM-dd
     * @param prettyDOB String in MMMM dd, yyyy format
     * @return String in yyyy-MM-dd format, empty if it can't be parsed
     */
    public static String getDOBStringFromPrettyFormat(String prettyDOB) {
        Calendar c = Calendar.getInstance();
        // Parsing uses the device locale, so a pretty string produced under another locale may not
        // parse and yields an empty result.
        SimpleDateFormat prettySdf = new SimpleDateFormat(PRETTY_DOB_FORMAT, Locale.getDefault());

        String s = "";
        try {
            c.setTime(prettySdf.parse(prettyDOB));
            // The server's format takes western digits whatever the device locale.
            s = new SimpleDateFormat(DateFormatterHelper.SERVER_DOB_FORMAT, Locale.US).format(c.getTime());
        } catch (ParseException e) {}
        // Returns an empty string rather than null when the input does not parse.
        return s;
    }
}
