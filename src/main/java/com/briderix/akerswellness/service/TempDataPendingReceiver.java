/*
 * Receives the temp-data-pending broadcast and starts a push of all temporarily stored entries
 * through TempDataHelper, logging when the push completes. sendMessage is the sending side,
 * broadcasting the same action from any context.
 */
package com.briderix.akerswellness.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.briderix.akerswellness.util.TempDataHelper;

/**
 * A Broadcast receiver responsible for pushing temporary
 * stored data on the device to the server
 */
public class TempDataPendingReceiver extends BroadcastReceiver {

    /**
     * This action string is shared by sendMessage and any filter that registers this receiver.
     */
    public static final String TEMP_DATA_PENDING_MESSAGE = "com.briderix.akerswellness.TEMP_DATA_PENDING";

    private static final String TAG = TempDataPendingReceiver.class.getName();
    private static final boolean DEBUG = true;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (DEBUG) {
            Log.d(TAG, "TEMP_DATA_PENDING_MESSAGE Received");
        }

        Log.d(TAG, "Starting a push temp data task");

        // PUSH_ALL_ENTRIES selects every stored entry, and the completion callback only logs.
        TempDataHelper.pushTempData(context, PushTempDataTask.PUSH_ALL_ENTRIES, new PushTempDataTask.PushTempDataCallbacks() {
            @Override
            public void onCompletedPushingTempData() {
                Log.d(TAG, "Completed pushing records");
            }
        });
    }

    public static void sendMessage(Context context) {
        Log.d(TAG, "Sending a temp data pending message");
        // The intent is matched by action alone, so it reaches only receivers registered for this
        // action.
        Intent intent = new Intent(TempDataPendingReceiver.TEMP_DATA_PENDING_MESSAGE);
        context.sendBroadcast(intent);
    }
}
