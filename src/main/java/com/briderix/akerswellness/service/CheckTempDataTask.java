/*
 * Checks in the background whether the temp data storage holds pending entries, then reports the
 * answer on the main thread through one of two callbacks. doInBackground writes mTempDataPending
 * from the DAO and onPostExecute reads it, so that flag is the only state passed between the two
 * steps.
 */
package com.briderix.akerswellness.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.briderix.akerswellness.database.ITempDataDAO;
import com.briderix.akerswellness.model.dao.TempDataEntryDAO;

/**
 * Asynchronously checks if there is data pending in temp data storage
 */
public class CheckTempDataTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = CheckTempDataTask.class.getName();
    private CheckTempDataCallbacks mCallbacks;
    private Context mContext;
    /**
     * Stays false if the DAO call throws, so a failed check is reported as empty rather than
     * pending.
     */
    private boolean mTempDataPending;

    public CheckTempDataTask(Context context, CheckTempDataCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        mTempDataPending = false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ITempDataDAO temp_data_dao = new TempDataEntryDAO(mContext);

        try {

            mTempDataPending = temp_data_dao.isTempDataPending();

        } catch (Exception e) {
            Log.e(TAG, "Error when checking if temp data is pending", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // With null callbacks the check runs but reports nothing.
        if (mCallbacks != null) {
            if (mTempDataPending) {
                mCallbacks.onTempDataPending();
            } else {
                mCallbacks.onTempDataEmpty();
            }
        }
    }

    public interface CheckTempDataCallbacks {
        void onTempDataPending();
        void onTempDataEmpty();
    }
}
