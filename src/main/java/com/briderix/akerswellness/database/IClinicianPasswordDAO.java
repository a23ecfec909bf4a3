package com.briderix.akerswellness.database;

import com.briderix.akerswellness.security.Password;

/**
 * Stores the password object by clinician account id.
 */
public interface IClinicianPasswordDAO {

    // Add to database
    boolean putClinicianPasswordHash(long accountId, Password hash) throws Exception;

    // Retrieve Java Password object
    Password getClinicianPasswordHash(long accountId) throws Exception;

    // Remove all stored passwords
    void clearPasswords();
}
