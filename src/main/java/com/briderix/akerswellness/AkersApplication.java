/*
 * Keeps one static reference to the running Application and creates the session manager and the
 * DataHolder once, in onCreate. Because of that, getAppContext and both getters return null until
 * the platform has called onCreate.
 */
package com.briderix.akerswellness;

import android.app.Application;

import com.briderix.akerswellness.managers.UserSessionManager;

/**
 * The application: holds the user session and the current clinician and client for the app's life.
 */
public class AkersApplication extends Application {
    /**
     * Static, so any screen can reach the single instance without a Context.
     */
    private static AkersApplication sInstance;

    private UserSessionManager mUserSessionManager;
    private DataHolder mDataHolder;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mUserSessionManager = new UserSessionManager(this);
        mDataHolder = new DataHolder(this);
    }

    public static AkersApplication getAppContext() {
        return sInstance;
    }

    public UserSessionManager getUserSessionManager() {
        return mUserSessionManager;
    }

    public DataHolder getDataHolderInstance() {
        return mDataHolder;
    }
}
