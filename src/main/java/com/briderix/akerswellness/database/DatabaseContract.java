/*
 * Holds, as string constants with no methods, the names and SQL statements for the app's SQLite
 * tables: clients, Oxi and Keto records with the same column names, a temporary data store,
 * configuration values and clinician passwords. DatabaseHelper runs the CREATE and DROP strings.
 * Each ALL_COLUMNS array lists a table's columns in a fixed order, so a cursor queried with one
 * has its column indices in that order. UserContract and RecordContract only hold column names,
 * which the tables built from them share.
 */
package com.briderix.akerswellness.database;

import android.provider.BaseColumns;

// Databank blueprint
public final class DatabaseContract {

    // Empty constructor to prevent accidental instantiation
    private DatabaseContract() {
    }

    /**
     * Has no table of its own; the client table uses every name here except USER_ACCOUNT_TYPE.
     * Implementing BaseColumns brings in _ID ("_id"), the local key column of each table.
     */
    public abstract static class UserContract implements BaseColumns {
        /**
         * Kept apart from the local _ID, which SQLite assigns; IClientDAO looks clients up by this
         * value as a long.
         */
        public static final String SERVER_ID = "serverId";

        public static final String USER_NAME = "userName";

        public static final String USER_FIRSTNAME = "firstName";
        public static final String USER_LASTNAME = "lastName";
        public static final String USER_PHOTOURL = "photoUrl";
        public static final String USER_DOB = "dob";
        public static final String USER_ACCOUNT_TYPE = "accountType";
    }

    public abstract static class ClientContract implements BaseColumns {
        public static final String TABLE_NAME = "client";

        /**
         * Built from DROP_TABLE, so it includes IF EXISTS and does nothing when the table is
         * missing.
         */
        public static final String SQL_DROP_TABLE = DROP_TABLE + TABLE_NAME + ";";

        /**
         * INTEGER PRIMARY KEY without AUTOINCREMENT lets SQLite reuse the id of a deleted highest
         * row, unlike the record tables. The ClientContract constants used here are declared below
         * but are compile-time constants, so their values are folded in.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + "(" +
                        BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                        UserContract.SERVER_ID + " INTEGER, " +
                        ClientContract.USER_CLINICIAN_ID + " INTEGER, " +
                        UserContract.USER_NAME + " TEXT, " +
                        UserContract.USER_FIRSTNAME + " TEXT, " +
                        UserContract.USER_LASTNAME + " TEXT, " +
                        UserContract.USER_PHOTOURL + " TEXT, " +
                        UserContract.USER_DOB + " TEXT, " +
                        ClientContract.USER_LAST_OXI_ROW_SYNCED + " TEXT, " +
                        ClientContract.USER_LAST_KETO_ROW_SYNCED + " TEXT" +
                        ");";

        // Name for the user's account ID in db table
        public static final String USER_CLINICIAN_ID = "userClinicianId";
        /**
         * These columns live on the client row and are TEXT, the same type as the record tables'
         * ROW_KEY, giving each client one stored value per record table.
         */
        public static final String USER_LAST_OXI_ROW_SYNCED = "lastOxiRowSynced";
        public static final String USER_LAST_KETO_ROW_SYNCED = "lastKetoRowSynced";

        // All columns used in the client table
        public static final String[] ALL_COLUMNS = {
                BaseColumns._ID,
                UserContract.SERVER_ID,
                USER_CLINICIAN_ID,
                UserContract.USER_NAME,
                UserContract.USER_FIRSTNAME,
                UserContract.USER_LASTNAME,
                UserContract.USER_PHOTOURL,
                UserContract.USER_DOB,
                USER_LAST_OXI_ROW_SYNCED,
                USER_LAST_KETO_ROW_SYNCED};


    }

    // Column names shared by the record tables
    public abstract static class RecordContract implements BaseColumns {
        /**
         * Separate from the local _ID: IRecordDAO can set a row key later for a record found by
         * its local id, so a row may exist before it has one.
         */
        public static final String ROW_KEY = "rowKey";
        public static final String CLIENT_ID = "clientId";
        public static final String DATA = "data";
        public static final String CALCULATED_VALUE = "calculatedValue";
        public static final String TIMESTAMP = "timestamp";
        public static final String APP_PLATFORM = "platform";
        public static final String APP_VERSION = "appVersion";
        public static final String FIRMWARE_VERSION = "firmwareVersion";
        /**
         * Same string as ConfigurationContract.ALGORITHM_VERSION, so both tables name this column
         * alike.
         */
        public static final String ALGORITHM_VERSION = "algorithmVersion";
    }

    // Values for blood ox records that the user has recorded
    public abstract static class OxiRecordContract implements BaseColumns {
        public static final String TABLE_NAME = "OxiRecord";

        public static final String SQL_DROP_TABLE = "DROP TABLE " + TABLE_NAME + ";";

