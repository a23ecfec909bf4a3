/*
 * Holds one account's details. Text fields start as empty strings rather than null, so each getter
 * returns "" until a setter changes it, and getFullName and toString can format any account
 * without null checks. The account type is fixed by the constructor and has no setter.
 */
package com.briderix.akerswellness.model;

/**
 * The personal details of an account, kept apart from the ids that User holds.
 */
public class UserAccount {
    private AccountType accountType;
    private String firstName = "";
    private String lastName = "";
    private String photoUrl = "";
    private String dob = "";
    private String phoneNumber = "";
    private boolean marketingOptOut;

    public UserAccount(AccountType accountType) {
        this.accountType = accountType;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * First name and surname, separated by a space.
     */
    public String getFullName() {
        // For example, first name 'Ann' and last name 'Lee' give 'Ann Lee'. With no last name set,
        // the result is 'Ann ' with a trailing space, which the client filter then sees.
        return String.format("%s %s", firstName, lastName);
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isMarketingOptOut() {
        return marketingOptOut;
    }

    public void setMarketingOptOut(boolean marketingOptOut) {
        this.marketingOptOut = marketingOptOut;
    }

    @Override
    public String toString() {
        // photoUrl and marketingOptOut are left out. An account with only the names set prints as
        // [accountType='…', firstName='Ann', lastName='Lee', dob='', phoneNumber=''].
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("accountType='%s', ", accountType)).
                append(String.format("firstName='%s', ", firstName)).
                append(String.format("lastName='%s', ", lastName)).
                append(String.format("dob='%s', ", dob)).
                append(String.format("phoneNumber='%s'", phoneNumber));
        return String.format("[%s]", builder.toString());
    }
}
