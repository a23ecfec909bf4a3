package com.briderix.akerswellness.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briderix.akerswellness.database.DatabaseHelper;
import com.briderix.akerswellness.database.IClinicianPasswordDAO;
import com.briderix.akerswellness.security.Password;

/**
 * Keeps at most one stored password cipher, because each put first clears the whole table.
 */
public class ClinicianPasswordDAO implements IClinicianPasswordDAO {
    // The helper to the sqlite database
    private DatabaseHelper mHelper;

    public ClinicianPasswordDAO(Context context) {
        mHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Fetches the clinician password hash from the ClinicianPassword table.
     * @param clinicianId The clinician id to search for in the password table
     * @return The password instance stored for the clinician, or null if none is present
     * @throws Exception
     */
    @Override
    public Password getClinicianPasswordHash(long clinicianId) throws Exception {
        Cursor passwordHashCursor = null;
        // The name of the field to select in the query
        String[] select = {"userPasswordCipher"};
        // Setting up the search query
        String whereClause = "userClinicianId = ?";
        // Setting up the search operand
        String[] whereArgs = {String.valueOf(clinicianId)};
        // Getting a reference to the readable DB instance
        SQLiteDatabase db = mHelper.getReadableDatabase();
        try {
            passwordHashCursor = db.query(
                    "clinicianPassword",                   // The table to query
                    select,                                // The array of columns to return (pass null to get all)
                    whereClause,                           // The columns for the WHERE clause
                    whereArgs,                             // The values for the WHERE clause
                    null,                                  // Don't group the rows
                    null,                                  // Don't filter by row groups
                    null,                                  // The sort order
                    null                                   // Limiting the number of rows to return
            );
            // Null when no cipher is stored for the clinician.
            return getPasswordHashFromCursor(passwordHashCursor);
        } finally {
            if (passwordHashCursor != null)
                passwordHashCursor.close();
        }
    }

    /**
     * Adds a clinician password hash to the ClinicianPassword table.
     * @param clinicianId The clinician id for which to associate the password
     * @return True if the password was correctly inserted in the table and has a valid id, false
     * otherwise.
     */
    @Override
    public boolean putClinicianPasswordHash(long clinicianId, Password password) throws Exception {
        // Obtaining read/write instance to the database
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Deleting all previous data from the password table
        clearPasswords(db);
        // Adding the new password to the database
        long id = db.insert("clinicianPassword", null, getValues(clinicianId, password));
        // Row ids start at 1, so any id above 0 is a successful insert and -1 is a failure.
        return id > 0;
    }

    /**
     * Removes all previously stored passwords from the ClinicianPassword table. Note that this
     * method is called by putClinicianPasswordHash(), so there is no need to call it separately
     * to clear the table before inserting a new password cipher in the table.
     */
    @Override
    public void clearPasswords() {
        // Errors are only printed, so a caller cannot tell whether the table was cleared.
        try {
            // Obtaining read/write instance to the database
            SQLiteDatabase db = mHelper.getWritableDatabase();
            //Clear the whole clinician password table, there should only be one clinician
            clearPasswords(db);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearPasswords(SQLiteDatabase db) throws Exception {
        db.execSQL("DELETE FROM clinicianPassword;");
    }

    /**
     * Creates a key-value hashmap object for the supplied clinicianId and password pair.
     * @param clinicianId The id of the clinician record to which the password is associated
     * @param password The password instance to insert in the ClinicianPassword table.
     * @return A ContentValues object with the keypair values of the supplied parameters
     */
    private ContentValues getValues(long clinicianId, Password password) {
        // The values to insert into the database
        ContentValues values = new ContentValues();
        // Creating the list of values to insert in the database
        values.put("userClinicianId", clinicianId);
        values.put("userPasswordCipher", password.getCipher());
        return values;
    }

    /**
     * Retrieves the password hash from a database cursor
     * @param passwordHashCursor The database cursor to fetch the password from
     * @return The password instance that was packed into the supplied cursor
     */
    private Password getPasswordHashFromCursor(Cursor passwordHashCursor) {
        // New password tracker object
        Password password = null;
        // Extracting the row information from the cursor
        while (passwordHashCursor.moveToNext()) {
            // Creating a new password object
            password = new Password();
            // Only the single selected column is in the cursor, so index 0 is the cipher; with
            // several rows the last one is returned.
            password.setCipher(passwordHashCursor.getString(0));
        }
        return password;
    }
}