        /**
         * DELETE FROM keeps the table and does not reset the AUTOINCREMENT counter: after rows 1
         * to 5 are deleted, the next insert still gets id 6.
         */
        public static final String SQL_DELETE_ALL = "DELETE FROM " + TABLE_NAME + ";";

        /**
         * CALCULATED_VALUE is INTEGER here but REAL in KetoRecord, the only type that differs
         * between the two record tables.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        RecordContract.ROW_KEY + " TEXT, " +
                        RecordContract.CLIENT_ID + " INTEGER, " +
                        RecordContract.DATA + " TEXT, " +
                        RecordContract.CALCULATED_VALUE + " INTEGER, " +
                        RecordContract.TIMESTAMP + " INTEGER, " +
                        RecordContract.APP_PLATFORM + " TEXT, " +
                        RecordContract.APP_VERSION + " TEXT, " +
                        RecordContract.ALGORITHM_VERSION + " INTEGER, " +
                        RecordContract.FIRMWARE_VERSION + " TEXT" +
                        ");";

        /**
         * Same ten columns as the CREATE, but FIRMWARE_VERSION comes before ALGORITHM_VERSION, so
         * with this projection index 8 is the firmware version and 9 the algorithm version.
         */
        public static final String[] ALL_COLUMNS = {
                BaseColumns._ID,
                RecordContract.ROW_KEY,
                RecordContract.CLIENT_ID,
                RecordContract.DATA,
                RecordContract.CALCULATED_VALUE,
                RecordContract.TIMESTAMP,
                RecordContract.APP_PLATFORM,
                RecordContract.APP_VERSION,
                RecordContract.FIRMWARE_VERSION,
                RecordContract.ALGORITHM_VERSION
        };
    }

    /**
     * Mirrors OxiRecordContract column for column, so code built on one table's names and order
     * fits the other.
     */
    public abstract static class KetoRecordContract implements BaseColumns {
        public static final String TABLE_NAME = "KetoRecord";

        public static final String SQL_DROP_TABLE = DROP_TABLE + TABLE_NAME + ";";

        public static final String SQL_DELETE_ALL = "DELETE FROM " + TABLE_NAME + ";";

        /**
         * CALCULATED_VALUE is REAL, so fractional results are stored as floating point; the other
         * columns match OxiRecord.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        RecordContract.ROW_KEY + " TEXT, " +
                        RecordContract.CLIENT_ID + " INTEGER, " +
                        RecordContract.DATA + " TEXT, " +
                        RecordContract.CALCULATED_VALUE + " REAL, " +
                        RecordContract.TIMESTAMP + " INTEGER, " +
                        RecordContract.APP_PLATFORM + " TEXT, " +
                        RecordContract.APP_VERSION + " TEXT, " +
                        RecordContract.ALGORITHM_VERSION + " INTEGER, " +
                        RecordContract.FIRMWARE_VERSION + " TEXT" +
                        ");";

        /**
         * Same order as the Oxi projection: index 8 is the firmware version, 9 the algorithm
         * version.
         */
        public static final String[] ALL_COLUMNS = {
                BaseColumns._ID,
                RecordContract.ROW_KEY,
                RecordContract.CLIENT_ID,
                RecordContract.DATA,
                RecordContract.CALCULATED_VALUE,
                RecordContract.TIMESTAMP,
                RecordContract.APP_PLATFORM,
                RecordContract.APP_VERSION,
                RecordContract.FIRMWARE_VERSION,
                RecordContract.ALGORITHM_VERSION
        };
    }

    /**
     * Has no drop statement, and onUpgrade drops no table here, so its rows survive a schema
     * upgrade.
     */
    public abstract static class TempRecordStoreContract implements BaseColumns {
        // This table will be used to store any temporary data that needs to be persisted to the server
        public static final String TABLE_NAME = "TempDataStore";
        public static final String LOCAL_ID = "localId";
        public static final String ENTRY_JSON = "entryJson";
        public static final String TIMESTAMP_CREATED = "timestampCreated";
        /**
         * Stored as INTEGER, so the API method is kept as a number.
         */
        public static final String API_METHOD = "apiMethod";
        public static final String STRING_PARAMS = "stringParams";

        /**
         * API_METHOD comes before TIMESTAMP_CREATED, the reverse of the CREATE, so with this
         * projection index 3 is the API method and 4 the creation time.
         */
        public static final String[] ALL_COLUMNS = {
                BaseColumns._ID,
                LOCAL_ID,
                ENTRY_JSON,
                API_METHOD,
                TIMESTAMP_CREATED,
                STRING_PARAMS
        };

        public static final String SQL_DELETE_ALL = "DELETE FROM " + TABLE_NAME + ";";

