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
import com.briderix.akerswellness.database.IOxiRecordDAO;
import com.briderix.akerswellness.model.Client;
import com.briderix.akerswellness.model.OxiRecord;
import com.briderix.akerswellness.model.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the storage and retrieval of Oximeter Records into the SQLite Database
 */
public class OxiRecordDAO implements IOxiRecordDAO {

	private static final String TAG = OxiRecordDAO.class.getName();

	private DatabaseHelper mHelper;
	
	public OxiRecordDAO(Context context){
		mHelper = DatabaseHelper.getInstance(context);
	}
	
	@Override
	public boolean updateLocalRecord(Record record) throws Exception {
		int success = 0;
		
		SQLiteDatabase db = mHelper.getWritableDatabase();
		
		// A rowKey of "-1" marks a record never synced with the server. getRowKey() must not be
		// null here or compareTo throws.
		if(record.getRowKey().compareTo("-1") == 0){
			// The rowkey is -1 meaning this is not a 'server' synced record, but a new local one
			long result = insertOxiRecord(db, record);
			if(result > -1){
				success++;
			}
		}else{
			// The rowkey is populated - this is a server ID so this is a sync process
			// The local_id may or may not be populated
			OxiRecord currentRecord = getRecordByRowKey(db, record.getRowKey());
			if(currentRecord != null){
				// We have this record stored locally so do an update
				String whereClause = "_id = ?";
				String[] whereArgs = new String[]{ String.valueOf(currentRecord.getRecordId()) };
				
				// Copy the existing local _id onto the incoming record so the caller holds the
				// same local id the row keeps after the update.
				record.setRecordId(currentRecord.getRecordId());
				
				int results = db.update("OxiRecord", getValues(record), whereClause, whereArgs);
				success += results;
			}else{
				// We don't have this record stored locally so do an insert
				long result = insertOxiRecord(db, record);
				if(result > -1){
					success++;
				}
			}
		}
		
		// True when at least one row was inserted or updated; false when the insert failed or the
		// update matched no rows.
		return(success > 0 ? true : false);
		
	}
	
	private long insertOxiRecord(SQLiteDatabase db, Record record){
		// Insert the oxi Record into the database
		long result = db.insert("OxiRecord", null, getValues(record));
		// SQLite insert returns -1 on failure, so the record can end up with a local id of -1;
		// callers check result > -1 before trusting it.
		record.setRecordId(result);
		
		Log.d(TAG, "New local id: " + result);
		
		return (result);
	}
	
	private OxiRecord getRecordByRowKey(SQLiteDatabase db, String rowKey){
		OxiRecord record = null;
		Cursor results = null;
		try{
			// Look up the OxiRecord by its row key
			results = db.query("OxiRecord", 
											DatabaseContract.OxiRecordContract.ALL_COLUMNS,
											"rowKey = ?", 
											new String[]{ rowKey }, 
											"", "", "");
			// Several rows with the same rowKey are not rejected; getOxiRecordFromCursor then
			// returns the last one the cursor yields.
			if(results != null && results.getCount() > 0){
				record = getOxiRecordFromCursor(results);
			}
		}finally{
			if(results != null){
				// Close the cursor
				results.close();
			}
		}
		
		return (record);
	}
	

	@Override
	public boolean hasClientOxiRecords(long serverClientId) {
		SQLiteDatabase db = mHelper.getReadableDatabase();

		long numberOfRecords = 0;
		
		// Get the count(*) results for the given params
	    String whereClause = "clientId=?";
	    String[] whereArgs = new String[]{
	    				String.valueOf(serverClientId)
	    };
	    // Counts rows without loading them; clientId here is the server-side client id, not the
	    // local _id.
	    numberOfRecords = DatabaseUtils.queryNumEntries(db, 
	    		"OxiRecord", 
	    		whereClause, 
	    		whereArgs);
	   
	    return(numberOfRecords > 0 ? true : false);
	}
	
