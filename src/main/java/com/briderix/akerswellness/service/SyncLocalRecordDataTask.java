/*
 * Imports server records, supplied as JSON arrays, into the local database on a background thread.
 * A record is rescored only when its algorithm version differs from the current configuration. In
 * that case the task first looks up the stored copy by server row key. If the stored copy is
 * already current, its score is reused. Otherwise the record's raw data goes through the shared
 * parser and is scored from the averaged colour channels. Each record is then written through the
 * DAO, the client's latest synced row key is saved after each array, and the callback runs once
 * every array is done.
 */
package com.briderix.akerswellness.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.briderix.akerswellness.database.IRecordDAO;
import com.briderix.akerswellness.model.Record;
import com.briderix.akerswellness.model.dao.ClientDAO;
import com.briderix.akerswellness.util.breathsync.BreathSyncBTParser;
import com.briderix.akerswellness.util.breathsync.BreathSyncCalculator;
import com.briderix.akerswellness.util.breathsync.BreathSyncConfiguration;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;

public class SyncLocalRecordDataTask extends AsyncTask<JSONArray, Void, Void> {

    private static final boolean DEBUG = true;
    private static final String TAG = "SyncLocalRecordDataTask";

    private Context mContext;

    /**
     * Set only from record 0 of array 0. If that record fails to parse, this stays empty and the
     * client key is never saved.
     */
    private String mLatestRowKeySynced = "";

    private SyncLocalRecordDataCallbacks mCallbacks;

    private IRecordDAO mDao;
    private BreathSyncConfiguration mCalculatorConfig;
    /**
     * A single parser is reused for every record, so its buffer must be cleared between records.
     */
    private BreathSyncBTParser mParser;

    private long mClientId;

    /**
     * The context is kept only to build a ClientDAO when the synced key is saved.
     */
    public SyncLocalRecordDataTask(Context context, IRecordDAO dao, BreathSyncConfiguration calculatorConfig, long clientId, SyncLocalRecordDataCallbacks callbacks) {
        this.mContext = context;
        this.mDao = dao;
        this.mClientId = clientId;
        this.mCallbacks = callbacks;

        this.mCalculatorConfig = calculatorConfig;
        this.mParser = new BreathSyncBTParser();
    }

    @Override
    protected Void doInBackground(JSONArray... jsonRecordArrays) {

        // Arrays are handled in turn, and the client key update below runs once per array, not
        // once in total.
        for (int i = 0; i < jsonRecordArrays.length; i++) {
            JSONArray jsonArray = jsonRecordArrays[i];
            for (int j = 0; j < jsonArray.length(); j++) {
                try {
                    boolean wasSuccessfullyUpdated = false;

                    Record recordToInsert = new Record();
                    // The instance returned by fromJSON replaces the empty one. A JSONException or
                    // ParseException skips only this record, and the loop moves on.
                    recordToInsert = recordToInsert.fromJSON(jsonArray.getJSONObject(j));

                    // Records already at the current version are stored as received, with no
                    // lookup and no rescoring.
                    if (recordToInsert.getAlgorithmVersion() != mCalculatorConfig.getAlgorithmVersion()) {
                        Record loadedRecord = mDao.getRecordFromServerId(recordToInsert.getRowKey());
                        // If there is no loaded record or loaded algorithm does not match, calculate the score
                        if (loadedRecord == null || loadedRecord.getAlgorithmVersion() != mCalculatorConfig.getAlgorithmVersion()) {
                            String recordData = recordToInsert.getData();

                            try {
                                // If appendBuffer throws UnsupportedEncodingException, the record
                                // keeps its received score and version, and the parser is still
                                // reset below.
                                mParser.appendBuffer(recordData);
                                // Only score the record when the parser found at least one packet
                                if (mParser.getPacketCount() > 0) {
                                    float averageRed = mParser.getAverageRed();
                                    float averageGreen = mParser.getAverageGreen();
                                    float averageBlue = mParser.getAverageBlue();
                                    // The score comes from the three channel averages under the
                                    // current configuration. Stamping the current version means a
                                    // later sync finds the stored copy current and reuses its
                                    // score.
                                    float bsScoreValue = BreathSyncCalculator.calculateScore(mCalculatorConfig, averageRed, averageGreen, averageBlue);
                                    recordToInsert.setCalculatedValue(bsScoreValue);
                                    recordToInsert.setAlgorithmVersion(mCalculatorConfig.getAlgorithmVersion());
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // Runs on every path through this branch, including after an encoding
                            // failure, so the next record is parsed on its own.
                            mParser.reset();
                        } else {
                            // Scored again on an earlier sync: keep that score.
                            recordToInsert.setCalculatedValue(loadedRecord.getCalculatedValue());
                            recordToInsert.setAlgorithmVersion(loadedRecord.getAlgorithmVersion());
                        }
                    }

                    // Only the first record of the first array supplies the key, and it is taken
                    // even when that record's write below fails.
                    if (i == 0 && j == 0) {
                        mLatestRowKeySynced = recordToInsert.getRowKey();
                    }

                    try {
                        // Any exception from the write is logged and treated as not updated.
                        // Processing continues with the next record.
                        wasSuccessfullyUpdated = mDao.updateLocalRecord(recordToInsert);
                    } catch (Exception e) {
                        Log.e(TAG, "Error when inserting the loaded record into the local database", e);
                    }

                    if (wasSuccessfullyUpdated) {
                        Log.d(TAG, "Updated a record, id: " + recordToInsert.getRecordId() + ", record: " + recordToInsert.toString());
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error when making record from json", e);
                } catch (ParseException e) {
                    Log.e(TAG, "Error parsing when making record from json", e);
                }
            }

            // Update client's latest sync key, unless no record gave one
            try {
                // The key is set only once, so later arrays save the same key again.
                if (mLatestRowKeySynced.length() > 0)
                    mDao.updateClientLatestRowKeySyncedById(new ClientDAO(mContext), mClientId, mLatestRowKeySynced);
            } catch (Exception e) {
                // A failed key save is only logged, and the next array is still processed.
                Log.e(TAG, "Error when updating local clients latest row key synced", e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // With null callbacks, completion is simply not reported.
        if (this.mCallbacks != null) {
            mCallbacks.onCompletedSync();
        }
    }


    /**
     * AsyncTask runs onPostExecute on the main thread, so onCompletedSync is called there.
     */
    public interface SyncLocalRecordDataCallbacks {
        void onCompletedSync();
    }
}
