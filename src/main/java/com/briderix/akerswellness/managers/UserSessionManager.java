package com.briderix.akerswellness.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.briderix.akerswellness.LoginActivity;
import com.briderix.akerswellness.database.IClinicianPasswordDAO;
import com.briderix.akerswellness.model.Token;
import com.briderix.akerswellness.model.dao.ClinicianPasswordDAO;

import org.json.JSONException;

public class UserSessionManager {

    private static final String TAG = "UserSessionManager";

	private static final boolean DEBUG = false;

	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private Context context;
	
	// Shared Pref mode
	private static final int PRIVATE_MODE = 0;

	// Sharedpref file name
	private static final String PREFER_NAME = "AkersWellnessPref";

	private static final String IS_USER_LOGGED_IN = "com.briderix.akerswellness.IsUserLoggedIn";

	private static final String USER_SESSION_STATE = "com.briderix.akerswellness.UserSessionState";

	private static final String USER_SESSION_AUTH_TOKEN = "com.briderix.akerswellness.UserSessionAuthToken";

	private static final String USER_SESSION_AUTH_TOKEN_JSON = "com.briderix.akerswellness.UserSessionAuthTokenJSON";

	// Exported user session states
	public static final int USER_SESSION_STATE_NONE = 0;
	public static final int USER_SESSION_STATE_ONLINE = 1;
	public static final int USER_SESSION_STATE_OFFLINE = 2;

	public UserSessionManager(Context context){
		this.context = context;
		pref = this.context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
		// Every new manager clears the login flag, so a session only lasts while this object is
		// alive and a later instance starts logged out.
		reset();

	}
	
	/**
	 * Create login session 
	 * */
	public void createUserLoginSession(Token authToken){
        Log.d(TAG, "Logging in user");
		
		// Storing login value as TRUE
		editor = pref.edit();

		// Update User session
		editor.putInt(USER_SESSION_STATE, USER_SESSION_STATE_ONLINE);

		// Store the auth token
		editor.putString(USER_SESSION_AUTH_TOKEN, authToken.getAccessToken());

		// Both the raw access token and the full token as JSON are stored, and getAuthToken
		// rebuilds the token from the JSON.
		editor.putString(USER_SESSION_AUTH_TOKEN_JSON, authToken.toJSON());

		editor.putBoolean(IS_USER_LOGGED_IN, true);

		// commit changes
		editor.commit();

        logPref();
	}	

	/**
	 * Check login method will check user login status
	 * If false it will redirect user to login page
	 * Else it returns true
	 * */
	public boolean checkLogin(){
		boolean isUserLoggedIn = true;

		// Check login status
		if(!this.isUserLoggedIn()){
			// user is not logged in redirect him to Login Activity
			Intent i = new Intent(context, LoginActivity.class);
			// Closing all the Activities from stack
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Add new Flag to start new Activity
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Starting Login Activity
			context.startActivity(i);
			isUserLoggedIn = false;
		}

		return isUserLoggedIn;
	}

	public Token getAuthToken() {
		// Returns null when no token was ever stored, and also when the stored JSON cannot be
		// parsed.
		if(pref.contains(USER_SESSION_AUTH_TOKEN_JSON)){
			Token token = null;
			try {
				token = new Token(pref.getString(USER_SESSION_AUTH_TOKEN_JSON,
						""));
			} catch (JSONException e) {
                Log.e("UserSessionManager", "Error getting the auth token from preferences", e);
			}
			return token;
		}
		return null;
	}


    public void logoutCurrentUser(){
        Log.d(TAG, "Logging user out, cleared session state. Redirecting back to LoginActivity");

        // Clear any user sensitive data
        reset();

        // clear any passwords stored in session
        IClinicianPasswordDAO clinicianPasswordDAO = new ClinicianPasswordDAO(context);
        // Saved passwords are wiped together with the session state before going back to the login
        // screen.
        clinicianPasswordDAO.clearPasswords();

        // Redirect to login page
        Intent i = new Intent(context, LoginActivity.class);

        // Closing all the Activities from stack
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Starting Login Activity
        context.startActivity(i);
    }
	
	/**
	 * Quick check for login
	 * **/
	// Get Login State
	public boolean isUserLoggedIn(){
		return pref.getBoolean(IS_USER_LOGGED_IN, false);
	}

	/**
	 * Overwrites the state and the login flag and removes the stored token.
	 */
	public void reset(){
		// Storing login value as FALSE
		editor = pref.edit();

		// Update User session
		editor.putInt(USER_SESSION_STATE, USER_SESSION_STATE_NONE);
		editor.putBoolean(IS_USER_LOGGED_IN, false);
		editor.remove(USER_SESSION_AUTH_TOKEN);
		editor.remove(USER_SESSION_AUTH_TOKEN_JSON);

		// commit changes
		editor.commit();
	}

    private void logPref(){
    }
}
