package com.briderix.akerswellness.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.briderix.akerswellness.database.DatabaseContract;
import com.briderix.akerswellness.database.DatabaseHelper;
import com.briderix.akerswellness.database.IClientDAO;
import com.briderix.akerswellness.database.IKetoRecordDAO;
import com.briderix.akerswellness.model.Client;
import com.briderix.akerswellness.model.KetoRecord;
import com.briderix.akerswellness.model.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the data access methods for the Keto Records table within the application sqlite database.
 */
public class KetoRecordDAO implements IKetoRecordDAO {
    private static final String TAG = KetoRecordDAO.class.getName();

    // The helper to the sqlite database
    private DatabaseHelper mHelper;

    /**
     * Constructor for the database access object. It takes in the application context.
     *
     * @param context Application context for loading data
     */
    public KetoRecordDAO(Context context) {
        mHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Given a keto testing record, the method will add the record to the database if the testing
     * record does not exist in the local database, otherwise the local keto testing record gets
     * updated.
     *
     * @param record A keto testing record that will be added to the local database.
     * @return boolean value indicating the success of the operation
     */
    @Override
    public boolean updateLocalRecord(Record record) throws Exception {
        int rowsAffected = 0;

        // Writing data operations
        SQLiteDatabase db = mHelper.getWritableDatabase();

        // If the row key is undefined/non-existent we define it as a new keto testing record
        if (record.getRowKey().compareTo("-1") == 0) {
            long newId = insertKetoRecord(db, record);
            if (newId > -1) rowsAffected++;
        } else {
            // Check if the keto testing record already exists in the database
            KetoRecord localRecord = getRecordByRowKey(db, record.getRowKey());
            // If the record does not exist, create it, else update the existing record
            if (localRecord != null) {
                String whereClause = "_id = ?";
                String[] whereArgs = {String.valueOf(localRecord.getRecordId())};
                // Gives the caller's record the existing local id, matching what an insert would
                // have set.
                record.setRecordId(localRecord.getRecordId());
                rowsAffected = db.update("KetoRecord", getValues(record),
                        whereClause, whereArgs);
            } else {
                long newId = insertKetoRecord(db, record);
                if (newId > -1) rowsAffected++;
            }
        }
        return rowsAffected > 0;
    }

    /**
     * Inserts a keto testing record into the local database.
     *
     * @param db     The application's writable database instance
     * @param record The Record object to insert in the database
     * @return The id of the row of the newly inserted keto testing record object
     */
    private long insertKetoRecord(SQLiteDatabase db, Record record) {
        // Inserting the record's values
        long newId = db.insert("KetoRecord", null, getValues(record));
        // The id is set even when insert returns -1, so a failed insert is visible on the record.
        record.setRecordId(newId);
        Log.d(TAG, "New local id: " + newId);
        return newId;
    }

    /**
     * Gets a keto testing record from the local database by supplying the rowKey of the keto testing
     * record.
     *
     * @param db      The application's database instance
     * @param rowKey  Unique identification key of the given keto testing record
     * @return A keto testing record for the supplied row key, or null if none is found.
     */
    private KetoRecord getRecordByRowKey(SQLiteDatabase db, String rowKey) {
        KetoRecord ketoRecord = null;
        Cursor ketoCursor = null;
        try {
            // Construct the query to select the keto testing record using its associated row key
            ketoCursor = db.query(
                    "KetoRecord",
                    DatabaseContract.KetoRecordContract.ALL_COLUMNS,
                    "rowKey = ?",
                    new String[]{rowKey},
                    "",
                    "",
                    "");
            // getKetoRecordFromCursor already returns null for an empty cursor; this check just
            // skips that call.
            if (ketoCursor != null && ketoCursor.getCount() > 0) {
                ketoRecord = getKetoRecordFromCursor(ketoCursor);
            }
        } finally {
            if (ketoCursor != null) {
                ketoCursor.close();
            }
        }
        return ketoRecord;
    }

    /**
     * Determines whether the given client id is associated to any keto testing records in the database.
     *
     * @param clientId A client's db id
     * @return A boolean value that determines whether the client has any keto testing records in the
     * local database.
     */
    @Override
    public boolean hasClientKetoRecords(long clientId) {
        // Entries count that match the search criteria
        long count = 0;
        // Open the database for reading
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // Setting up the search query
        String whereClause = "clientId=?";
        // Setting up the search operand
        String[] whereArgs = {String.valueOf(clientId)};
        // Querying the database to check for any records that match the criteria
        count = DatabaseUtils.queryNumEntries(db, "KetoRecord", whereClause, whereArgs);
        // queryNumEntries runs a COUNT, so no rows are loaded.
        return count > 0;
    }

    /**
     * Returns all the keto testing records for a particular client. The records are sorted by
     * timestamp in ascending order and returned as a list.
     *
     * @param clientId A client's db id
     * @return An ordered (in ascending order) list of keto testing records ordered by timestamp.
     */
    @Override
    public List<KetoRecord> getClientKetoRecords(long clientId) throws Exception {
        Cursor ketoCursor = null;
        // Setting up the search query
        String whereClause = "clientId = ?";
        // Setting up the search operand
        String[] whereArgs = {String.valueOf(clientId)};

        // Reading data operations
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // The cursor is opened before the try, so an exception thrown by the query itself needs no
        // close.
        ketoCursor = db.query(
                "KetoRecord",
                DatabaseContract.KetoRecordContract.ALL_COLUMNS,
                whereClause,
                whereArgs,
                null,
                null,
                "timestamp ASC",
                null
        );
        try {
            return getKetoRecordListFromCursor(ketoCursor);
        } finally {
            if (ketoCursor != null)
                ketoCursor.close();
        }
    }

    /**
     * Deletes all the local keto testing records.
     *
     * @throws Exception
     */
    @Override
    public void deleteAllLocalRecords() throws Exception {
        // Writing data operations
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Deletes every client's records, not just those of one client.
        db.execSQL("DELETE FROM KetoRecord;");
    }

    /**
     * Returns the most recent keto testing record of the client by timestamp.
     *
     * @param clientId The account's client id in the device
     * @return The most recent keto testing record, or null if the client has none
     * @throws Exception
     */
    @Override
    public KetoRecord getLastKetoRecord(long clientId) throws Exception {
        Cursor ketoCursor = null;
        // Setting up the search query
        String whereClause = "clientId = ?";
        // Setting up the search operand
        String[] whereArgs = {String.valueOf(clientId)};

        // Reading data operations
        SQLiteDatabase db = mHelper.getReadableDatabase();
        ketoCursor = db.query(
                "KetoRecord",
                DatabaseContract.KetoRecordContract.ALL_COLUMNS,
                whereClause,
                whereArgs,
                null,
                null,
                "timestamp DESC",
                "1"
        );
        try {
            List<KetoRecord> ketoRecords = getKetoRecordListFromCursor(ketoCursor);
            // The list is never null, so an empty result simply gives null.
            return ketoRecords != null && ketoRecords.size() > 0 ? ketoRecords.get(0) : null;
        } finally {
            if (ketoCursor != null)
                ketoCursor.close();
        }
    }

    @Override
    public boolean updateRecordRowKeyByLocalId(long localId, String rowKey) throws Exception {
        int rowsAffected = 0;
        String whereClause = "_id = ?";
        String[] whereArgs = {String.valueOf(localId)};

        // Writing data operations
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // Creating a map of values to update for the table
        ContentValues values = new ContentValues();
        values.put("rowKey", rowKey);
        // Updating the row key of the record
        rowsAffected = db.update(
                "KetoRecord",
                values,
                whereClause,
                whereArgs);
        // False when no row has that local id.
        return rowsAffected > 0;
    }

    /**
     * Updates a clinician's associated client's information with the latest rowKey identifier of the
     * last synced keto testing record from the local to the server database.
     *
     * @param clientDAO           The client database controller for updating the client information
     * @param clientServerId      The server id of the client that needs to be updated
     * @param latestRowKeySynced  The last synced row of data to the server
     * @return True if the client record was updated, false otherwise
     * @throws Exception
     * */
    @Override
    public boolean updateClientLatestRowKeySyncedById(IClientDAO clientDAO, long clientServerId,
                                                      String latestRowKeySynced) throws Exception {
        int rowsAffected = 0;
        // Find the local client record
        Client localClient = clientDAO.getClientByServerId(clientServerId);
        // Open the database for writing operations
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Check if the associated client was found in the database
        if (localClient != null) {
            String whereClause = "_id = ?";
            String[] whereArgs = {String.valueOf(localClient.getLocalId())};
            // Creating a map of values to update for the table
            ContentValues values = new ContentValues();
            // Only the keto marker changes; the client's lastOxiRowSynced stays as it was.
            values.put("lastKetoRowSynced", latestRowKeySynced);
            // Updating the different fields with the information of the latest information synced
            rowsAffected = db.update(
                    "client",
                    values,
                    whereClause,
                    whereArgs);
        }
        return rowsAffected > 0;
    }

    /**
     * An insert and update operation for the keto record data transaction.
     *
     * @param ketoRecord Record object to write to the database.
     * @return Created DB values for the supplied Record object.
     */
    private ContentValues getValues(Record ketoRecord) {
        // The values to insert into the database
        ContentValues values = new ContentValues();
        // Creating the list of values to insert in the database
        values.put("rowKey", ketoRecord.getRowKey());
        values.put("clientId", ketoRecord.getClientId());
        values.put("data", ketoRecord.getData());
        values.put("calculatedValue", ketoRecord.getCalculatedValue());
        values.put("timestamp", ketoRecord.getTimestamp());
        values.put("platform", ketoRecord.getPlatform());
        values.put("appVersion", ketoRecord.getAppVersion());
        // The hardware version is stored in the firmwareVersion column and read back from index 8.
        values.put("firmwareVersion", ketoRecord.getHardwareVersion());
        values.put("algorithmVersion", ketoRecord.getAlgorithmVersion());
        return values;
    }

    /**
     * Retrieves the data from a database cursor for a KetoRecord object.
     *
     * @param ketoCursor Database cursor to fetch data from.
     * @return The KetoRecord of the last row in the resulting cursor, or null if it is empty.
     */
    private KetoRecord getKetoRecordFromCursor(Cursor ketoCursor) {
        // Container for the extracted data in the cursor
        KetoRecord ketoRecord = null;
        // Extracting the row information from the cursor
        while (ketoCursor.moveToNext()) {
            // Creating a new object for every row in the cursor
            ketoRecord = new KetoRecord();
            // Indexes follow the order of KetoRecordContract.ALL_COLUMNS; a change there must be
            // reflected here and in the list reader below.
            ketoRecord.setRecordId(ketoCursor.getLong(0));
            ketoRecord.setRowKey(ketoCursor.getString(1));
            ketoRecord.setClientId(ketoCursor.getLong(2));
            ketoRecord.setData(ketoCursor.getString(3));
            ketoRecord.setCalculatedValue(ketoCursor.getDouble(4));
            ketoRecord.setTimestamp(ketoCursor.getLong(5));
            ketoRecord.setPlatform(ketoCursor.getString(6));
            ketoRecord.setAppVersion(ketoCursor.getString(7));
            ketoRecord.setHardwareVersion(ketoCursor.getString(8));
            ketoRecord.setAlgorithmVersion(ketoCursor.getInt(9));
        }
        // With several rows, the last one read is returned; null when the cursor is empty.
        return ketoRecord;
    }

    /**
     * Extracts data from a given cursor from the database for all keto device records.
     *
     * @param ketoCursor A query of keto records in the form of a KetoCursor.
     * @return A list of the different keto testing records.
     */
    private List<KetoRecord> getKetoRecordListFromCursor(Cursor ketoCursor) {
        // A list container for the keto testing records.
        List<KetoRecord> ketoRecords = new ArrayList<>();
        // Iterator for the different records in the cursor.
        while (ketoCursor.moveToNext()) {
            // Creating a new record object for the current iteration.
            KetoRecord ketoRecord = new KetoRecord();
            ketoRecord.setRecordId(ketoCursor.getLong(0));
            ketoRecord.setRowKey(ketoCursor.getString(1));
            ketoRecord.setClientId(ketoCursor.getLong(2));
            ketoRecord.setData(ketoCursor.getString(3));
            ketoRecord.setCalculatedValue(ketoCursor.getDouble(4));
            ketoRecord.setTimestamp(ketoCursor.getLong(5));
            ketoRecord.setPlatform(ketoCursor.getString(6));
            ketoRecord.setAppVersion(ketoCursor.getString(7));
            ketoRecord.setHardwareVersion(ketoCursor.getString(8));
            ketoRecord.setAlgorithmVersion(ketoCursor.getInt(9));
            ketoRecords.add(ketoRecord);
        }
        return ketoRecords;
    }

    /**
     * Returns a local keto record using the server id.
     * @param serverId The row key assigned to the record by the server
     * @return The matching keto record, or null if none is found
     */
    @Override
    public Record getRecordFromServerId(String serverId) {
        // Container for the fetched readings
        Cursor ketoCursor = null;
        // Setting up the search query
        String whereClause = "rowKey = ?";
        // Setting up the search operand
        String[] whereArgs = {String.valueOf(serverId)};

        // Reading data operations
        SQLiteDatabase db = mHelper.getReadableDatabase();
        ketoCursor = db.query(
                "KetoRecord",
                DatabaseContract.KetoRecordContract.ALL_COLUMNS,
                whereClause,
                whereArgs,
                null,
                null,
                "timestamp ASC",
                null
        );
        try {
            return getKetoRecordFromCursor(ketoCursor);
        } finally {
            if (ketoCursor != null)
                ketoCursor.close();
        }
    }
}
