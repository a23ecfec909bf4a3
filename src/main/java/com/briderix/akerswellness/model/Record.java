/*
 * Stores one measurement result and converts it to and from the service's JSON. fromJSON fills
 * every field except recordId and returns the same instance, which the subclasses rely on when
 * casting. toJSON writes the record with the timestamp as epoch milliseconds. toJSONforNewRecord
 * writes an upload body without user id, with the timestamp as text. Both date helpers share one
 * pattern, so text written by one is read back by the other.
 */
package com.briderix.akerswellness.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Record implements IAkersObject {
    /**
     * These key names must match between fromJSON and both writers.
     */
    private static final String ROW_KEY_JSON = "RowKey",
            USER_ID_JSON = "UserId",
            TIMESTAMP_JSON = "Timestamp",
            DATA_JSON = "Data",
            CALCULATED_VALUE_JSON = "CalculatedValue",
            APP_PLATFORM_JSON = "AppPlatform",
            APP_VERSION_JSON = "AppVersion",
            HARDWARE_VERSION_JSON = "HardwareVersion",
            ALGORITHM_VERSION_JSON = "AlgorithmVersion";
    /**
     * recordId starts at -1 and rowKey at "-1", and fromJSON never sets recordId, so parsed
     * records keep -1 until setRecordId is called.
     */
    private long clientId, recordId = -1, timestamp;
    private String rowKey = String.valueOf(-1), data, platform, appVersion, hardwareVersion;
    private double calculatedValue;
    private int algorithmVersion;

    public Record fromJSON(JSONObject recordJSON) throws JSONException, ParseException {
        // Each get call throws JSONException when its key is missing or cannot be coerced. The
        // fields read before that point stay set on the object.
        setRowKey(recordJSON.getString(ROW_KEY_JSON));
        setClientId(recordJSON.getLong(USER_ID_JSON));
        String timestamp = recordJSON.getString(TIMESTAMP_JSON);
        // For example, "2008-03-01T13:00:00" becomes the epoch milliseconds of that wall-clock
        // time in the device's default time zone.
        setTimestamp(timestampToLong(timestamp));
        setData(recordJSON.getString(DATA_JSON));

        setCalculatedValue(recordJSON.getDouble(CALCULATED_VALUE_JSON));
        setPlatform(recordJSON.getString(APP_PLATFORM_JSON));
        setAppVersion(recordJSON.getString(APP_VERSION_JSON));
        setHardwareVersion(recordJSON.getString(HARDWARE_VERSION_JSON));
        setAlgorithmVersion(recordJSON.getInt(ALGORITHM_VERSION_JSON));
        return this;
    }

    /**
     * Parses an ISO 8601 compatible string e.g. "2008-03-01T13:00:00"
     *
     * @param timestamp the timestamp to parse
     * @return the parsed timestamp in milliseconds
     * @throws ParseException if the timestamp is not ISO 8601
     */
    private static long timestampToLong(String timestamp) throws ParseException {
        // parse(String) need not consume the whole text, so a trailing part such as ".123Z" after
        // the seconds is ignored rather than rejected.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        return sdf.parse(timestamp).getTime();
    }

    private static String timestampToString(long timestamp) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        // Formats in the default time zone with second precision. A timestamp with 750 ms past a
        // whole second is written without that fraction, while a value that came from
        // timestampToLong round-trips to the same text.
        return sdf.format(Long.valueOf(timestamp));
    }

    /**
     * Dumps the record to a JSON string.
     *
     * @return the record as a JSON string
     */
    public String toJSON() throws JSONException {
        JSONObject r = new JSONObject();
        // The timestamp goes out as raw milliseconds here, and neither RowKey nor recordId is
        // written. org.json's put removes a key whose value is null, so unset strings are omitted.
        r.put(USER_ID_JSON, clientId);
        r.put(TIMESTAMP_JSON, timestamp);
        r.put(DATA_JSON, data);
        r.put(CALCULATED_VALUE_JSON, calculatedValue);
        r.put(APP_PLATFORM_JSON, platform);
        r.put(APP_VERSION_JSON, appVersion);
        r.put(HARDWARE_VERSION_JSON, hardwareVersion);
        r.put(ALGORITHM_VERSION_JSON, algorithmVersion);
        return r.toString();
    }

    public String toJSONforNewRecord() throws JSONException {
        String ret = null;
        try {

            String timestamp = timestampToString(this.timestamp);

            JSONObject r = new JSONObject();

            // This body carries no UserId or RowKey, and the timestamp is sent as
            // yyyy-MM-dd'T'HH:mm:ss text.
            r.put(DATA_JSON, data);
            r.put(CALCULATED_VALUE_JSON, calculatedValue);
            r.put(APP_PLATFORM_JSON, platform);
            r.put(APP_VERSION_JSON, appVersion);
            r.put(HARDWARE_VERSION_JSON, hardwareVersion);
            r.put(TIMESTAMP_JSON, timestamp);
            r.put(ALGORITHM_VERSION_JSON, algorithmVersion);

            ret = r.toString();

        } catch (ParseException e) {
            // After logging, the method returns null, so callers must be ready for a null body.
            Log.e(Record.class.getName(), "Error when parsing the timestamp", e);
        }
        return ret;
    }

    public String getRowKey() {
        return rowKey;
    }

    public void setRowKey(String key) {
        this.rowKey = key;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public double getCalculatedValue() {
        return calculatedValue;
    }

    public void setCalculatedValue(double calculatedValue) {
        this.calculatedValue = calculatedValue;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getClientId() {
        return clientId;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public int getAlgorithmVersion() {
        return algorithmVersion;
    }

    public void setAlgorithmVersion(int version) {
        this.algorithmVersion = version;
    }

    @Override
    public void load() {

    }

    @Override
    public boolean save() {
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Shows identity, payload and the raw millisecond timestamp; client id and the version
        // fields are left out.
        builder.append(String.format("recordId='%s', ", recordId)).
                append(String.format("rowKey='%s', ", rowKey)).
                append(String.format("data='%s', ", data)).
                append(String.format("calculatedValue='%s', ", calculatedValue)).
                append(String.format("timestamp='%s'", timestamp));
        return String.format("[%s]", builder.toString());
    }

}