	/**
	 * Retrieves the oxi records we have stored locally for the given client
	 * ordered by their timestamp
	 * @param serverClientId
	 * @return
	 */
	@Override
	public List<OxiRecord> getClientOxiRecords(long serverClientId) throws Exception {
		
		String selection = "clientId = ?";
		
		String[] selectionArgs = new String[]{
				String.valueOf(serverClientId)
		};
		
		// Open the database in read mode only
		SQLiteDatabase db = mHelper.getReadableDatabase();
		
		// Setup the query
		Cursor oxiRecordCursor = db.query("OxiRecord", 
				DatabaseContract.OxiRecordContract.ALL_COLUMNS, selection, 
				selectionArgs, null, null, "timestamp ASC", null);
		
		List<OxiRecord> oxiRecordList = null;
		
		try{
			oxiRecordList = getOxiRecordListFromCursor(oxiRecordCursor);
		}finally{
			if(oxiRecordCursor != null){
				oxiRecordCursor.close();
			}
		}
		
		return(oxiRecordList);
	}
	
	
	@Override
	public void deleteAllLocalRecords() throws Exception {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Removes every oxi record for all clients; the table itself and its schema are kept.
		String clearDB = "DELETE FROM OxiRecord;";
		db.execSQL(clearDB);
	}
	
	@Override
	public OxiRecord getLastOxiRecord(long clientServerId) throws Exception {
		OxiRecord record = null;
		
		String selection = "clientId = ?";
		
		String[] selectionArgs = new String[]{
				String.valueOf(clientServerId)
		};
		
		// Open the database in read mode only
		SQLiteDatabase db = mHelper.getReadableDatabase();
		
		// Setup the query
		Cursor oxiRecordCursor = db.query("OxiRecord", 
				DatabaseContract.OxiRecordContract.ALL_COLUMNS, selection, 
				selectionArgs, null, null, "timestamp DESC", "1");
		
		List<OxiRecord> oxiRecordList = null;
		
		try{
			oxiRecordList = getOxiRecordListFromCursor(oxiRecordCursor);
			if(oxiRecordList != null && oxiRecordList.size() > 0){
				record = oxiRecordList.get(0);
			}
		}finally{
			if(oxiRecordCursor != null){
				oxiRecordCursor.close();
			}
		}

		return(record);
	}

	
	@Override
	public boolean updateRecordRowKeyByLocalId(long localId, String rowKey) throws Exception {
		boolean success = false;
		
		int results = 0;

		// {field to be updated} = {condition}
        String selection = "_id = ?";
        String[] selectionArgs = new String[] {
            String.valueOf(localId)
        };

		SQLiteDatabase db = mHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("rowKey", rowKey);

        results = db.update(
        		"OxiRecord",
                values,
                selection,
                selectionArgs);
		
		// False when no row has this local _id, so the caller can tell the rowKey was not stored.
		success = (results > 0 ? true : false);
		
		return (success);
	}
	
	@Override
	public boolean updateClientLatestRowKeySyncedById(IClientDAO clientDAO, long serverClientId, String rowKey) throws Exception {
		int success = 0;
		
		Client client = clientDAO.getClientByServerId(serverClientId);
		
		SQLiteDatabase db = mHelper.getWritableDatabase();
		
		if(client != null){
			// This client exists so update its last synced oxi row key
			String whereClause = "_id = ?";
			String[] whereArgs = new String[]{ String.valueOf(client.getLocalId()) };
			
			ContentValues values = new ContentValues();
			values.put("lastOxiRowSynced", rowKey);
			
			// Writes to the client table, not OxiRecord, to remember the last oxi rowKey synced
			// for this client.
			success = db.update("client", values, whereClause, whereArgs);
		}
		
		return(success > 0 ? true : false);
	}

