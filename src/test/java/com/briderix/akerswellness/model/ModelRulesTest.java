/*
 * Four independent JUnit checks on model and helper code, each building its own inputs: a User
 * read from a JSON string, the marketing flag in a new Clinician's extra data, salted hashing
 * through PasswordUtil, and a date of birth round-tripped through DateFormatterHelper. The only
 * global state touched, the default Locale, is put back in a finally block.
 */
package com.briderix.akerswellness.model;

import com.briderix.akerswellness.security.Password;
import com.briderix.akerswellness.security.PasswordUtil;
import com.briderix.akerswellness.util.DateFormatterHelper;

import org.junit.Test;

import java.util.GregorianCalendar;
import java.util.Locale;

import static org.junit.Assert.*;

/** Users read from JSON, a clinician's extra data, password hashes and server dates (plain JUnit). */
public class ModelRulesTest {

    @Test
    public void userReadFromAJsonStringKeepsItsFields() throws Exception {
        // load gets an empty body and save returns false, so the check rests on what the JSON
        // constructor reads; PhotoUrl and DateOfBirth are JSON null and must be accepted.
        User user = new User("{\"UserId\":7,\"Roles\":[\"Clinician\"],\"UserName\":\"ann@x.org\",\"Firstname\":\"Ann\","
                + "\"Surname\":\"Lee\",\"PhotoUrl\":null,\"DateOfBirth\":null,\"PhoneNumber\":\"123\","
                + "\"ReceiveMarketing\":false,\"ExtraData\":{\"Note\":\"n\"}}") {
            @Override
            public void load() {
            }

            @Override
            public boolean save() {
                return false;
            }
        };
        assertEquals(7, user.getUserId());
        // getEmailAddress gives back the UserName key.
        assertEquals("ann@x.org", user.getEmailAddress());
        assertEquals(AccountType.CLINICIAN, user.getUserAccount().getAccountType());
        // Firstname and Surname joined by one space: "Ann" + " " + "Lee".
        assertEquals("Ann Lee", user.getUserAccount().getFullName());
        assertEquals("n", user.getUserExtraData().getValue("Note"));
    }

    @Test
    public void clinicianMarketingChoiceIsStoredAsOptOutAndUnsetMeansNone() {
        Clinician clinician = new Clinician();
        assertFalse(clinician.getClinicianExtraData().isMarketingOptOut());
        // toString must show a client count of 0 and the extra data as MarketingOptOut='false', so
        // this pins its format.
        assertTrue(clinician.toString().contains("numClients='0', clinicianExtraData=[MarketingOptOut='false']"));
        // The choice is kept as an opt-out, the inverse of what is set: opting in with false must
        // read back as opt-out true, and true as false.
        clinician.getClinicianExtraData().setMarketingOptIn(false);
        assertTrue(clinician.getClinicianExtraData().isMarketingOptOut());
        clinician.getClinicianExtraData().setMarketingOptIn(true);
        assertFalse(clinician.getClinicianExtraData().isMarketingOptOut());
    }

    @Test
    public void passwordHashesAreSaltedAndMatchOnlyTheirPassword() {
        Password first = PasswordUtil.hashPassword("Clinic1an!");
        // Hashing the same text twice gives different ciphers, which holds only if each hash gets
        // a fresh salt.
        assertNotEquals(first.getCipher(), PasswordUtil.hashPassword("Clinic1an!").getCipher());
        assertTrue(PasswordUtil.matches("Clinic1an!", first));
        // Matching is case-sensitive: changing only the first letter's case must fail.
        assertFalse(PasswordUtil.matches("clinic1an!", first));
    }

    @Test
    public void serverDateOfBirthHasWesternDigitsInAnyLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("fa"));
        try {
            // GregorianCalendar months count from 0, so month 2 is March and the server string
            // must be 1990-03-05.
            String pretty = DateFormatterHelper.getPrettyDOBFormatFromDate(new GregorianCalendar(1990, 2, 5));
            assertEquals("1990-03-05", DateFormatterHelper.getDOBStringFromPrettyFormat(pretty));
        } finally {
            // Restores the locale so later tests in the same JVM keep their own default.
            Locale.setDefault(before);
        }
    }
}
