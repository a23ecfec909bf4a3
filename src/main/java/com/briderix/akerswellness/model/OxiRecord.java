/*
 * Oxi result record; parsing and fields come from Record. Record.fromJSON fills and returns this
 * same object, so the cast back to OxiRecord holds. The String overload parses the text first, and
 * malformed JSON throws JSONException.
 */
package com.briderix.akerswellness.model;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class OxiRecord extends Record {

    @Override
    public OxiRecord fromJSON(JSONObject recordJSON) throws JSONException, ParseException {
        return (OxiRecord) super.fromJSON(recordJSON);
    }

    public OxiRecord fromJSON(String json) throws JSONException, ParseException {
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
