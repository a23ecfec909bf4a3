package com.briderix.akerswellness.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.briderix.akerswellness.util.TempDataHelper;

/**
 * Listens to messages  asking to check if there is pending temp data
 */
public class CheckTempDataReceiver extends BroadcastReceiver {
    /**
     * This action string must match the action the receiver is registered for, or
     * sendCheckTempDataMessage reaches nothing.
     */
    public static final String CHECK_TEMP_DATA_MESSAGE = "com.briderix.akerswellness.CHECK_TEMP_DATA";
    private static final boolean DEBUG = false;
    private static final String TAG = "CheckTempDataReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Check if there is any pending temp data
        TempDataHelper.checkTempData(context, new CheckTempDataTask.CheckTempDataCallbacks() {
            @Override
            public void onTempDataPending() {
                // Broadcast that there is pending temp data
                TempDataPendingReceiver.sendMessage(context);
            }

            @Override
            public void onTempDataEmpty() {
                Log.d(TAG, "Temp data empty");
            }
        });
    }

    /**
     * The intent carries only the action and no extras.
     */
    public static void sendCheckTempDataMessage(Context c) {
        Intent intent = new Intent(CHECK_TEMP_DATA_MESSAGE);
        c.sendBroadcast(intent);
    }
}
