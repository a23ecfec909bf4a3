package com.briderix.akerswellness.util.breathsync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Util class for getting and setting bluetooth preferences
 */
public class BTPreferences {

    protected static final String AKERS_SHARED_PREF = "AKERS_BT_PREFS";
    private static final String DEFAULT_DEVICE_NAME = "DEFAULT_DEVICE_NAME";
    private static final String DEFAULT_DEVICE_MAC_ADDRESS = "DEFAULT_DEVICE_MAC_ADDRESS";

    /**
     * Returns the default device name from shared preferences
     * @param context Activity's context
     * @return The name of the most recently connected to device
     */
    public static String getDefaultDeviceName(Context context) {
        // Returns null when no device name has been stored yet.
        return context.getSharedPreferences(BTPreferences.AKERS_SHARED_PREF, Context.MODE_PRIVATE).getString(BTPreferences.DEFAULT_DEVICE_NAME, null);
    }

    /**
     * Stores the default device name into the shared preferences
     * @param context Activity's context
     * @param deviceName The name of the most recently connected to device
     */
    public static void setDefaultDeviceName(Context context, String deviceName){
        SharedPreferences sharedPref = context.getSharedPreferences(BTPreferences.AKERS_SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(BTPreferences.DEFAULT_DEVICE_NAME, deviceName);
        // apply() writes asynchronously, so a later read in this process sees the value but it may
        // not yet be on disk.
        editor.apply();
    }

    /**
     * Returns the default device mac address from shared preferences
     * @param context Activity's context
     * @return The mac address of the most recently connected to device
     */
    public static String getDefaultDeviceMacAddress(Context context) {
        // Returns null when no MAC address has been stored yet.
        return context.getSharedPreferences(BTPreferences.AKERS_SHARED_PREF, Context.MODE_PRIVATE).getString(BTPreferences.DEFAULT_DEVICE_MAC_ADDRESS, null);
    }

    /**
     * Stores the default device mac address into the shared preferences
     * @param context Activity's context
     * @param macAddress The mac address of the most recently connected to device
     */
    public static void setDefaultDeviceMacAddress(Context context, String macAddress){
        SharedPreferences sharedPref = context.getSharedPreferences(BTPreferences.AKERS_SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(BTPreferences.DEFAULT_DEVICE_MAC_ADDRESS, macAddress);
        // Name and address are saved by separate calls, so they can be out of step if only one is
        // updated.
        editor.apply();
    }
}
