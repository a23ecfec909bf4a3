/*
 * Keeps the signed-in clinician and the client being worked with in memory, shared through
 * AkersApplication's single instance. The only thing written to storage is the clinician's
 * password hash, which the two-argument setter saves through ClinicianPasswordDAO.
 */
package com.briderix.akerswellness;

import android.content.Context;
import android.util.Log;

import com.briderix.akerswellness.model.User;
import com.briderix.akerswellness.model.dao.ClinicianPasswordDAO;
import com.briderix.akerswellness.security.PasswordUtil;

/**
 * The signed-in clinician and the client being worked with.
 */
public class DataHolder {
    private static final String TAG = "DataHolder";

    private final Context mContext;
    private User mCurrentClinician;
    /**
     * Set when a client row is tapped, and kept until another client replaces it.
     */
    private User mCurrentClient;

    public DataHolder(Context context) {
        mContext = context;
    }

    public User getCurrentClinician() {
        return mCurrentClinician;
    }

    public void setCurrentClinician(User clinician) {
        mCurrentClinician = clinician;
    }

    /**
     * Also stores the hash of the password, which later checks of the current password use.
     */
    public void setCurrentClinician(User clinician, String password) {
        setCurrentClinician(clinician);
        // A failure to hash or store is only logged. The clinician is still set, but later
        // current-password checks may not accept the new password.
        try {
            new ClinicianPasswordDAO(mContext).putClinicianPasswordHash(clinician.getUserId(), PasswordUtil.hashPassword(password));
        } catch (Exception e) {
            Log.e(TAG, "Error when storing the clinician's password hash", e);
        }
    }

    public User getCurrentClient() {
        return mCurrentClient;
    }

    public void setCurrentClient(User client) {
        mCurrentClient = client;
    }
}
