/*
 * Holds an access token read from the service's JSON and written back in the same shape. fromJSON
 * requires all six keys and fills every field. toJSON writes them under the same names, so its
 * output can be read again by fromJSON or the String constructor. getAccessToken adds a "bearer "
 * prefix, so its result differs from the raw value that setAccessToken stores and toJSON writes.
 */
package com.briderix.akerswellness.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Token {
    private static final String ACCESS_TOKEN_JSON_NAME = "access_token",
            TOKEN_TYPE_JSON_NAME = "token_type",
            USERNAME_JSON_NAME = "userName",
            ISSUED_DATE_TYPE_JSON_NAME = ".issued",
            EXPIRES_DATE_TYPE_JSON_NAME = ".expires",
            EXPIRES_IN_TYPE_JSON_NAME = "expires_in";

    private String accessToken, userName, issuedDate,
            expiresDate, tokenType;
    private int expiresIn;

    /**
     * Leaves every string null and expiresIn at 0 until the fields are set or filled by fromJSON.
     */
    public Token() {

    }

    public Token(String jsonValue) throws JSONException {
        fromJSON(jsonValue);

    }

    public void fromJSON(String jsonValue) throws JSONException {
        JSONObject json = new JSONObject(jsonValue);
        // Each getString throws JSONException if its key is missing; the fields assigned before
        // that point keep their new values.
        tokenType = json.getString(TOKEN_TYPE_JSON_NAME);
        accessToken = json.getString(ACCESS_TOKEN_JSON_NAME);
        userName = json.getString(USERNAME_JSON_NAME);
        issuedDate = json.getString(ISSUED_DATE_TYPE_JSON_NAME);
        expiresDate = json.getString(EXPIRES_DATE_TYPE_JSON_NAME);
        // expires_in is read as text and then parsed, so both 3600 and "3600" give 3600.
        // Non-integer text throws NumberFormatException rather than JSONException.
        expiresIn = Integer.valueOf(json.getString(EXPIRES_IN_TYPE_JSON_NAME));
    }

    public String toJSON() {
        String ret = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put(TOKEN_TYPE_JSON_NAME, tokenType);
            obj.put(ACCESS_TOKEN_JSON_NAME, accessToken);
            obj.put(USERNAME_JSON_NAME, userName);
            obj.put(ISSUED_DATE_TYPE_JSON_NAME, issuedDate);
            obj.put(EXPIRES_DATE_TYPE_JSON_NAME, expiresDate);
            obj.put(EXPIRES_IN_TYPE_JSON_NAME, expiresIn);

            ret = obj.toString();
        } catch (JSONException e) {
            // Logs and returns null instead of throwing, so callers see null when serialising
            // fails.
            Log.e(Token.class.getName(), "JSON error when writing token object: " + e.getMessage());
        }
        return ret;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getAccessToken() {
        // The prefix is added on every read while the field stays raw, so a toJSON and fromJSON
        // round trip does not double it.
        return "bearer " + accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIssuedDate() {
        return issuedDate;
    }

    public void setIssuedDate(String issuedDate) {
        this.issuedDate = issuedDate;
    }

    public String getExpiresDate() {
        return expiresDate;
    }

    public void setExpiresDate(String expiresDate) {
        this.expiresDate = expiresDate;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("tokenType='%s', ", tokenType)).
                append(String.format("accessToken='%s', ", accessToken)).
                append(String.format("userName='%s', ", userName)).
                append(String.format("issuedDate='%s', ", issuedDate)).
                append(String.format("expiresDate='%s', ", expiresDate)).
                append(String.format("expiresIn='%s'", expiresIn));
        return String.format("[%s]", builder.toString());
    }

}
