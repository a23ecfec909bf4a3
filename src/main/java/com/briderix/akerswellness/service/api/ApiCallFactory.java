/*
 * Builds an ApiCall for each request, packing the arguments into a Bundle under fixed string keys.
 * Methods without parameters pass a null bundle. Several requests reuse the "Account.Register.*"
 * keys, so the receiving side must read the same keys per method.
 */
package com.briderix.akerswellness.service.api;

import android.os.Bundle;

public abstract class ApiCallFactory {

    /**
     * Email and password are stored under Token keys, and the TOKEN body template has two %s
     * slots.
     */
    public static ApiCall postToken(String email, String password) {
        Bundle args = new Bundle();
        args.putString("Token.Email", email);
        args.putString("Token.Password", password);
        return new ApiCall(Api.ApiMethod.TOKEN, args);
    }

    public static ApiCall getAccount() {
        return new ApiCall(Api.ApiMethod.ACCOUNT, null);
    }

    public static ApiCall getAccountId() {
        return new ApiCall(Api.ApiMethod.ACCOUNT_ID, null);
    }

    public static ApiCall getClientList() {
        return new ApiCall(Api.ApiMethod.ACCOUNT_CLIENTS, null);
    }

    /**
     * This update stores password, names and phone under the Register keys and sends "{}" as extra
     * data. This differs from postAccountUpdateUserId, which uses Update keys and an empty string.
     */
    public static ApiCall postAccountUpdate(String password, String firstname, String lastname, String phone) {
        Bundle args = new Bundle();
        args.putString("Account.Register.Password", password);
        args.putString("Account.Register.Firstname", firstname);
        args.putString("Account.Register.Surname", lastname);
        args.putString("Account.Register.PhoneNumber", phone);
        args.putString("Account.Update.ExtraData", "{}");
        return new ApiCall(Api.ApiMethod.ACCOUNT_UPDATE, args);
    }

    /**
     * The client id is stored as a long. ACCOUNT_UPDATE_USER_ID has a %s slot in both its path and
     * its body.
     */
    public static ApiCall postAccountUpdateUserId(long clientId, String firstname, String lastname, String dob) {
        Bundle args = new Bundle();
        args.putString("Account.Update.ExtraData", "");
        args.putString("Account.Update.Firstname", firstname);
        args.putString("Account.Update.Surname", lastname);
        args.putString("Account.Update.Dob", dob);
        args.putLong("Account.ClientUserId", clientId);
        return new ApiCall(Api.ApiMethod.ACCOUNT_UPDATE_USER_ID, args);
    }

    /**
     * Uses the same keys as postAccountUpdate, plus the email.
     */
    public static ApiCall postAccountRegisterClinician(String email, String password, String firstname, String lastname, String phone) {
        Bundle args = new Bundle();
        args.putString("Account.Register.Email", email);
        args.putString("Account.Register.Password", password);
        args.putString("Account.Register.Firstname", firstname);
        args.putString("Account.Register.Surname", lastname);
        args.putString("Account.Register.PhoneNumber", phone);
        return new ApiCall(Api.ApiMethod.ACCOUNT_REGISTER_CLINICIAN, args);
    }

    /**
     * Sends only the email, and this method carries its parameter in the query string with no
     * body.
     */
    public static ApiCall postAccountRegisterCheckUsername(String email) {
        Bundle args = new Bundle();
        args.putString("Account.Register.Email", email);
        return new ApiCall(Api.ApiMethod.ACCOUNT_REGISTER_CHECK_USERNAME, args);
    }

    /**
     * Differs from clinician registration by sending a date of birth instead of a phone number.
     */
    public static ApiCall postAccountRegister(String email, String password, String firstname, String lastname, String dob) {
        Bundle args = new Bundle();
        args.putString("Account.Register.Email", email);
        args.putString("Account.Register.Password", password);
        args.putString("Account.Register.Firstname", firstname);
        args.putString("Account.Register.Surname", lastname);
        args.putString("Account.Register.Dob", dob);
        return new ApiCall(Api.ApiMethod.ACCOUNT_REGISTER, args);
    }

    /**
     * Uses the same single email key as the username check and the recover call.
     */
    public static ApiCall postAccountReverify(String email) {
        Bundle args = new Bundle();
        args.putString("Account.Register.Email", email);
        return new ApiCall(Api.ApiMethod.ACCOUNT_REVERIFY_USERNAME, args);
    }

    public static ApiCall postAccountRecover(String email) {
        Bundle args = new Bundle();
        args.putString("Account.Register.Email", email);
        return new ApiCall(Api.ApiMethod.ACCOUNT_RECOVER_USERNAME, args);
    }

    /**
     * The new password is stored under the Register password key. ACCOUNT_UPDATE_PASSWORD sends it
     * in the query string with no body.
     */
    public static ApiCall postAccountUpdatePassword(String newPassword) {
        Bundle args = new Bundle();
        args.putString("Account.Register.Password", newPassword);
        return new ApiCall(Api.ApiMethod.ACCOUNT_UPDATE_PASSWORD, args);
    }
}
