package com.briderix.akerswellness.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.briderix.akerswellness.database.IRecordDAO;
import com.briderix.akerswellness.model.TempDataEntry;
import com.briderix.akerswellness.model.dao.KetoRecordDAO;
import com.briderix.akerswellness.model.dao.OxiRecordDAO;
import com.briderix.akerswellness.model.dao.TempDataEntryDAO;
import com.briderix.akerswellness.service.api.Api;
import com.briderix.akerswellness.util.EventBus;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;

/**
 * Tries to push entries in temp data storage to the server
 */
public class PushTempDataTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "PushTempDataTask";
    /**
     * The annotation declares no members and does not restrict values, so any int compiles. Values
     * other than these two push nothing.
     */
    public static final int PUSH_SINGLE_ENTRY = 0, PUSH_ALL_ENTRIES = 1;

    public @interface PushTempDataTaskType {}

    @PushTempDataTaskType
    private int mPushTaskType = PUSH_SINGLE_ENTRY;

    private PushTempDataCallbacks mCallbacks;
    private Context mContext;
    /**
     * The key is the entry's local id, which is also sent as Api.Ref.Key so that bus events map
     * back to their entry. The subscriber stays registered while this map is non-empty.
     */
    private HashMap<Long, TempDataEntry> mPushEntriesAwaitingConfirmation;

    public PushTempDataTask(Context context, @PushTempDataTaskType int pushTaskType, PushTempDataCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        mPushTaskType = pushTaskType;
        mPushEntriesAwaitingConfirmation = new HashMap<Long, TempDataEntry>();
    }

    /**
     * Registration happens before any service is started, so a fast response still finds this
     * subscriber. This method returns once the pushes have started. The server responses arrive
     * later as bus events.
     */
    @Override
    protected Void doInBackground(Void... params) {

        // Start listening for any messages pushed on the Otto Bus by the ApiService
        EventBus.getInstance().register(this);

        TempDataEntryDAO tempDao = new TempDataEntryDAO(mContext);
        try {
            TempDataEntry entryToPush;
            switch (mPushTaskType) {
                case PUSH_SINGLE_ENTRY:
                    Log.d(TAG, "Pushing top record, set pushTaskType to PUSH_ALL_ENTRIES for sending all temp data entries");
                    entryToPush = tempDao.getNextTempDataEntry();
                    if (entryToPush != null) {
                        Log.d(TAG, " > Pushing 1 record");
                        Log.d(TAG, String.format(" > > Pushing [%s]", entryToPush));
                        pushTempEntry(entryToPush);
                    } else {
                        Log.d(TAG, "No records to push");
                        // Nothing is awaiting, so the map is empty and unregister removes the
                        // subscriber.
                        unregister();
                    }
                    break;
                case PUSH_ALL_ENTRIES:
                    Log.d(TAG, "Pushing all records, set pushTaskType to PUSH_SINGLE_ENTRY for sending only the top temp data entry");
                    List<TempDataEntry> entriesToPush = tempDao.getAllTempDataEntries();
                    Log.d(TAG, String.format(" > Pushing %s records", entriesToPush.size()));
                    if (entriesToPush.size() > 0) {
                        for (TempDataEntry entry : entriesToPush) {
                            Log.d(TAG, String.format(" > > Pushing [%s]", entry));
                            pushTempEntry(entry);
                        }
                    } else {
                        Log.d(TAG, "No records to push");
                        unregister();
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error when pushing temp data entries to push to the server", e);
        }

        return null;
    }

    /**
     * Pushes a temp data entry to the server
     * @param entry
     */
    private void pushTempEntry(TempDataEntry entry) {
        // Do the actual pushing
        String[] params = entry.getStringParams();
        // We get the ClientId if it is the first String parameter
        if (params.length > 0) {
            // A non-numeric parameter throws here. The exception is caught in doInBackground,
            // which also stops any remaining entries in the PUSH_ALL_ENTRIES loop.
            long clientId = Long.valueOf(params[0]);
            // The entry is added before the service starts so the response can find it. An entry
            // with the same local id replaces the earlier one.
            mPushEntriesAwaitingConfirmation.put(entry.getLocalId(), entry);
            Intent intent = new Intent(mContext, ApiService.class);
            // The API method is stored as an event number and converted back here.
            intent.putExtra("Api.Method", Api.ApiMethod.getApiMethodFromEventNum(entry.getApiMethod()));
            intent.putExtra("Result.ClientUserId", clientId);
            intent.putExtra("Account.Record", entry.getEntryJSON());
            intent.putExtra("Api.Ref.Key", entry.getLocalId());
            // Push the data to the server
            mContext.startService(intent);

            // We continue after receiving a response through  the ApiServiceEventSuccess( ) or
            // ApiServiceEventFailed( ) methods, which will do their work and then remove the key/value
            // in the map above accordingly
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // This runs right after the pushes are started, so the callback signals that pushes began,
        // not that they were confirmed.
        super.onPostExecute(aVoid);
        Log.d(TAG, "Completed adding records to temp data and local tables");
        if (mCallbacks != null) mCallbacks.onCompletedPushingTempData();
    }

    /**
     * Listen for results pushed from the ApiService, specifically for API calls which were made
     * to send a new TempDataEntry to the server
     * @param serviceEvent
     */
    @Subscribe
    public void ApiServiceEventSuccess(ApiService.ApiServiceSuccessEvent serviceEvent) {

        // Get the TempDataEntry that we tried to push which led to the success event fired by the
        // App Service
        TempDataEntry pushedEntry = mPushEntriesAwaitingConfirmation.get(serviceEvent.getApiRefKey());
        // Otto delivers every event of this type to every registered subscriber, so the key may
        // belong to another task. In that case unregister acts only if this task's own map is
        // empty.
        if (pushedEntry == null) {
            Log.d(TAG, "We received an API response for no related entry object");
            unregister();
        } else {
            Log.d(TAG, "Successfully pushed the temp data entry: " + pushedEntry.getEntryJSON());
            boolean wasSuccess = false;

            TempDataEntryDAO tempDao = new TempDataEntryDAO(mContext);
            try {
                // If the temp entry cannot be removed, the local row key is left unchanged and the
                // entry stays stored for a later push.
                wasSuccess = tempDao.removeTempDataEntryByLocalId(pushedEntry.getLocalId());
                Log.d(TAG, "Successfully removed value from temp data");
            } catch (Exception e) {
                Log.e(TAG, "Error when trying to delete a successfully pushed temp data entry", e);
            }

            if (wasSuccess) {

                Log.d(TAG, "Successfully removed entry from temp data");

                // Update the row key of the corresponding local record
                try {

                    IRecordDAO recordDAO = null;

                    // Get the correct record DAO depending on the API method of the event
                    switch (Api.ApiMethod.getApiMethodFromEventNum(serviceEvent.getEventType())) {

                        case POST_RESULTS_OXICHEK_CLIENT_ID:
                            recordDAO = new OxiRecordDAO(mContext);
                            break;
                        case POST_RESULTS_KETOCHEK_CLIENT_ID:
                            recordDAO = new KetoRecordDAO(mContext);
                            break;
                        default:
                            Log.e(TAG, "Invalid event type");
                            break;
                    }

                    // If we have a valid DAO for updating a local entry then continue, otherwise do nothing
                    if (recordDAO != null) {
                        Log.d(TAG, "Updated local record with new row key");
                        // Quotes are stripped from the result, for example "\"k1\"" becomes k1.
                        recordDAO.updateRecordRowKeyByLocalId(pushedEntry.getLocalId(), serviceEvent.getResultString().replace("\"",""));
                    }
                    Log.d(TAG, "Successfully updated the local entry row key");
                } catch (Exception e) {
                    Log.e(TAG, "Error when updating local record with new row key. [_id='" + pushedEntry.getLocalId() + "', rowKey='" + serviceEvent.getResultString() + "']", e);
                }
            }
            // The entry has its answer, whether or not the local updates worked
            mPushEntriesAwaitingConfirmation.remove(serviceEvent.getApiRefKey());
            // Unregister from the EventBus, if nothing is left to remove
            unregister();
        }
    }

    /**
     * Listen for results pushed from the ApiService, specifically to verify API calls made
     * to the server didn't run into a problem with this request
     * @param serviceEvent
     */
    @Subscribe
    public void ApiServiceEventFailed(ApiService.ApiServiceFailedEvent serviceEvent) {
        Log.e(TAG, "There was an error during the RESULTS_OXICHEK_LIST_CLIENT_ID API request, with message: " + serviceEvent.getErrorMessage());
        // Only the awaiting map is touched. The temp data entry stays stored, so it is pushed
        // again on a later run.
        mPushEntriesAwaitingConfirmation.remove(serviceEvent.getApiRefKey()); // remove the record from the List

        // Unregister from the EventBus, if nothing is left to remove
        unregister();
    }

    private void unregister() {
        // The subscriber is removed only once every awaited response has arrived.
        if (mPushEntriesAwaitingConfirmation.size() == 0) {
            // Stop listening for any messages pushed on the Otto Bus by the ApiService
            EventBus.getInstance().unregister(this);
        }
    }

    public interface PushTempDataCallbacks {
        void onCompletedPushingTempData();
    }
}
