/*
 * Stores and reads the Keto and Oxi calibration settings as rows of the SQLite configuration
 * table, with one identifier string for each kind. The public methods for each kind only pick the
 * identifier and pass it to three private helpers. loadConfiguration maps a row's columns onto a
 * new BreathSyncConfiguration, saveConfiguration writes one, and getConfigurationVersion reads
 * just algorithmVersion. saveConfiguration calls getConfigurationVersion first, so the first save
 * for an identifier inserts a row and later saves update it. All database access goes through the
 * DatabaseHelper obtained in the constructor.
 */
package com.briderix.akerswellness.util.breathsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briderix.akerswellness.database.DatabaseContract;
import com.briderix.akerswellness.database.DatabaseHelper;
import com.briderix.akerswellness.database.IConfigurationDAO;

public class ConfigurationDAO implements IConfigurationDAO {
    private static final String KETO = "KETO";
    private static final String OXI = "OXI";
    /**
     * Value that getConfigurationVersion returns when no row matches; saveConfiguration reads it
     * as the signal to insert a new row.
     */
    private static final int NO_VERSION = -1;

    private DatabaseHelper mHelper;


    public ConfigurationDAO(Context context) {
        mHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Builds a new DAO on each call rather than caching one; instances share state only through
     * the helper returned by DatabaseHelper.getInstance.
     */
    public static IConfigurationDAO getInstance(Context context) {
        return new ConfigurationDAO(context);
    }


    @Override
    public BreathSyncConfiguration loadKetoConfiguration() {
        return loadConfiguration(KETO);
    }

    @Override
    public BreathSyncConfiguration loadOxiConfiguration() {
        return loadConfiguration(OXI);
    }

    /**
     * Returns null when no row has this identifier, and KetoConfiguration and OxiConfiguration
     * then fall back to their built-in defaults. If several rows match, the loop replaces
     * configuration each time, so the last row returned wins.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private BreathSyncConfiguration loadConfiguration(String identifier) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();

        final String where = "identifier = ?";
        final String[] whereParams = new String[] {identifier};

        Cursor cursor = null;
        BreathSyncConfiguration configuration= null;

        try {
            cursor = db.query(
                    "configuration",
                    DatabaseContract.ConfigurationContract.ALL_COLUMNS,
                    where, whereParams,
                    null,
                    null,
                    null,
                    null
            );

            while (cursor.moveToNext()) {
                configuration = new BreathSyncConfiguration();

                // Columns are read by position, so indexes 2 through 16 must follow the order of
                // ConfigurationContract.ALL_COLUMNS; indexes 0 and 1 are not read.
                float redSlope = cursor.getFloat(2);
                float redIntercept = cursor.getFloat(3);
                float redWeight = cursor.getFloat(4);
                float greenSlope = cursor.getFloat(5);
                float greenIntercept = cursor.getFloat(6);
                float greenWeight = cursor.getFloat(7);
                float blueSlope = cursor.getFloat(8);
                float blueIntercept = cursor.getFloat(9);
                float blueWeight = cursor.getFloat(10);

                configuration.setInterceptsAndSlopes(redSlope, redIntercept, greenSlope, greenIntercept, blueSlope, blueIntercept);
                configuration.setWeights(redWeight, greenWeight, blueWeight);

                float minScore = cursor.getFloat(11);
                float maxScore = cursor.getFloat(12);
                configuration.setMinMaxValues(minScore, maxScore);

                int testCount = cursor.getInt(13);
                configuration.setTestCount(testCount);

                // normalize is stored as an integer, written as 1 or 0 by saveConfiguration; any
                // value other than 1 reads as false.
                boolean normalize = cursor.getInt(14) == 1;
                configuration.setNormalize(normalize);

                int decimalPlaces = cursor.getInt(15);
                configuration.setDecimalPlaces(decimalPlaces);

                int algorithmVersion = cursor.getInt(16);
                configuration.setAlgorithmVersion(algorithmVersion);
            }
        } finally {
            // Closes the cursor even when a getter throws; cursor is still null here only if the
            // query itself threw.
            if (cursor != null) {
                cursor.close();
            }
        }

        return configuration;
    }

    @Override
    public boolean saveKetoConfiguration(BreathSyncConfiguration configuration) {
        return saveConfiguration(KETO, configuration);
    }

    @Override
    public boolean saveOxiConfiguration(BreathSyncConfiguration configuration) {
        return saveConfiguration(OXI, configuration);
    }

    private boolean saveConfiguration(String identifier, BreathSyncConfiguration configuration) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();

        // Keys are the table's column names. Decimal places go to the column named decimal, and
        // normalize is stored as 1 or 0 to match the check in loadConfiguration.
        final ContentValues values = new ContentValues();
        values.put("identifier", identifier);
        values.put("redSlope", configuration.getRedSlope());
        values.put("redIntercept", configuration.getRedIntercept());
        values.put("redWeight", configuration.getRedWeight());
        values.put("greenSlope", configuration.getGreenSlope());
        values.put("greenIntercept", configuration.getGreenIntercept());
        values.put("greenWeight", configuration.getGreenWeight());
        values.put("blueSlope", configuration.getBlueSlope());
        values.put("blueIntercept", configuration.getBlueIntercept());
        values.put("blueWeight", configuration.getBlueWeight());
        values.put("maxScore", configuration.getMaxScore());
        values.put("minScore", configuration.getMinScore());
        values.put("testCount", configuration.getTestCount());
        values.put("normalize", configuration.isNormalize() ? 1 : 0);
        values.put("decimal", configuration.getDecimalPlaces());
        values.put("algorithmVersion", configuration.getAlgorithmVersion());

        int rowsAffected = 0;
        // Insert or update by lookup: NO_VERSION means no row with this identifier exists, so one
        // is inserted; otherwise every row with the identifier is overwritten.
        if (getConfigurationVersion(identifier) == NO_VERSION) {
            long id = db.insert("configuration", null, values);
            // insert returns the new row ID, or -1 on failure, so a positive ID is counted as one
            // affected row.
            if (id > 0) {
                rowsAffected = 1;
            }
        } else {
            final String where = "identifier = ?";
            final String[] whereParams = new String[] {identifier};

            rowsAffected = db.update("configuration", values, where, whereParams);
        }

        return rowsAffected > 0;
    }

    @Override
    public int getKetoConfigurationVersion() {
        return getConfigurationVersion(KETO);
    }

    @Override
    public int getOxiConfigurationVersion() {
        return getConfigurationVersion(OXI);
    }

    /**
     * Reads only the algorithmVersion column for the identifier. Returns NO_VERSION (-1) when no
     * row matches, and the last row's value when several do.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private int getConfigurationVersion(String identifier) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();

        final String where = "identifier = ?";
        final String[] whereParams = new String[] {identifier};

        Cursor cursor = null;
        int version = NO_VERSION;

        try {
            cursor = db.query(
                    "configuration",
                    new String[] {"algorithmVersion"},
                    where, whereParams,
                    null,
                    null,
                    null,
                    null
            );

            while (cursor.moveToNext()) {
                version = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return version;
    }
}
