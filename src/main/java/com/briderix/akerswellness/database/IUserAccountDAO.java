package com.briderix.akerswellness.database;

import com.briderix.akerswellness.model.UserAccount;

/**
 * Saves and loads user accounts by account id.
 */
public interface IUserAccountDAO {

    // Add to database
    void saveUserAccount(UserAccount account) throws Exception;

    // Retrieve Java UserAccount object
    UserAccount getUserAccount(long accountId) throws Exception;
}
