package com.briderix.akerswellness.model;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides the data structure to store common user information for a mobile application user. An
 * abstract class for specialized user accounts (such as a client or a clinician).
 */
public abstract class User implements IAkersObject, Comparable<User> {
    /*
     * JSON name constants
     */
    private static final String USER_ID_JSON_NAME = "UserId";
    /**
     * Each constant is a key in the JSON exchanged by toJSON and fromJson; renaming one breaks
     * reading of data written under the old key.
     */
    private static final String ROLES_JSON_NAME = "Roles";
    /**
     * The email address is read and written under the "UserName" key, not under a key named for
     * email.
     */
    private static final String EMAIL_JSON_NAME = "UserName";
    private static final String PHOTURL_JSON_NAME = "PhotoUrl";
    private static final String FIRSTNAME_JSON_NAME = "Firstname";
    private static final String SURNAME_JSON_NAME = "Surname";
    private static final String DOB_JSON_NAME = "DateOfBirth";
    private static final String PHONE_JSON_NAME = "PhoneNumber";
    private static final String MARKETING_JSON_NAME = "ReceiveMarketing";
    private static final String EXTRADATA_JSON_NAME = "ExtraData";

    /*
     * Account management
     */
    private long localId;
    private long userId;
    private String emailAddress;
    private UserAccount userAccount;
    protected UserExtraData userExtraData;
    /**
     * Shared by reference with userExtraData, so a put through either one is seen by the other and
     * by toJSON.
     */
    protected HashMap<String, Object> extraData;

    /**
     * Wraps the map it is given without copying it, so writes land in the owning User's extraData
     * map.
     */
    protected abstract class ExtraData {
        private HashMap<String, Object> extraData;

        public ExtraData(HashMap<String, Object> extraData) {
            this.extraData = extraData;
        }

        public void put(String jsonName, Object value) {
            extraData.put(jsonName, value);
        }

        public Object getValue(String jsonKey) {
            return extraData.get(jsonKey);
        }
    }

    public class UserExtraData extends ExtraData {

        public UserExtraData(HashMap<String, Object> extraData) {
            super(extraData);
        }
    }

    /**
     * A new user starts with localId -1, meaning it has no local database row yet.
     */
    public User(AccountType accountType) {
        this.localId = -1;
        UserAccount userAccount = new UserAccount(accountType);
        this.setUserAccount(userAccount);
        this.extraData = new HashMap<>();
        this.userExtraData = new UserExtraData(extraData);
    }

    /**
     * Takes its fields from the user that fromJson reads from the string.
     */
    public User(String jsonValue) throws JSONException {
        this(AccountType.CLIENT);
        User parsedUser = fromJson(jsonValue);
        this.setUserId(parsedUser.getUserId());
        this.setEmailAddress(parsedUser.getEmailAddress());
        this.setUserAccount(parsedUser.getUserAccount());
        this.extraData.putAll(parsedUser.extraData);
    }

    /**
     * Produce a JSON representation of the User data object.
     *
     * @return String of user object in JSON notation
     */
    public String toJSON() {
        String result = null;
        JSONObject userObject = new JSONObject();
        try {
            /*
             * User account control
             */
            JSONArray userRoles = new JSONArray();
            // Only the account type is written as a single-element Roles array; fromJson reads
            // only element 0 back.
            userRoles.put(userAccount.getAccountType().name());
            userObject.put(ROLES_JSON_NAME, userRoles);
            userObject.put(EXTRADATA_JSON_NAME, extraDataToJson(extraData));
            userObject.put(USER_ID_JSON_NAME, userId);
            userObject.put(EMAIL_JSON_NAME, emailAddress);
            userObject.put(FIRSTNAME_JSON_NAME, userAccount.getFirstName());
            userObject.put(SURNAME_JSON_NAME, userAccount.getLastName());
            userObject.put(PHOTURL_JSON_NAME, userAccount.getPhotoUrl());
            userObject.put(DOB_JSON_NAME, userAccount.getDob());
            userObject.put(PHONE_JSON_NAME, userAccount.getPhoneNumber());
            // isMarketingOptOut is written under "ReceiveMarketing", and fromJson feeds the same
            // key into setMarketingOptOut, so a round trip keeps the value.
            userObject.put(MARKETING_JSON_NAME, userAccount.isMarketingOptOut());
            result = userObject.toString();

        } catch (JSONException exception) {
            // Logging the error message and returning a null object
            Log.e(User.class.getName(), "JSON error when writing token object", exception);
        }
        // Null when any put fails, so callers must handle a null result.
        return result;
    }

