/*
 * Keto result record; parsing and fields come from Record. Record.fromJSON fills and returns this
 * same object, so the cast back to KetoRecord holds. The String overload parses the text first,
 * and malformed JSON throws JSONException.
 */
package com.briderix.akerswellness.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class KetoRecord extends Record {

    @Override
    public KetoRecord fromJSON(JSONObject recordJSON) throws JSONException, ParseException {
        return (KetoRecord) super.fromJSON(recordJSON);
    }

    public KetoRecord fromJSON(String json) throws JSONException, ParseException {
        return fromJSON(new JSONObject(json));
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void load() {

    }

    @Override
    public boolean save() {
        return false;
    }

}
