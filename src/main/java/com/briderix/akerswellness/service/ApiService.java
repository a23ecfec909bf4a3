/*
 * Sends requests to a remote HTTP JSON API and reports each outcome as an event on a shared
 * EventBus. onHandleIntent reads the Api.ApiMethod extra and routes it to a builder method that
 * collects arguments from the intent and its bundle extra, resolves a Token, and calls connect.
 * connect starts a ConnectThread, which builds the URL and body from the method's templates,
 * performs the request, and hands the result to connectionSucceeded or connectionFailed. Those
 * post an ApiServiceSuccessEvent or ApiServiceFailedEvent. The running flag and the attempt
 * counter are shared by the dispatch thread, the connect threads and the retry logic.
 */
package com.briderix.akerswellness.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.util.Log;

import com.briderix.akerswellness.AkersApplication;
import com.briderix.akerswellness.R;
import com.briderix.akerswellness.model.Token;
import com.briderix.akerswellness.service.api.Api;
import com.briderix.akerswellness.util.EventBus;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide functions for accessing the API through an {@link android.app.IntentService}.
 */
public class ApiService extends IntentService {
    private static final String TAG = ApiService.class.getName();
    private static final boolean DEBUG = false;

    /**
     * Limit on connect calls before connectionFailed posts a failure. connect increments mAttempts
     * before any result arrives, so with the value 1 the first failure sees 1 < 1 as false and is
     * posted at once.
     */
    private static final int MAX_ATTEMPTS = 1;
    /**
     * Static, so it is shared by every instance of the service. connect sets it, and a success or
     * a final failure clears it; connectionFailed only retries while it is set.
     */
    private static boolean mIsRunning;

    /**
     * Both timeouts are in milliseconds (30000 ms is 30 s) and are applied to each
     * HttpURLConnection in ConnectThread.run.
     */
    public static final int READ_TIMEOUT = 30000;
    public static final int CONNECT_TIMEOUT = 30000;

    /**
     * The API server's address, unless the system property akers.api.url names another one.
     */
    public static final String DEFAULT_BASE_URL = "https://api.wellness.example/";
    public static final String BASE_URL_PROPERTY = "akers.api.url";

