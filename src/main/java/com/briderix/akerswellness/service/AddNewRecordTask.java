package com.briderix.akerswellness.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.briderix.akerswellness.database.IRecordDAO;
import com.briderix.akerswellness.model.Record;
import com.briderix.akerswellness.model.TempDataEntry;
import com.briderix.akerswellness.model.dao.TempDataEntryDAO;

/**
 * Adds the given Records to the correct locations:
 *
 * 1. Adds new Record to the local database record table
 * 2. Adds new Record to the temp data storage so that it can be sent to the server
 *
 */
public class AddNewRecordTask extends AsyncTask<Record, Void, Void> {
    private static final String TAG = "AddNewRecordTask";

    private AddRecordTaskCallbacks mCallbacks;
    private IRecordDAO mRecordDao;
    private Context mContext;
    private int mApiMethod;
    private boolean mSuccess;

    public AddNewRecordTask(Context c, IRecordDAO dao, int apiMethod, AddRecordTaskCallbacks callbacks) {
        mContext = c;
        mCallbacks = callbacks;
        mRecordDao = dao;
        mApiMethod = apiMethod;
        // mSuccess starts true and can only turn false. One failed record marks the whole batch
        // failed.
        mSuccess = true;
    }

    @Override
    protected Void doInBackground(Record... newRecords) {
        // Each record is handled on its own. A failure or exception on one record does not stop
        // the rest.
        for (int i=0; i<newRecords.length; i++) {
            Record nr = newRecords[i];
            // Add the new record to the local table
            try {
                // The record id is read after this call. A successful write that leaves a negative
                // id skips the temp entry without counting as a failure.
                boolean result = mRecordDao.updateLocalRecord(nr);
                updateSuccess(result);
                if (result)
                    Log.d(TAG, "Added new record to local database");
                else
                    Log.d(TAG, "Did not add new record to local data");

                // Add the new record to the temp data so that we can push it to the server
                // But only if the new record was added above and there is a valid id
                if (result && nr.getRecordId() > -1) {
                    try {
                        TempDataEntry td = new TempDataEntry();
                        // PushTempDataTask uses the local id as the API reference key and to
                        // update this local row's row key.
                        td.setLocalId(nr.getRecordId());
                        td.setApiMethod(mApiMethod);
                        td.setEntryJSON(nr.toJSONforNewRecord());
                        td.setTimestampCreated(nr.getTimestamp());
                        // The client id must be the first string parameter. PushTempDataTask reads
                        // params[0] as the client id and skips entries without parameters.
                        td.setStringParams(new String[]{String.valueOf(nr.getClientId())});

                        TempDataEntryDAO dao = new TempDataEntryDAO(mContext);
                        // result is reused here, so only the temp data outcome feeds the second
                        // updateSuccess.
                        result = dao.addTempDataEntry(td);
                        updateSuccess(result);
                        if (result) {
                            Log.d(TAG, "Added new record to temp data");
                        } else {
                            Log.d(TAG, "Did not add new record to temp data");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error when adding the new record to the temp data table", e);
                        mSuccess = false;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error when adding new record to local database table", e);
                mSuccess = false;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The callbacks are optional. Without them nothing is reported.
        if (mCallbacks != null) {
            if (mSuccess) {
                Log.d(TAG, "Completed adding records to temp data and local tables");
                mCallbacks.onSuccessAddingNewRecords();
            } else {
                mCallbacks.onFailedAddingNewRecords();
            }
        }
    }

    private void updateSuccess(boolean success) {
        // We track if there were any failures in this task
        mSuccess = mSuccess && success;
    }

    public interface AddRecordTaskCallbacks {
        void onSuccessAddingNewRecords();
        void onFailedAddingNewRecords();
    }
}