    /*
     * Converts a JSONObject to a User object
     */
    public static User fromJson(JSONObject jsonObject) throws JSONException {
        User resultUser;
        // Get the user type
        String userTypeString = "none";
        // A missing or empty Roles array leaves the type as "none", which the valueOf step below
        // turns into CLIENT.
        try {
            JSONArray rolesJsonArray = jsonObject.getJSONArray(ROLES_JSON_NAME);
            userTypeString = rolesJsonArray.getString(0);
        } catch (JSONException exception) {
            // The user type was not specified. Assigning default.
        }
        AccountType userType;
        // Check if the user type resolves to an enumerated type
        try {
            // Any unknown role string falls back to CLIENT; only a CLINICIAN role produces a
            // Clinician.
            userType = AccountType.valueOf(userTypeString.toUpperCase(Locale.US));
        } catch (IllegalArgumentException exception) {
            userType = AccountType.CLIENT;
        }
        // Creating the respective user object
        switch (userType) {
            case CLINICIAN:
                resultUser = new Clinician();
                break;
            default:
                resultUser = new Client();
                break;
        }
        /*
         * User information population
         */
        resultUser.setUserId(jsonObject.getLong(USER_ID_JSON_NAME));
        resultUser.setEmailAddress(jsonObject.getString(EMAIL_JSON_NAME));
        resultUser.userAccount.setFirstName(jsonObject.getString(FIRSTNAME_JSON_NAME));
        resultUser.userAccount.setLastName(jsonObject.getString(SURNAME_JSON_NAME));
        resultUser.userAccount.setPhotoUrl(jsonObject.getString(PHOTURL_JSON_NAME));
        String dob = jsonObject.getString(DOB_JSON_NAME);
        String phone = jsonObject.getString(PHONE_JSON_NAME);
        // A JSON null date of birth or phone arrives from getString as the text "null", so it is
        // stored as an empty string.
        if (dob.compareTo("null") == 0) dob = "";
        resultUser.userAccount.setDob(dob);
        if (phone.compareTo("null") == 0) phone = "";
        resultUser.userAccount.setPhoneNumber(phone);
        resultUser.userAccount.setMarketingOptOut(jsonObject.getBoolean(MARKETING_JSON_NAME));
        // ExtraData is optional; its entries are merged into the map that userExtraData also
        // reads.
        if (jsonObject.has(EXTRADATA_JSON_NAME)) {
            JSONObject extraData = jsonObject.getJSONObject(EXTRADATA_JSON_NAME);
            Iterator<String> extraDataIterator = extraData.keys();
            while(extraDataIterator.hasNext()) {
                String key = extraDataIterator.next();
                resultUser.extraData.put(key, extraData.get(key));
            }
        }
        return resultUser;
    }

    /**
     * Converts a JSON string representation of a User to a User object
     *
     * @param jsonValue A String object with a JSON representation of the object
     * @return A new User object
     * @throws org.json.JSONException
     */
    public static User fromJson(String jsonValue) throws JSONException {
        JSONObject jo = new JSONObject(jsonValue);
        return fromJson(jo);
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(UserAccount userAccount) {
        this.userAccount = userAccount;
    }

    public UserExtraData getUserExtraData() {
        return userExtraData;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb
                .append(String.format("userId='%s', ", userId))
                .append(String.format("emailAddress='%s', ", emailAddress))
                .append(String.format("userAccount=%s", userAccount.toString()));
        return String.format("[%s]", sb.toString());
    }

    @Override
    public int compareTo(User another) {
        // The comparison uses the full name, lowercased in the device locale.
        String fullName = this.getUserAccount().getFullName().toLowerCase(Locale.getDefault());
        String otherFullName = another.getUserAccount().getFullName().toLowerCase(Locale.getDefault());
        return fullName.compareTo(otherFullName);
    }

    public static JSONObject extraDataToJson(HashMap<String, Object> extraData) {
        JSONObject extraDataObj = new JSONObject();
        Iterator<HashMap.Entry<String, Object>> extraDataIterator = extraData.entrySet().iterator();
        while(extraDataIterator.hasNext()) {
            HashMap.Entry<String,Object> extraDataEntry = extraDataIterator.next();
            try {
                // Non-finite numbers or values JSONObject cannot hold throw here; that entry is
                // skipped and the rest are still copied.
                extraDataObj.put(extraDataEntry.getKey(), extraDataEntry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return extraDataObj;
    }
}
