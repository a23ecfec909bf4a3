/*
 * Opens the app's SQLite file through one shared SQLiteOpenHelper and creates every
 * DatabaseContract table when the file is new. On a version change it drops and recreates every
 * table except the temporary data store. clearCachedData deletes locally stored Oxi and Keto
 * records through their DAOs.
 */
package com.briderix.akerswellness.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.briderix.akerswellness.model.dao.KetoRecordDAO;
import com.briderix.akerswellness.model.dao.OxiRecordDAO;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getName();
    private static final String DATABASE_NAME = "AkersWellness.sqlite";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes
     * clients, records, configuration and passwords.
     */
    private static final int DATABASE_VERSION = 3;
    private static DatabaseHelper mHelper;

    private DatabaseHelper(Context context) { // Using singleton
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Both deletes share one try block: if the Oxi delete throws, the Keto delete is skipped, and
     * the error is only logged, not passed to the caller.
     */
    public void clearCachedData(Context context) {
        OxiRecordDAO oxiRecordDAO = new OxiRecordDAO(context);
        KetoRecordDAO ketoRecordDAO = new KetoRecordDAO(context);

        try {
            Log.d(TAG, "Clearing stored database records");
            oxiRecordDAO.deleteAllLocalRecords();
            ketoRecordDAO.deleteAllLocalRecords();
        } catch (Exception e) {
            Log.e(TAG, "Error when deleting local records: " + e.getMessage());
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot each build a helper; after the first
     * call, the context argument is ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (mHelper == null) {
            mHelper = new DatabaseHelper(context);
        }
        return mHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creating all table schemas
        db.execSQL(DatabaseContract.ClientContract.SQL_CREATE_TABLE);
        db.execSQL(DatabaseContract.OxiRecordContract.SQL_CREATE_TABLE);
        db.execSQL(DatabaseContract.KetoRecordContract.SQL_CREATE_TABLE);
        db.execSQL(DatabaseContract.TempRecordStoreContract.SQL_CREATE_TABLE);
        db.execSQL(DatabaseContract.ConfigurationContract.SQL_CREATE_TABLE);
        db.execSQL(DatabaseContract.ClinicianPasswordContract.SQL_CREATE_TABLE);
    }

    /**
     * oldVersion and newVersion are ignored, so every upgrade takes the same drop-and-recreate
     * path, and the temp store's IF NOT EXISTS leaves that kept table alone.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop the tables and recreate them; the temp data store is kept
        db.execSQL(DatabaseContract.ClientContract.SQL_DROP_TABLE);

        db.execSQL(DatabaseContract.OxiRecordContract.SQL_DROP_TABLE);
        db.execSQL(DatabaseContract.KetoRecordContract.SQL_DROP_TABLE);

        db.execSQL(DatabaseContract.ConfigurationContract.SQL_DROP_TABLE);
        db.execSQL(DatabaseContract.ClinicianPasswordContract.SQL_DROP_TABLE);
        onCreate(db);

    }

}
