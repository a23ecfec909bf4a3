package com.briderix.akerswellness.util;

import android.content.Context;
import android.util.Log;

import com.briderix.akerswellness.database.IRecordDAO;
import com.briderix.akerswellness.model.Record;
import com.briderix.akerswellness.service.AddNewRecordTask;
import com.briderix.akerswellness.service.CheckTempDataTask;
import com.briderix.akerswellness.service.PushTempDataTask;
import com.briderix.akerswellness.service.SyncLocalRecordDataTask;
import com.briderix.akerswellness.util.breathsync.BreathSyncConfiguration;

import org.json.JSONArray;

/**
 * Helper class to call functions related to offline temporary data
 *
 */
public abstract class TempDataHelper {

    public static final String TAG = "TempDataHelper";

    private static final boolean DEBUG = true;

    /**
     * Attempts to push locally stored data to the server
     * @param context The activities context
     * @param pushTaskType The type of the push
     * @param callbacks The callbacks to send the result of the push to its activity
     */
    public static void pushTempData(Context context, @PushTempDataTask.PushTempDataTaskType int pushTaskType, PushTempDataTask.PushTempDataCallbacks callbacks) {
        // DEBUG is a constant true, so each task start is always logged.
        if(DEBUG) Log.d(TAG, "Starting PushTempDataTask");
        // Each call starts a new task; nothing here stops two pushes running at once.
        new PushTempDataTask(context, pushTaskType, callbacks).execute();
    }

    /**
     * Checks for locally stored temp data
     * @param context The activities context
     * @param callbacks The callbacks to send the result of the check to its activity
     */
    public static void checkTempData(Context context, CheckTempDataTask.CheckTempDataCallbacks callbacks) {
        if(DEBUG) Log.d(TAG, "Starting CheckTempDataTask");
        new CheckTempDataTask(context, callbacks).execute();
    }

    /**
     * Syncs locally stored records
     * @param recordDAO The access to the record DB
     * @param syncPreferences The BreathSync configuration
     * @param clientID The client id
     * @param callbacks The callbacks to send the result of the sync to its activity
     * @param loadedJSONRecords JSONArray of records to be synced
     */
    public static void syncLocalRecordData(Context context, IRecordDAO recordDAO, BreathSyncConfiguration syncPreferences, long clientID, SyncLocalRecordDataTask.SyncLocalRecordDataCallbacks callbacks, JSONArray... loadedJSONRecords) {
        if(DEBUG) Log.d(TAG, "Starting SyncLocalRecordData");
        // The varargs arrays are passed straight through as the task's execute arguments.
        new SyncLocalRecordDataTask(context, recordDAO, syncPreferences, clientID, callbacks).execute(loadedJSONRecords);
    }

    public static void addNewRecord(Context context, IRecordDAO recordDAO, int recodType, AddNewRecordTask.AddRecordTaskCallbacks callbacks, Record newRecord)
    {
        if(DEBUG) Log.d(TAG, "Starting AddNewRecordTask");
        // The record is the single execute argument; recodType is handed to the task constructor.
        new AddNewRecordTask(context, recordDAO, recodType, callbacks).execute(newRecord);
    }

}
