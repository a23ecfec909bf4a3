/*
 * Holds one queued API call: the method code, a JSON body, optional comma-separated string
 * parameters, two ids and a creation time. The no-argument constructor sets id to -1 and leaves
 * timestampCreated at 0. The apiMethod constructor stamps the current time instead and leaves id
 * at 0. Parameters are stored as an array and joined back into comma text for display.
 */
package com.briderix.akerswellness.model;

public class TempDataEntry {
    private long id, localId, timestampCreated;
    private String entryJSON;
    private String[] mStringParams;
    private int apiMethod;

    public TempDataEntry() {
        id = -1;
    }

    public TempDataEntry(int apiMethod) {
        timestampCreated = System.currentTimeMillis();
        this.apiMethod = apiMethod;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public String getEntryJSON() {
        return entryJSON;
    }

    public void setEntryJSON(String temporaryJSON) {
        this.entryJSON = temporaryJSON;
    }

    public int getApiMethod() {
        return apiMethod;
    }

    public void setApiMethod(int type) {
        this.apiMethod = type;
    }

    public long getTimestampCreated() {
        return timestampCreated;
    }

    public void setTimestampCreated(long timestampCreated) {
        this.timestampCreated = timestampCreated;
    }

    public String[] getStringParams() {
        return mStringParams;
    }

    public void setStringParams(String[] stringParams) {
        this.mStringParams = stringParams;
    }

    /**
     * Splits on commas. String.split drops trailing empty parts, so "a,b," gives [a, b], which
     * formats back as "a,b".
     */
    public void setStringParams(String stringParams) {
        this.mStringParams = stringParams.split(",");
    }

    /**
     * Joins the parameters back with commas, so ["12", "x"] gives "12,x". It expects the
     * parameters to have been set first, and toString calls it as well.
     */
    public String getFormattedStringParams() {
        StringBuilder builder = new StringBuilder();
        for (String param : mStringParams) {
            // A comma goes in only when the builder is non-empty, so an empty first item swallows
            // its comma: ["", "b"] gives "b".
            if (builder.length() != 0) {
                builder.append(",");
            }
            builder.append(param);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("id='%s', ", id)).
                append(String.format("localId='%s', ", localId)).
                append(String.format("entryJSON='%s', ", entryJSON)).
                append(String.format("apiMethod='%s', ", apiMethod)).
                append(String.format("timestampCreated='%s', ", timestampCreated)).
                append(String.format("stringParams='%s', ", getFormattedStringParams()));

        return String.format("[%s]", builder.toString());
    }
}