    /**
     * Read again for every request, so setting the property at runtime changes later requests. The
     * value is joined directly to "v1/" and the endpoint with no separator, so it needs its
     * trailing slash.
     */
    public static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }

    /**
     * Key of the Bundle extra that carries credentials and form fields. The auth token, client id,
     * record body and reference key are read straight from the intent instead.
     */
    public static final String EXTRA_BUNDLE_DATA = "Api.Service.BundleData";
    /**
     * JSON form of a Token. checkAuthTokenExtra parses it only when the session manager holds no
     * token.
     */
    public static final String EXTRA_AUTH_TOKEN = "Auth.Token";
    /**
     * Required Serializable Api.ApiMethod; onHandleIntent switches on it to pick the handler.
     */
    public static final String EXTRA_API_METHOD = "Api.Method";
    /**
     * getAccountWithId reads this as an int from the intent, but postAccountUpdateUserId reads it
     * as a long from the bundle. A caller must store it with the type and in the place its method
     * expects.
     */
    public static final String EXTRA_ACCOUNT_CLIENT_USER_ID = "Account.ClientUserId";
    /**
     * Caller-chosen long that is copied into the posted events so a subscriber can match a reply
     * to its request. Only the two record posts read it; every other request passes -1.
     */
    public static final String EXTRA_API_REF_KEY = "Api.Ref.Key";

    //Token
    public static final String EXTRA_TOKEN_EMAIL = "Token.Email";
    /**
     * postToken reads both credentials from the bundle and passes them, email first, as the body
     * format arguments.
     */
    public static final String EXTRA_TOKEN_PASSWORD = "Token.Password";

    //Account Register
    public static final String EXTRA_ACCOUNT_EMAIL = "Account.Register.Email";
    /**
     * EXTRA_ACCOUNT_EMAIL also serves as the username for the check, reverify and recover calls.
     * EXTRA_ACCOUNT_PASSWORD is also the new password for postAccountUpdatePassword.
     */
    public static final String EXTRA_ACCOUNT_PASSWORD = "Account.Register.Password";
    public static final String EXTRA_ACCOUNT_FIRSTNAME = "Account.Register.Firstname";
    public static final String EXTRA_ACCOUNT_SURNAME = "Account.Register.Surname";
    public static final String EXTRA_ACCOUNT_DOB = "Account.Register.Dob";

    //Account check username
    public static final String EXTRA_ACCOUNT_REGISTER_CHECK_USERNAME = "Account.Register.Checkusername";
    public static final String EXTRA_ACCOUNT_REGISTER_USERNAME = "Account.Register.Username";

    //Account update
    public static final String EXTRA_ACCOUNT_PHONE_NUMBER = "Account.Register.PhoneNumber";
    /**
     * postAccountUpdateUserId reads the update keys from the bundle. The phone number key above is
     * read by the clinician registration and by postAccountUpdate.
     */
    public static final String EXTRA_ACCOUNT_UPDATE_FIRSTNAME = "Account.Update.Firstname";
    public static final String EXTRA_ACCOUNT_UPDATE_SURNAME = "Account.Update.Surname";
    public static final String EXTRA_ACCOUNT_UPDATE_DOB = "Account.Update.Dob";
    public static final String EXTRA_ACCOUNT_UPDATE_EXTRADATA = "Account.Update.ExtraData";

    //Results
    public static final String EXTRA_RECORD_VALUE = "Account.Record";
    /**
     * Read from the intent as a long, with -1 as the default, and sent as the first URL parameter.
     * Every record helper checks that it is present before reading it.
     */
    public static final String EXTRA_RECORD_CLIENT_ID = "Result.ClientUserId";
    /**
     * Paging token string, sent as the second URL parameter after the client id.
     */
    public static final String EXTRA_RECORD_PAGING_TOKEN = "Result.PagingToken";
    /**
     * Stored in the JSON body under "TestTakenAfter" by connectForResultSearch.
     */
    public static final String EXTRA_RECORD_SEARCH_TERMS = "Result.SearchTerms";

    //<editor-fold desc="HTTP Request Types">
    public static final String REQUEST_TYPE_POST = "POST";
    /**
     * ConnectThread passes getRequestType() to setRequestMethod and compares it with
     * REQUEST_TYPE_POST to decide whether to write a body.
     */
    public static final String REQUEST_TYPE_GET = "GET";

    @StringDef({REQUEST_TYPE_GET, REQUEST_TYPE_POST})
    public @interface RequestType{
    }
    //</editor-fold>

    //<editor-fold desc="Api Response Codes">
    public static final int API_NO_NETWORK = -1;
    /**
     * The first two are not HTTP statuses. -1 is set when no network is detected. 0 is used when a
     * success status carries a JSON "error" object, and it is also the int default left in
     * mResponseCode when an IOException happens before a status is read. The rest match HTTP
     * statuses. Statuses outside this list are still stored as they are.
     */
    public static final int API_UNKNOWN = 0;
    public static final int API_SUCCESS = 200;
    public static final int API_SUCCESS_VOID = 204;
    public static final int API_BAD_REQUEST = 400;
    public static final int API_UNAUTHORISED = 401;
    public static final int API_DENIED = 403;
    public static final int API_NOT_FOUND = 404;
    public static final int API_UNSUPPORTED_MEDIA_TYPE = 415;
    public static final int API_SERVER_ERROR = 500;

    @IntDef({API_NO_NETWORK, API_UNKNOWN, API_SUCCESS, API_SUCCESS_VOID, API_BAD_REQUEST, API_UNAUTHORISED, API_DENIED, API_NOT_FOUND, API_SERVER_ERROR, API_UNSUPPORTED_MEDIA_TYPE})
    public @interface APIResponseCode {}
    //</editor-fold>

    //<editor-fold desc="Status Code">
    public static final int STATUS_CODE_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;

    @IntDef({STATUS_FINISHED, STATUS_CODE_RUNNING, STATUS_ERROR})
    public @interface StatusCode{}
    //</editor-fold>

    private ConnectThread mConnectThread;
    /**
     * Singleton that receives every success and failure event; callers learn a request's outcome
     * only through it.
     */
    private EventBus mEventBus;
    /**
     * Counts connect calls. Only the final-failure branch of connectionFailed resets it to 0.
     */
    private int mAttempts;

    /**
     * The name is passed to IntentService for its worker thread, and the event bus singleton is
     * fetched once per service instance.
     */
    public ApiService() {
        super(ApiService.class.getName());

        mAttempts = 0;
        mEventBus = EventBus.getInstance();
    }

    private static boolean isRunning(){
        return mIsRunning;
    }

    /**
     * Requests without a reference key go through here and use -1L.
     */
    private void connect(Api.ApiMethod apiMethod, Token authToken, @Nullable String[] urlParams, Object... params){
        connect(apiMethod, authToken, -1L, urlParams, params);
    }

    /**
     * Returns at once. The result arrives later as an event posted from the new thread, not from
     * the caller's thread.
     */
    private void connect(Api.ApiMethod apiMethod, Token authToken, long ref, @Nullable String[] urlParams, Object... params){
        mConnectThread = new ConnectThread(apiMethod, authToken, ref, urlParams, params);
        mConnectThread.start();

        mIsRunning = true;
        mAttempts++;
    }

    /**
     * While the flag is set and attempts remain, the request is sent again. Otherwise the flag and
     * counter are cleared and a failure event is posted that carries the response code, the error
     * fields and a text form of the request.
     */
    private void connectionFailed(Api.ApiMethod apiMethod, long ref, Token authToken, @APIResponseCode int apiResponseCode, String errorName, String errorMessage, String[] urlParams, Object... params){
        if(isRunning() && mAttempts < MAX_ATTEMPTS){
            connect(apiMethod, authToken, urlParams, params);
        }
        else{
            mIsRunning = false;

            // The raw request text is built from the body parameters only; URL parameters are not
            // included.
            mEventBus.post(new ApiServiceFailedEvent(apiMethod.getEvent(), apiResponseCode, ref, errorName, errorMessage, getRawRequestString(apiMethod, params)));

            mAttempts = 0;
        }
    }

    /**
     * Builds a log-style description of a request. For request type "POST", endpoint "e" and
     * params {"a","b"}, the result is "POST -> [e] {ab}": params are joined with no separator, and
     * the endpoint is the template before URL parameters are filled in.
     */
    private String getRawRequestString(Api.ApiMethod apiMethod, Object... params) {
        StringBuilder builder = new StringBuilder();

        builder.append(apiMethod.getRequestType()).append(" -> ");
        builder.append("[");
        builder.append(apiMethod.getUrlEndPoint());
        builder.append("]");
        builder.append(" {");
        for(Object param : params)
            builder.append(param);
        builder.append("}");

        return builder.toString();
    }

    /**
     * Classifies the body by its first character after trimming. "[..." becomes a JSONArray and
     * "{..." a JSONObject. Other text, such as "true", is passed on as a String. A null or empty
     * body gives a null result. If parsing throws, every result stays null and a success event is
     * still posted with the raw string.
     */
    private void connectionSucceeded(Api.ApiMethod apiMethod, long ref, String response, Object urlParam, Object... params){
        mIsRunning = false;
        JSONObject resultObject = null;
        JSONArray resultArray = null;
        Object returnedResponseObject = null;

        if(response != null && response.length() > 0){
            try {
                // The trimmed string is also what subscribers get back from getResultString.
                response = response.trim();
                if(response.length() > 0){
                    if(response.charAt(0) == '['){
                        resultArray = new JSONArray(response);
                    }
                    else if(response.charAt(0) == '{'){
                        resultObject = new JSONObject(response);
                    }
                    else{
                        returnedResponseObject = response;
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error when converting API response to JSON", e);
            }
        }

        // A JSON object containing an "error" key is reported as a failure.
        if(resultObject != null) {
            // A JSONObject result uses the Object constructor, so getResultObject returns it and
            // hasResultArray is false.
            if (!resultObject.has("error")) {
                mEventBus.post(new ApiServiceSuccessEvent(apiMethod.getEvent(), resultObject, ref, response, params));
            } else {
                // optString gives "" for a missing key, so a body of {"error":"x"} yields error
                // name "x" and an empty message.
                mEventBus.post(new ApiServiceFailedEvent(apiMethod.getEvent(), API_UNKNOWN, ref, resultObject.optString("error"), resultObject.optString("error_description"), getRawRequestString(apiMethod, params)));
            }
        }
        else if(resultArray != null) {
            // The static type JSONArray selects the array constructor, which makes hasResultArray
            // true.
            mEventBus.post(new ApiServiceSuccessEvent(apiMethod.getEvent(), resultArray, ref, response, params));
        }
        else {
            // Reached for plain text, and for null when the body was empty or unparsable.
            mEventBus.post(new ApiServiceSuccessEvent(apiMethod.getEvent(), returnedResponseObject, ref, response, params));
        }
    }

    /**
     * Returns false when there is no active network, as well as when the active one is not
     * connected.
     */
    public static boolean checkNetworkStatus(Context context){
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Starts a new thread and returns at once, so the dispatch runs outside the IntentService
     * worker. Every IllegalArgumentException thrown by the switch or the handlers is raised on
     * that new thread, not in the code that started the service.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(intent.hasExtra(EXTRA_API_METHOD)){
                    // The extra must hold an Api.ApiMethod; any other Serializable fails this
                    // cast.
                    Api.ApiMethod apiMethod = (Api.ApiMethod) intent.getSerializableExtra(EXTRA_API_METHOD);

                    switch(apiMethod){
                        case TOKEN:
                            postToken(intent);
                            break;
                        case ACCOUNT:
                            getAccount(intent);
                            break;
                        case ACCOUNT_ID:
                            getAccountWithId(intent);
                            break;
                        case ACCOUNT_CLIENTS:
                            getAccountClients(intent);
                            break;
                        case ACCOUNT_REGISTER:
                            postAccountRegister(intent);
                            break;
                        case ACCOUNT_REGISTER_CHECK_USERNAME:
                            postAccountRegisterCheckUsername(intent);
                            break;
                        case ACCOUNT_UPDATE:
                            postAccountUpdate(intent);
                            break;
                        case ACCOUNT_UPDATE_USER_ID:
                            postAccountUpdateUserId(intent);
                            break;
                        case POST_RESULTS_OXICHEK_CLIENT_ID:
                            postOxiRecord(intent);
                            break;
                        case POST_RESULTS_KETOCHEK_CLIENT_ID:
                            postKetoRecord(intent);
                            break;
                        case RESULTS_OXICHEK_CLIENT_ID:
                            getLatestOxiRecord(intent);
                            break;
                        case RESULTS_KETOCHEK_CLIENT_ID:
                            getLatestKetoRecord(intent);
                            break;
                        case RESULTS_OXICHEK_LIST_CLIENT_ID:
                            getOxiChekList(intent);
                            break;
                        case RESULTS_KETOCHEK_LIST_CLIENT_ID:
                            getKetoChekList(intent);
                            break;
                        case RESULTS_OXICHEK_LIST_CLIENT_ID_PAGING_TOKEN:
                            getOxiChekListRow(intent);
                            break;
                        case RESULTS_KETOCHEK_LIST_CLIENT_ID_PAGING_TOKEN:
                            getKetoChekListRow(intent);
                            break;
                        case RESULTS_OXICHEK_LIST_CLIENT_ID_SEARCH_TERMS:
                            getOxiChekListSearch(intent);
                            break;
                        case RESULTS_KETOCHEK_LIST_CLIENT_ID_SEARCH_TERMS:
                            getKetoChekListSearch(intent);
                            break;
                        case GET_CONFIGURATION_VALUES:
                            getConfigurationValues(intent);
                            break;
                        case ACCOUNT_REGISTER_CLINICIAN:
                            postAccountRegisterClinician(intent);
                            break;
                        case ACCOUNT_REVERIFY_USERNAME:
                            postAccountReverifyUsername(intent);
                            break;
                        case ACCOUNT_RECOVER_USERNAME:
                            postAccountRecoverUsername(intent);
                            break;
                        case ACCOUNT_UPDATE_PASSWORD:
                            postAccountUpdatePassword(intent);
                            break;
                        default:
                            // Reached by enum constants that have no handler case above.
                            throw new IllegalArgumentException("The extra value: EXTRA_API_METHOD was invalid");
                    }
                }
                else{
                    throw new IllegalArgumentException("The extra value: EXTRA_API_METHOD must be supplied to the API Service");
                }
            }
        }).start();
    }

    /**
     * Same check as the static version, using the service's own context; ConnectThread calls this
     * one.
     */
    private boolean checkNetworkStatus(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnected();
    }

    //<editor-fold desc="API Call Methods">
    private void postToken(Intent intent) throws IllegalArgumentException {
        // Needs the bundle extra, because getString is called on it directly. No token is passed,
        // and ConnectThread also skips the Authorization header for TOKEN.
        Bundle bundleData = intent.getBundleExtra(EXTRA_BUNDLE_DATA);

        String email = bundleData.getString(EXTRA_TOKEN_EMAIL);
        String password = bundleData.getString(EXTRA_TOKEN_PASSWORD);

        connect(Api.ApiMethod.TOKEN, null, null, email, password);
    }

    private void getAccount(Intent intent) {
        // Needs only a token; the endpoint takes no URL parameters and no body.
        Token authToken = checkAuthTokenExtra(intent);

        connect(Api.ApiMethod.ACCOUNT, authToken, null);
    }

    /**
     * The presence check runs first, so the -1 default applies only if the extra was stored with a
     * type other than int.
     */
    private void getAccountWithId(Intent intent){
        Token authToken = checkAuthTokenExtra(intent);

        if(!intent.hasExtra(EXTRA_ACCOUNT_CLIENT_USER_ID))
            throw new IllegalArgumentException("The extra value: 'EXTRA_ACCOUNT_CLIENT_USER_ID' must be supplied when attempting to call v1/account/{id}");
        int clientUserId = intent.getIntExtra(EXTRA_ACCOUNT_CLIENT_USER_ID, -1);


        connect(Api.ApiMethod.ACCOUNT_ID, authToken, new String[]{ String.valueOf(clientUserId) });
    }

    /**
     * Same shape as getAccount: a token and no parameters.
     */
    private void getAccountClients(Intent intent){
        Token authToken = checkAuthTokenExtra(intent);

        connect(Api.ApiMethod.ACCOUNT_CLIENTS, authToken, null);
    }

    /**
     * Requires a token through checkAuthTokenExtra. org.json's put removes the key when the value
     * is null, so bundle fields that are missing are left out of the JSON rather than sent as
     * null. After a JSONException the partly filled object is still sent.
     */
    private void postAccountRegister(Intent intent){
        Token authToken = checkAuthTokenExtra(intent);
        Bundle bundleData = intent.getBundleExtra(EXTRA_BUNDLE_DATA);
        JSONObject newUserJson = new JSONObject();

        try {
            newUserJson.put("UserName", bundleData.getString(EXTRA_ACCOUNT_EMAIL));
            newUserJson.put("Password", bundleData.getString(EXTRA_ACCOUNT_PASSWORD));
            newUserJson.put("Firstname", bundleData.getString(EXTRA_ACCOUNT_FIRSTNAME));
            newUserJson.put("Surname", bundleData.getString(EXTRA_ACCOUNT_SURNAME));
            newUserJson.put("DateOfBirth", bundleData.getString(EXTRA_ACCOUNT_DOB));
        } catch (JSONException e) {
            Log.e(TAG, "Error creating new user JSON", e);
        }

        connect(Api.ApiMethod.ACCOUNT_REGISTER, authToken, null, newUserJson.toString());
    }

    /**
     * Sent without a token. It carries a phone number where the user registration carries a date
     * of birth.
     */
    private void postAccountRegisterClinician(Intent intent){
        Bundle bundleData = intent.getBundleExtra(EXTRA_BUNDLE_DATA);
        JSONObject clinicianJSON = new JSONObject();

        try{
            clinicianJSON.put("UserName", bundleData.getString(EXTRA_ACCOUNT_EMAIL));
            clinicianJSON.put("Password", bundleData.getString(EXTRA_ACCOUNT_PASSWORD));
            clinicianJSON.put("Firstname", bundleData.getString(EXTRA_ACCOUNT_FIRSTNAME));
            clinicianJSON.put("Surname", bundleData.getString(EXTRA_ACCOUNT_SURNAME));
            clinicianJSON.put("PhoneNumber", bundleData.getString(EXTRA_ACCOUNT_PHONE_NUMBER));
        } catch (Exception e) {
            Log.e(TAG, "Error creating new clinician JSON", e);
        }

        connect(Api.ApiMethod.ACCOUNT_REGISTER_CLINICIAN, null, null, clinicianJSON.toString());
    }

    /**
     * The identifier is URL-encoded into the endpoint by ConnectThread; there is no body and no
     * token.
     */
    private void postAccountReverifyUsername(Intent intent){
        Bundle bundleData = intent.getBundleExtra(EXTRA_BUNDLE_DATA);
        String userIdentifier = bundleData.getString(EXTRA_ACCOUNT_EMAIL);

        connect(Api.ApiMethod.ACCOUNT_REVERIFY_USERNAME, null, new String[]{userIdentifier});
    }

    /**
     * Same inputs as reverify; only the API method differs.
     */
    private void postAccountRecoverUsername(Intent intent){
        Bundle bundleData = intent.getBundleExtra(EXTRA_BUNDLE_DATA);
        String userIdentifier = bundleData.getString(EXTRA_ACCOUNT_EMAIL);

        connect(Api.ApiMethod.ACCOUNT_RECOVER_USERNAME, null, new String[]{userIdentifier});
    }

    /**
     * The new password goes into the URL as a URL-encoded parameter, not into the body.
     */
    private void postAccountUpdatePassword(Intent intent){
        Token authToken = checkAuthTokenExtra(intent);

        Bundle bundleData = intent.getBundleExtra(EXTRA_BUNDLE_DATA);
        String newPass = bundleData.getString(EXTRA_ACCOUNT_PASSWORD);

        connect(Api.ApiMethod.ACCOUNT_UPDATE_PASSWORD, authToken, new String[]{newPass});
    }

    /**
     * No token; the username taken from EXTRA_ACCOUNT_EMAIL becomes the only URL parameter.
     */
    private void postAccountRegisterCheckUsername(Intent intent){
        Bundle bundleData = intent.getBundleExtra(EXTRA_BUNDLE_DATA);
        String username = bundleData.getString(EXTRA_ACCOUNT_EMAIL);

        connect(Api.ApiMethod.ACCOUNT_REGISTER_CHECK_USERNAME, null, new String[] {username});
    }

    /**
     * Updates the account behind the token, so no user id is placed in the URL. ExtraData is
     * always an empty JSON object.
     */
    private void postAccountUpdate(Intent intent){
        Token authToken = checkAuthTokenExtra(intent);
        Bundle bundleData = intent.getBundleExtra(EXTRA_BUNDLE_DATA);
        JSONObject userJSON = new JSONObject();

        try{
            userJSON.put("Firstname", bundleData.getString(EXTRA_ACCOUNT_FIRSTNAME));
            userJSON.put("Surname", bundleData.getString(EXTRA_ACCOUNT_SURNAME));
            userJSON.put("PhoneNumber", bundleData.getString(EXTRA_ACCOUNT_PHONE_NUMBER));
            userJSON.put("ExtraData", new JSONObject());
        } catch (Exception e) {
            Log.e(TAG, "Error creating new clinician JSON", e);
        }

        connect(Api.ApiMethod.ACCOUNT_UPDATE, authToken, null, userJSON.toString());
    }

    /**
     * The id comes from the bundle as a long, and -1 is used when it is missing. connect is inside
     * the try block, so a JSONException here sends no request and posts no event.
     */
    private void postAccountUpdateUserId(Intent intent){
        Token authToken = checkAuthTokenExtra(intent);

        Bundle bundleData = intent.getBundleExtra(EXTRA_BUNDLE_DATA);
        String clientUserId = String.valueOf(bundleData.getLong(EXTRA_ACCOUNT_CLIENT_USER_ID, -1));
        String firstname = bundleData.getString(EXTRA_ACCOUNT_UPDATE_FIRSTNAME);
        String surname = bundleData.getString(EXTRA_ACCOUNT_UPDATE_SURNAME);
        String dob = bundleData.getString(EXTRA_ACCOUNT_UPDATE_DOB);
        JSONObject methodBody = new JSONObject();

        try {
            methodBody.put("Firstname", firstname);
            methodBody.put("Surname", surname);
            methodBody.put("DateOfBirth", dob);
            methodBody.put("ExtraData", new JSONObject());

            connect(Api.ApiMethod.ACCOUNT_UPDATE_USER_ID, authToken, new String[]{clientUserId}, methodBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The record JSON string becomes the single body format argument. The ref key goes through the
     * ref overload so it is returned in the event.
     */
    private void postKetoRecord(Intent intent){
        if(!intent.hasExtra(EXTRA_RECORD_VALUE))
            throw new IllegalArgumentException("The extra value: 'EXTRA_RECORD_VALUE' must be supplied when attempting to call " + Api.ApiMethod.POST_RESULTS_KETOCHEK_CLIENT_ID.getValue());

        String recordJSON = intent.getStringExtra(EXTRA_RECORD_VALUE);
        long ref = intent.getLongExtra(EXTRA_API_REF_KEY, -1);
        connectForRecord(intent, ref, Api.ApiMethod.POST_RESULTS_KETOCHEK_CLIENT_ID, new Object[]{recordJSON});
    }

    /**
     * Same flow as postKetoRecord, with the other API method.
     */
    private void postOxiRecord(Intent intent){
        if(!intent.hasExtra(EXTRA_RECORD_VALUE))
            throw new IllegalArgumentException("The extra value: 'EXTRA_RECORD_VALUE' must be supplied when attempting to call " + Api.ApiMethod.POST_RESULTS_OXICHEK_CLIENT_ID.getValue());

        String recordJSON = intent.getStringExtra(EXTRA_RECORD_VALUE);
        long ref = intent.getLongExtra(EXTRA_API_REF_KEY, -1);

        connectForRecord(intent, ref, Api.ApiMethod.POST_RESULTS_OXICHEK_CLIENT_ID, new Object[]{recordJSON});
    }

    /**
     * These four GETs need only the client id and a token, and send no body.
     */
    private void getLatestOxiRecord(Intent intent){
        connectForRecord(intent, Api.ApiMethod.RESULTS_OXICHEK_CLIENT_ID);
    }

    private void getLatestKetoRecord(Intent intent){
        connectForRecord(intent, Api.ApiMethod.RESULTS_KETOCHEK_CLIENT_ID);
    }

    private void getOxiChekList(Intent intent){
        connectForRecord(intent, Api.ApiMethod.RESULTS_OXICHEK_LIST_CLIENT_ID);
    }

    private void getKetoChekList(Intent intent){
        connectForRecord(intent, Api.ApiMethod.RESULTS_KETOCHEK_LIST_CLIENT_ID);
    }

    /**
     * Both paging variants pass no body parameters; the client id and paging token fill the URL.
     */
    private void getOxiChekListRow(Intent intent){
        connectForRecordWithPagingToken(intent, Api.ApiMethod.RESULTS_OXICHEK_LIST_CLIENT_ID_PAGING_TOKEN, new Object[0]);
    }

    private void getKetoChekListRow(Intent intent){
        connectForRecordWithPagingToken(intent, Api.ApiMethod.RESULTS_KETOCHEK_LIST_CLIENT_ID_PAGING_TOKEN, new Object[0]);
    }

    /**
     * Both search variants share connectForResultSearch and differ only in the API method.
     */
    private void getOxiChekListSearch(Intent intent){
        connectForResultSearch(intent, Api.ApiMethod.RESULTS_OXICHEK_LIST_CLIENT_ID_SEARCH_TERMS);
    }

    private void getKetoChekListSearch(Intent intent){
        connectForResultSearch(intent, Api.ApiMethod.RESULTS_KETOCHEK_LIST_CLIENT_ID_SEARCH_TERMS);
    }

    /**
     * Unlike the connectForRecord helpers, this resolves the token before checking the client id,
     * so a missing token is reported first. A null search term is dropped by put, which leaves the
     * body as "{}".
     */
    private void connectForResultSearch(Intent intent, Api.ApiMethod apiMethod){
        Token authToken = checkAuthTokenExtra(intent);

        if(!intent.hasExtra(EXTRA_RECORD_CLIENT_ID))
            throw new IllegalArgumentException("The extra value: 'EXTRA_RECORD_CLIENT_ID' must be supplied when attempting to call " + apiMethod.getValue());

        String clientId = String.valueOf(intent.getLongExtra(EXTRA_RECORD_CLIENT_ID, -1));
        String searchTerms = intent.getStringExtra(EXTRA_RECORD_SEARCH_TERMS);
        JSONObject methodBody = new JSONObject();

        try {
            methodBody.put("TestTakenAfter", searchTerms);

            connect(apiMethod, authToken, new String[]{clientId}, methodBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes only a token; the endpoint has no parameters.
     */
    private void getConfigurationValues(Intent intent){
        Token authToken = checkAuthTokenExtra(intent);

        connect(Api.ApiMethod.GET_CONFIGURATION_VALUES, authToken, null);
    }
    //</editor-fold>

    //<editor-fold desc="Method Call Helpers">
    private void connectForRecord(Intent intent, Api.ApiMethod apiMethod){
        connectForRecord(intent, apiMethod, new Object[0]);
    }

    /**
     * Checks the client id before resolving the token, and sends it as the only URL parameter with
     * the given body params.
     */
    private void connectForRecord(Intent intent, Api.ApiMethod apiMethod, Object[] params) {
        if(!intent.hasExtra(EXTRA_RECORD_CLIENT_ID))
            throw new IllegalArgumentException("The extra value: 'EXTRA_RECORD_CLIENT_ID' must be supplied when attempting to call " + apiMethod.getValue());

        Token authToken = checkAuthTokenExtra(intent);
        String clientId = String.valueOf(intent.getLongExtra(EXTRA_RECORD_CLIENT_ID, -1));

        connect(apiMethod, authToken, new String[]{clientId}, params);
    }

    /**
     * Both extras are checked before any work is done. The URL parameters are ordered client id,
     * then paging token, to match the format placeholders in order.
     */
    private void connectForRecordWithPagingToken(Intent intent, Api.ApiMethod apiMethod, Object[] params){
        if(!intent.hasExtra(EXTRA_RECORD_CLIENT_ID))
            throw new IllegalArgumentException("The extra value: 'EXTRA_RECORD_CLIENT_ID' must be supplied when attempting to call " + apiMethod.getValue());

        if(!intent.hasExtra(EXTRA_RECORD_PAGING_TOKEN))
            throw new IllegalArgumentException("The extra value: 'EXTRA_RECORD_LAST_ROW_ID' must be supplied when attempting to call " + apiMethod.getValue());

        Token authToken = checkAuthTokenExtra(intent);
        String clientUserId = String.valueOf(intent.getLongExtra(EXTRA_RECORD_CLIENT_ID, -1));
        String pagingToken = intent.getStringExtra(EXTRA_RECORD_PAGING_TOKEN);

        connect(apiMethod, authToken, new String[] {clientUserId, pagingToken}, params);
    }

    /**
     * Same as the three-argument form, but it forwards the caller's reference key instead of -1.
     */
    private void connectForRecord(Intent intent, long ref, Api.ApiMethod apiMethod, Object[] params){
        if(!intent.hasExtra(EXTRA_RECORD_CLIENT_ID))
            throw new IllegalArgumentException("The extra value: 'EXTRA_RECORD_CLIENT_ID' must be supplied when attempting to call " + apiMethod.getValue());

        Token authToken = checkAuthTokenExtra(intent);
        String clientId = String.valueOf(intent.getLongExtra(EXTRA_RECORD_CLIENT_ID, -1));

        connect(apiMethod, authToken, ref, new String[]{clientId}, params);
    }
    //</editor-fold>

    private Token checkAuthTokenExtra(Intent intent){
        // The session manager's token always takes precedence, and the intent extra is only a
        // fallback.
        Token authToken = null;
        AkersApplication akersApplication = (AkersApplication) getApplicationContext();

        authToken = akersApplication.getUserSessionManager().getAuthToken();

        if(authToken == null){
            //No session token, so fall back to the one supplied with the intent
            if(intent.hasExtra(EXTRA_AUTH_TOKEN)) {
                Token tempToken = new Token();
                try {
                    tempToken.fromJSON(intent.getStringExtra(EXTRA_AUTH_TOKEN));
                    authToken = tempToken;
                } catch (JSONException e) {
                    Log.e(TAG, "Error creating token from JSON", e);
                }
            }

            // Throws only when there is neither a session token nor an extra. If the extra is
            // present but fails to parse, null is returned and the request goes out without an
            // Authorization header.
            if(authToken == null && !intent.hasExtra(EXTRA_AUTH_TOKEN)){
                throw new IllegalArgumentException("The extra value: 'EXTRA_AUTH_TOKEN' must be supplied when attempting to connect to the API");
            }
        }

        return authToken;
    }

    /**
     * readLine drops line breaks, so a body of "a\nb" is returned as "ab". The reader uses the
     * platform's default charset.
     */
    private String getResponse(InputStream inputStream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        return response.toString();
    }

    public class ApiServiceException extends Exception {
        private static final long serialVersionUID = 1L;

        public ApiServiceException(String message) {
            super(message);
        }

        public ApiServiceException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }

    /**
     * Holds one attempt's request inputs and outcome. Each connect creates a new one, and run
     * reports back through connectionSucceeded or connectionFailed.
     */
    private class ConnectThread extends Thread{
        private String mUrlEndPoint;
        private Api.ApiMethod mAPIMethod;
        private String[] mUrlParams;
        private Object[] mParams;
        private boolean mSuccessful;
        private String mResponse;
        @APIResponseCode private int mResponseCode;
        private String mErrorName;
        private String mErrorMessage;
        private Token mAuthToken;
        private long mApiRefKey;

        /**
         * mResponseCode is not set here and keeps its int default of 0 (API_UNKNOWN) until run
         * assigns it.
         */
        public ConnectThread(Api.ApiMethod apiMethod, Token authToken, long ref, @Nullable String[] urlParams, Object... bodyParams){
            mUrlEndPoint = apiMethod.getUrlEndPoint();
            mAPIMethod = apiMethod;
            mUrlParams = urlParams;
            mParams = bodyParams;
            mSuccessful = false;

            mErrorName = "";
            mErrorMessage = "";
            mAuthToken = authToken;
            mApiRefKey = ref;
        }

        @Override
        public void run() {
            // Names the thread "ConnectThread" so it can be told apart in logs and thread dumps.
            setName("ConnectThread");

            if(checkNetworkStatus()) {
                HttpURLConnection urlConnection = null;

                try {
                    // When the endpoint is null, no request is made and mSuccessful stays false,
                    // so a failure with code 0 is reported.
                    if (mUrlEndPoint != null) {
                        URL url;
                        String newUrlEndPoint;

                        // A versioned method has "v1/" inserted between the base URL and its
                        // endpoint template.
                        if(mAPIMethod.isVersioned())
                            newUrlEndPoint = getBaseUrl().concat("v1/").concat(mAPIMethod.getUrlEndPoint());
                        else
                            newUrlEndPoint = getBaseUrl().concat(mAPIMethod.getUrlEndPoint());

                        // The body template is filled with the params through String.format. For a
                        // template of "%s" with a record JSON string, the body is that string
                        // unchanged.
                        String requestBody = "";

                        if(mAPIMethod.hasRequestBody())
                            requestBody = mAPIMethod.getRequestBody();

                        if(mParams != null && mParams.length > 0)
                            requestBody = String.format(requestBody, mParams);

                        // Each URL param is URL-encoded and passed as a separate format argument.
                        // An empty array formats nothing, but placeholders left without a value
                        // make String.format throw.
                        if(mUrlParams != null) {
                            // URLEncoder turns a space into "+" and "@" into "%40", so "a b@c" is
                            // inserted as "a+b%40c".
                            String[] encodedUrlParams = new String[mUrlParams.length];
                            for (int i = 0; i < mUrlParams.length; i++)
                                encodedUrlParams[i] = URLEncoder.encode(String.valueOf(mUrlParams[i]), "UTF-8");
                            // The cast spreads the array into separate format arguments instead of
                            // passing it as one argument.
                            newUrlEndPoint = String.format(newUrlEndPoint, (Object[]) encodedUrlParams);
                        }

                        url = new URL(newUrlEndPoint);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setReadTimeout(READ_TIMEOUT);
                        urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

                        // Sends the raw access token as the header value, with no scheme prefix.
                        if(mAPIMethod != Api.ApiMethod.TOKEN && mAuthToken != null) {
                            urlConnection.setRequestProperty("Authorization", mAuthToken.getAccessToken());
                        }
                        // The JSON content type is set on every request, including GET requests
                        // that have no body.
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestMethod(mAPIMethod.getRequestType());

                        // Only POST writes a body, encoded as UTF-8, before the status is read.
                        if(mAPIMethod.getRequestType() == REQUEST_TYPE_POST){
                            urlConnection.setDoOutput(true);
                            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                            wr.write(requestBody.getBytes("UTF-8"));
                            wr.flush();
                            wr.close();
                        }
                        else{
                            urlConnection.setDoInput(true);
                        }

                        // Reading the status sends the request and waits for the reply, bounded by
                        // the read timeout.
                        mResponseCode = urlConnection.getResponseCode();
                        // Any status below 400 counts as success. Statuses of 400 and above are
                        // read from the error stream.
                        if(mResponseCode < 400) {
                            mResponse = getResponse(urlConnection.getInputStream());
                            mSuccessful = true;
                        } else {
                            // A reply without a body has no error stream, and no message.
                            InputStream errorStream = urlConnection.getErrorStream();
                            mResponse = errorStream != null ? getResponse(errorStream) : "";

                            // "error_description" is preferred over "Message", and the error name
                            // comes from "error". A body of {"Message":"x"} gives message "x" and
                            // an empty name. A body that is not JSON, including "", becomes the
                            // message as it is.
                            try {
                                JSONObject errorJO = new JSONObject(mResponse);
                                if(errorJO.has("error_description"))
                                    mErrorMessage = errorJO.getString("error_description");
                                else if(errorJO.has("Message"))
                                    mErrorMessage = errorJO.getString("Message");

                                if(errorJO.has("error"))
                                    mErrorName = errorJO.getString("error");
                            }catch (JSONException e){
                                Log.e(TAG, "Error when trying to create the error stream JSON object", e);
                                mErrorMessage = mResponse;
                            }
                        }
                    }
                } catch (IOException e) {
                    if(e instanceof SocketTimeoutException){
                    }

                    // Malformed URLs and encoding errors are IOExceptions too, so they arrive
                    // here. mResponseCode keeps any status already read, or 0 if none was.
                    mSuccessful = false;
                    Log.e(TAG, "An IOException occured during the API connect thread", e);
                } finally {
                    // Runs on every exit from the try, including exceptions, so the connection is
                    // always released.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
            else{
                // No request is attempted; the failure reports code -1 along with this message.
                mSuccessful = false;
                mResponseCode = API_NO_NETWORK;
                mErrorMessage = "No network connection detected when attempting to connect to the API";
            }

            // Both callbacks run on this thread, so events are posted from the ConnectThread.
            if(mSuccessful) {
                connectionSucceeded(mAPIMethod, mApiRefKey, mResponse, mUrlParams, mParams);
            } else {
                connectionFailed(mAPIMethod, mApiRefKey, mAuthToken, mResponseCode, mErrorName, mErrorMessage, mUrlParams, mParams);
            }
        }
    }

    /**
     * Exactly one of the result fields is set, depending on which public constructor was used. The
     * result string is the trimmed raw body, and the params are the body arguments of the request.
     */
    public static class ApiServiceSuccessEvent{
        private int mEventType;
        private Object mResultObject;
        private JSONArray mResultJSONArray;
        private String mResultString;
        private Object[] mParams;
        private long mApiRefKey;

        /**
         * Shared setup for both public constructors; each then sets its own result field.
         */
        private ApiServiceSuccessEvent(int eventType, long ref, String resultString, Object[] params){
            mEventType = eventType;
            mResultString = resultString;
            mParams = params;
            mApiRefKey = ref;
        }

        /**
         * Used for JSONObject, String and null results; hasResultArray stays false.
         */
        public ApiServiceSuccessEvent(int eventType, Object resultObject, long ref, String resultString, Object[] params){
            this(eventType, ref, resultString, params);
            mResultObject = resultObject;
        }

        /**
         * The only constructor that makes hasResultArray return true.
         */
        public ApiServiceSuccessEvent(int eventType, JSONArray resultJSONArray, long ref, String resultString, Object[] params){
            this(eventType, ref, resultString, params);
            mResultJSONArray = resultJSONArray;
        }

        public int getEventType() {
            return mEventType;
        }

        public Object getResultObject() {
            return mResultObject;
        }

        public JSONArray getResultJSONArray() {
            return mResultJSONArray;
        }

        public String getResultString(){
            return mResultString;
        }

        public Object[] getParams(){
            return mParams;
        }

        /**
         * Lets a subscriber pick getResultJSONArray or getResultObject without checking the
         * result's type.
         */
        public boolean hasResultArray(){
            return mResultJSONArray != null;
        }

        public long getApiRefKey() {
            return mApiRefKey;
        }

        /**
         * Lets a subscriber replace the reference key carried by the event after it is posted.
         */
        public void setApiRefKey(long apiRefKey) {
            mApiRefKey = apiRefKey;
        }
    }

    /**
     * Carries the response code, the server's error name and message, and a text form of the
     * request for diagnostics.
     */
    public static class ApiServiceFailedEvent{
        private int mEventType;
        @APIResponseCode private int mApiResponseCode;
        private String mErrorName;
        private String mErrorMessage;
        private String mRaw;
        private long mApiRefKey;

        /**
         * The response code may be any HTTP status, not only the annotated constants, because
         * ConnectThread stores the status it received.
         */
        public ApiServiceFailedEvent(int eventType, @APIResponseCode int apiResponseCode, long ref, String errorName, String errorMessage, String raw){
            mEventType = eventType;
            mApiResponseCode = apiResponseCode;
            mErrorName = errorName;
            mErrorMessage = errorMessage;
            mApiRefKey = ref;
            mRaw = raw;
        }

        public int getEventType() {
            return mEventType;
        }

        public @APIResponseCode int getApiResponseCode(){
            return mApiResponseCode;
        }

        public String getErrorName() {
            return mErrorName;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }

        /**
         * Only -1 and 500 map to their own strings. Every other code, including 401 and 404, maps
         * to the generic unknown-error string.
         */
        public int getErrorMessageResource(){
            int messageResource;

            switch(mApiResponseCode){
                case API_NO_NETWORK:
                    messageResource = R.string.error_api_no_network;
                    break;
                case API_SERVER_ERROR:
                    messageResource = R.string.error_api_500;
                    break;
                default:
                    messageResource = R.string.error_api_unknown;
                    break;
            }

            return messageResource;
        }

        public long getApiRefKey() {
            return mApiRefKey;
        }

        public void setApiRefKey(long apiRefKey) {
            mApiRefKey = apiRefKey;
        }

        /**
         * Holds the text from getRawRequestString, so it shows the endpoint template and the
         * concatenated body params.
         */
        public String getRawRequest(){
            return mRaw;
        }
    }
}