        /**
         * IF NOT EXISTS lets onCreate run again from onUpgrade without failing on the kept table.
         * _ID is plain INTEGER, not a primary key, so SQLite neither fills it in nor enforces
         * uniqueness.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        BaseColumns._ID + " INTEGER, " +
                        LOCAL_ID + " INTEGER, " +
                        ENTRY_JSON + " TEXT, " +
                        API_METHOD + " INTEGER, " +
                        TIMESTAMP_CREATED + " INTEGER, " +
                        STRING_PARAMS + " TEXT" +
                        ");";
    }

    public abstract static class ConfigurationContract implements BaseColumns {
        public static final String TABLE_NAME = "configuration";

        public static final String IDENTIFIER = "identifier";

        public static final String RED_SLOPE = "redSlope";
        public static final String RED_INTERCEPT = "redIntercept";
        public static final String RED_WEIGHT = "redWeight";

        public static final String GREEN_SLOPE = "greenSlope";
        public static final String GREEN_INTERCEPT = "greenIntercept";
        public static final String GREEN_WEIGHT = "greenWeight";

        public static final String BLUE_SLOPE = "blueSlope";
        public static final String BLUE_INTERCEPT = "blueIntercept";
        public static final String BLUE_WEIGHT = "blueWeight";

        public static final String MIN_SCORE = "minScore";
        public static final String MAX_SCORE = "maxScore";
        public static final String TEST_COUNT = "testCount";
        public static final String NORMALIZE = "normalize";
        public static final String DECIMAL = "decimal";
        public static final String ALGORITHM_VERSION = "algorithmVersion";

        public static final String SQL_DROP_TABLE = DROP_TABLE + TABLE_NAME + ";";

        /**
         * Every value column has INTEGER affinity: SQLite stores 2.0 as 2, but a real such as 0.75
         * stays REAL because it cannot convert without loss.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + "(" +
                        BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                        IDENTIFIER + " TEXT, " +
                        RED_SLOPE + " INTEGER, " +
                        RED_INTERCEPT + " INTEGER, " +
                        RED_WEIGHT + " INTEGER, " +
                        GREEN_SLOPE + " INTEGER, " +
                        GREEN_INTERCEPT + " INTEGER, " +
                        GREEN_WEIGHT + " INTEGER, " +
                        BLUE_SLOPE + " INTEGER, " +
                        BLUE_INTERCEPT + " INTEGER, " +
                        BLUE_WEIGHT + " INTEGER, " +
                        MIN_SCORE + " INTEGER, " +
                        MAX_SCORE + " INTEGER, " +
                        TEST_COUNT + " INTEGER, " +
                        NORMALIZE + " INTEGER, " +
                        DECIMAL + " INTEGER, " +
                        ALGORITHM_VERSION + " INTEGER" +
                        ");";

        /**
         * Follows the CREATE order exactly across 17 columns, so index 2 is the red slope and 16
         * the algorithm version.
         */
        public static final String[] ALL_COLUMNS = {
                BaseColumns._ID,
                IDENTIFIER,
                RED_SLOPE,
                RED_INTERCEPT,
                RED_WEIGHT,
                GREEN_SLOPE,
                GREEN_INTERCEPT,
                GREEN_WEIGHT,
                BLUE_SLOPE,
                BLUE_INTERCEPT,
                BLUE_WEIGHT,
                MIN_SCORE,
                MAX_SCORE,
                TEST_COUNT,
                NORMALIZE,
                DECIMAL,
                ALGORITHM_VERSION
        };
    }


    // Table to store the password for a clinician
    public abstract static class ClinicianPasswordContract implements BaseColumns {
        public static final String TABLE_NAME = "clinicianPassword";

        // Columns in storage
        public static final String USER_CLINICIAN_ID = "userClinicianId";
        /**
         * Nothing in this schema makes USER_CLINICIAN_ID unique, so one clinician id can appear in
         * more than one row.
         */
        public static final String USER_PASSWORD_CIPHER = "userPasswordCipher";

        public static final String[] ALL_COLUMNS = {
                BaseColumns._ID,
                USER_CLINICIAN_ID,
                USER_PASSWORD_CIPHER
        };

        // SQL commands
        public static final String SQL_DROP_TABLE = DROP_TABLE + TABLE_NAME + ";";
        public static final String SQL_DELETE_ALL = "DELETE FROM " + TABLE_NAME + ";";
        /**
         * INTEGER PRIMARY KEY aliases the rowid, so SQLite assigns _ID when an insert leaves it
         * out.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + "(" +
                        BaseColumns._ID + " INTEGER PRIMARY KEY, " +
                        USER_CLINICIAN_ID + " INTEGER, " +
                        USER_PASSWORD_CIPHER + " TEXT" +
                        ");";
    }

    /**
     * A compile-time constant, so the nested classes above fold it into their strings despite its
     * place here. IF EXISTS turns each drop into a no-op on a missing table.
     */
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS ";

}
