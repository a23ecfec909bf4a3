package com.briderix.akerswellness.model.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import com.briderix.akerswellness.model.KetoRecord;
import com.briderix.akerswellness.model.dao.KetoRecordDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads KetoRecords into a List asynchronously
 */
public class KetoRecordLoader extends AsyncTaskLoader<RecordLoaderResult> {

    private static final String TAG = KetoRecordLoader.class.getName();
    private long mClientId;
    private boolean mLoadLatestRecord;
    private RecordLoaderResult mData;

    /**
     * Instantiates a new KetoRecordLoader to load keto records for the specified client id
     * @param context
     * @param clientId
     */
    public KetoRecordLoader(Context context, long clientId) {
        this(context, clientId, false);
    }

    /**
     * Instantiates a new KetoRecordLoader
     * @param context
     * @param clientId
     * @param loadLatestRecord - true if only the last record should be loaded, otherwise it loads all records for the client
     */
    public KetoRecordLoader(Context context, long clientId, boolean loadLatestRecord) {
        super(context);

        mClientId = clientId;
        mLoadLatestRecord = loadLatestRecord;
    }

    @Override
    public RecordLoaderResult loadInBackground() {

        // The result object is always returned. Its list is null when the DAO call threw, and
        // empty in latest-record mode when the client has no records.
        RecordLoaderResult result = new RecordLoaderResult();
        KetoRecordDAO dao;
        List<KetoRecord> records = null;

        // Create a new KetoRecordDAO
        dao = new KetoRecordDAO(getContext());
        try {

            // In latest-record mode the list always holds zero or one record.
            if (mLoadLatestRecord) {

                // If we are only loading the latest record, create a new List and add the last KetoRecord for the client
                records = new ArrayList<>();
                KetoRecord record = dao.getLastKetoRecord(mClientId);
                if (record != null) {
                    records.add(record);
                }
            } else {

                // If we are loading all the client records, call the appropriate DAO method
                records = dao.getClientKetoRecords(mClientId);
            }
        } catch (Exception e) {

            // Log an error message if we couldn't load records from the database
            Log.e(TAG, "Error when loading keto records from the database", e);
        }

        // Set the list of records, whether that may be null or not, so it can be sent back via RecordLoaderResult
        result.setResult(records);

        return result;
    }

    @Override
    public void deliverResult(RecordLoaderResult data) {

        // After a reset the result is neither cached nor delivered, so a load that finishes late
        // is dropped here.
        if (isReset()) {

            // If the loader has been reset, clean up the query results to free up resources
            releaseResources(data);
            return;
        }

        // The previous result is released only after the new one is delivered, so the client never
        // holds released data.
        RecordLoaderResult old_data = mData;
        mData = data;

        if (isStarted()) {

            // If the Loader is currently started, return the query results
            super.deliverResult(data);
        }

        // onStartLoading redelivers the cached instance, and that same instance must not be
        // released.
        if (old_data != null && old_data != data) {

            // If there is old_data that isn't needed anymore, clean up the query results to free up resources
            releaseResources(old_data);
        }
    }

    @Override
    protected void onStartLoading() {

        if (mData != null) {

            // If we already have cached data, deliver it
            deliverResult(mData);
        }

        // takeContentChanged also clears the changed flag. A change reported while stopped
        // therefore forces a reload on the next start, even after the cached data was delivered.
        if (takeContentChanged() || mData == null) {
            // If data changed or there is no cached data, force a load
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancel the load
        cancelLoad();
    }

    @Override
    protected void onReset() {

        // Ensure that the loader has been stopped
        onStopLoading();

        if (mData != null) {
            // Clear any cached data
            releaseResources(mData);
            mData = null;
        }
    }

    @Override
    public void onCanceled(RecordLoaderResult data) {
        // A cancelled load's result is never delivered, so it is released here instead.
        super.onCanceled(data);

        // Clean up the query data
        releaseResources(data);
    }

    /**
     * Only needs to be used if we are loading a Cursor as the result
     * @param data
     */
    private void releaseResources(RecordLoaderResult data) {
    }
}
