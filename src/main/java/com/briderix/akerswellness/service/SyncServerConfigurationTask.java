/*
 * The background step only registers this object on the event bus and starts ApiService with the
 * configuration method. The real work runs when the bus delivers a success or failure event
 * carrying that method's event number. On success, keto and oxi configurations are parsed from the
 * same response, and each is saved only if its server version is higher than the local one. Both
 * handlers unregister, record any error and call onPostExecute themselves. That call reports to
 * the callbacks only once a response has arrived.
 */
package com.briderix.akerswellness.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.briderix.akerswellness.database.IConfigurationDAO;
import com.briderix.akerswellness.service.api.Api;
import com.briderix.akerswellness.util.EventBus;
import com.briderix.akerswellness.util.breathsync.BreathSyncConfiguration;
import com.briderix.akerswellness.util.breathsync.ConfigurationDAO;
import com.briderix.akerswellness.util.breathsync.JSONToConfigParser;
import com.squareup.otto.Subscribe;

import org.json.JSONException;

/**
 * Responsible for checking BreathSync algorithm configuration data
 * on the server. If the server has more up to date data then it
 * stores it locally to be used thereafter.
 */
public class SyncServerConfigurationTask extends AsyncTask<Void, Void, Void> {

    private static final boolean DEBUG = false;
    private static final String TAG = "SyncServerConfigurationTask";

    private Context mContext;

    private SyncServerConfigurationCallbacks mCallbacks;

    /**
     * These start true, so a configuration that is not newer, and therefore not saved, counts as
     * success. Otherwise each holds the result of its save.
     */
    private boolean oxiConfigSync = true;
    private boolean ketoConfigSync = true;
    /**
     * Set by either handler. Until then, onPostExecute reports nothing, including the call
     * AsyncTask makes after doInBackground returns.
     */
    boolean apiReceived;

    private boolean mSyncHadErrors = false;

    public SyncServerConfigurationTask(Context context, SyncServerConfigurationCallbacks callbacks) {
        this.mContext = context;
        this.mCallbacks = callbacks;
        apiReceived = false;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Registration happens before the request starts, so the response event cannot arrive
        // while this object is unsubscribed.
        EventBus.getInstance().register(this);
        Intent intent = new Intent(mContext, ApiService.class);
        // The enum is passed as an extra under "Api.Method", the same key ApiCall uses.
        intent.putExtra("Api.Method", Api.ApiMethod.GET_CONFIGURATION_VALUES);
        mContext.startService(intent);
        return null;
    }

    @Subscribe
    public void ApiServiceEventSuccess(ApiService.ApiServiceSuccessEvent event) {
        // Events for other API methods are ignored, and this object stays registered for the next
        // one.
        if (event.getEventType() == Api.ApiMethod.GET_CONFIGURATION_VALUES.getEvent()) {
            apiReceived = true;
            EventBus.getInstance().unregister(this);

            IConfigurationDAO dao = ConfigurationDAO.getInstance(mContext);
            // Local versions are read first so each server configuration can be compared against
            // them.
            int ketoAlgorithmVersion = dao.getKetoConfigurationVersion();
            int oxiAlgorithmVersion = dao.getOxiConfigurationVersion();

            try {
                // Both configurations are parsed from one result string before anything is saved.
                // A JSONException in either parse therefore saves neither.
                BreathSyncConfiguration serverKetoConfig = JSONToConfigParser.parse(event.getResultString(), "KETO");
                BreathSyncConfiguration serverOxiConfig = JSONToConfigParser.parse(event.getResultString(), "OXY");

                // The comparison is strict: a server version equal to or lower than the local one
                // leaves the local configuration untouched.
                if (serverKetoConfig.getAlgorithmVersion() > ketoAlgorithmVersion) {
                    this.ketoConfigSync = dao.saveKetoConfiguration(serverKetoConfig);
                    Log.d(TAG, " > Updated Keto configuration");
                }
                if (serverOxiConfig.getAlgorithmVersion() > oxiAlgorithmVersion) {
                    this.oxiConfigSync = dao.saveOxiConfiguration(serverOxiConfig);
                    Log.d(TAG, " > Updated Oxi configuration");
                }

            } catch (JSONException e) {
                Log.e(TAG, "Error when parsing the BreathSyncConfiguration", e);
                mSyncHadErrors = true;
            }

            // A save that returned false counts as a failure, even when parsing succeeded.
            if (!this.ketoConfigSync || !this.oxiConfigSync) {
                mSyncHadErrors = true;
            }

            // The result is reported through the same guarded path the task's own completion uses.
            this.onPostExecute(null);
        }
    }

    @Subscribe
    public void ApiServiceEventFailed(ApiService.ApiServiceFailedEvent event) {
        if (event.getEventType() == Api.ApiMethod.GET_CONFIGURATION_VALUES.getEvent()) {
            apiReceived = true;
            EventBus.getInstance().unregister(this);
            // A failed request always reports onSyncFailed, and local configurations stay as they
            // were.
            mSyncHadErrors = true;

            this.onPostExecute(null);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Without this guard, the AsyncTask completion that follows doInBackground would report
        // before any response exists.
        if (apiReceived) {
            super.onPostExecute(aVoid);

            if (mSyncHadErrors) {
                this.mCallbacks.onSyncFailed();
            } else {
                this.mCallbacks.onSyncSuccess();
            }
        }
    }

    public interface SyncServerConfigurationCallbacks {
        void onSyncSuccess();

        void onSyncFailed();
    }
}
