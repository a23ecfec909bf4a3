/*
 * Names the two kinds of account a user can have.
 */
package com.briderix.akerswellness.model;

public enum AccountType {
    CLIENT, CLINICIAN;
}