	/**
	 * Generate a new instance of ContentValues into the format of a row in the
	 * database from an Oximeter Record
	 * 
	 * @param oxiRecord
	 * @return
	 */
	private ContentValues getValues(Record oxiRecord){
		ContentValues values = new ContentValues();
		
		/* Purposely leaving out the local RECORD_ID as it's autogenerated by SQLite */
		values.put("rowKey", oxiRecord.getRowKey());
		values.put("clientId", oxiRecord.getClientId());
		values.put("data", oxiRecord.getData());
		values.put("calculatedValue", oxiRecord.getCalculatedValue());
		values.put("timestamp", oxiRecord.getTimestamp());
		values.put("platform", oxiRecord.getPlatform());
		values.put("appVersion", oxiRecord.getAppVersion());
		// The record's hardware version is stored under the firmwareVersion column and read back
		// into setHardwareVersion.
		values.put("firmwareVersion", oxiRecord.getHardwareVersion());
		values.put("algorithmVersion", oxiRecord.getAlgorithmVersion());
		
		return(values);
	}

	/**
	 * Construct an instance of an Oximeter Record from a database cursor
	 * to be used when fetching a single record
	 * 
	 * @param cursor
	 * @return
	 */
	private OxiRecord getOxiRecordFromCursor(Cursor cursor){
		OxiRecord oxiRecord = null;
		
		// Loops over every row but keeps only the last one read; callers get null when the cursor
		// is empty.
		while(cursor.moveToNext()){
			int column = 0;
			oxiRecord = new OxiRecord();
			// Columns are read by position, so this order must match
			// DatabaseContract.OxiRecordContract.ALL_COLUMNS and the table layout; reordering
			// either silently misassigns fields.
			oxiRecord.setRecordId(cursor.getLong(column++));
			oxiRecord.setRowKey(cursor.getString(column++));
			oxiRecord.setClientId(cursor.getLong(column++));
			oxiRecord.setData(cursor.getString(column++));
			oxiRecord.setCalculatedValue(cursor.getLong(column++));
			oxiRecord.setTimestamp(cursor.getLong(column++));
			oxiRecord.setPlatform(cursor.getString(column++));
			oxiRecord.setAppVersion(cursor.getString(column++));
			oxiRecord.setHardwareVersion(cursor.getString(column++));
			oxiRecord.setAlgorithmVersion(cursor.getInt(column++));
		}
		
		return(oxiRecord);
	}
	
	/**
	 * Construct a List of Oximeter Records from a database cursor
	 * to be used when fetching records for a client
	 * 
	 * @param cursor
	 * @return
	 */
	private List<OxiRecord> getOxiRecordListFromCursor(Cursor cursor){
		List<OxiRecord> oxiRecordList = new ArrayList<OxiRecord>();
		
		while(cursor.moveToNext()){
			OxiRecord oxiRecord = new OxiRecord();
			int column = 0;
			oxiRecord.setRecordId(cursor.getLong(column++));
			oxiRecord.setRowKey(cursor.getString(column++));
			oxiRecord.setClientId(cursor.getLong(column++));
			oxiRecord.setData(cursor.getString(column++));
			oxiRecord.setCalculatedValue(cursor.getLong(column++));
			oxiRecord.setTimestamp(cursor.getLong(column++));
			oxiRecord.setPlatform(cursor.getString(column++));
			oxiRecord.setAppVersion(cursor.getString(column++));
			oxiRecord.setHardwareVersion(cursor.getString(column++));
			oxiRecord.setAlgorithmVersion(cursor.getInt(column++));
			
			oxiRecordList.add(oxiRecord);
		}
		
		return(oxiRecordList);
	}

	@Override
	public Record getRecordFromServerId(String serverId) {
		
		String selection = "rowKey = ?";

		String[] selectionArgs = new String[]{
				String.valueOf(serverId)
		};
		
		// Open the database in read mode only
		SQLiteDatabase db = mHelper.getReadableDatabase();
		
		// Setup the query
		Cursor oxiRecordCursor = db.query("OxiRecord", 
				DatabaseContract.OxiRecordContract.ALL_COLUMNS, selection, 
				selectionArgs, null, null, "timestamp ASC", null);
		
		Record oxiRecord = null;
		
		try{
			// Returns null when no local row has this rowKey.
			oxiRecord = getOxiRecordFromCursor(oxiRecordCursor);
		}finally{
			if(oxiRecordCursor != null){
				oxiRecordCursor.close();
			}
		}
		
		return(oxiRecord);
	}

}
