/*
 * Starts a server configuration sync whenever it receives a broadcast, and sendMessage sends that
 * broadcast with the action string defined here. The sync runs asynchronously and both outcomes
 * are only logged, so senders get no result back.
 */
package com.briderix.akerswellness.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcast receiver that listens for server configuration sync requests
 */
public final class ServerConfigurationReceiver extends BroadcastReceiver {
    private static final String TAG = "ServerConfigurationReceiver";
    private static final boolean DEBUG = false;
    public static final String SERVER_CONFIG_MESSAGE = "com.briderix.akerswellness.SERVER_CONFIG";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new task is built for each broadcast because an AsyncTask instance can only be
        // executed once.
        new SyncServerConfigurationTask(context, new SyncServerConfigurationTask.SyncServerConfigurationCallbacks() {
            @Override
            public void onSyncSuccess() {
                Log.d(TAG, "Syncing server config succeeded.");
            }

            @Override
            public void onSyncFailed() {
                Log.d(TAG, "Syncing server config failed.");
            }
        }).execute();
    }

    public static void sendMessage(Context c) {
        Intent intent = new Intent(SERVER_CONFIG_MESSAGE);
        c.sendBroadcast(intent);
    }
}
