/*
 * Exercises the login screen under Robolectric against the test server. Each test fills the email
 * and password fields, clicks login, and then polls with runUntil for the next started activity or
 * the latest dialog's message. The checks cover which activity starts, the session manager's
 * state, the locally stored clinician password and which fields are cleared after a failure. The
 * cases include no network, a client account, an unverified account and its resend-verification
 * button.
 */
package com.briderix.akerswellness;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.briderix.akerswellness.util.UserRegisterFormValidator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    /**
     * This helper only clicks login; callers poll for the result because the request runs in the
     * background.
     */
    private LoginActivity login(String email, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.LoginEmailField)).setText(email);
        ((EditText) activity.findViewById(R.id.LoginPasswordField)).setText(password);
        activity.findViewById(R.id.LoginBtnLogin).performClick();
        return activity;
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown; any dialog that is shown is expected to be an
        // AlertDialog with a message.
        return dialog == null ? null : shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void clinicianLogsIn() {
        LoginActivity activity = login("clinician@example.com", "Clinic1an!");
        Intent[] next = new Intent[1];
        // The array lets the polling lambda keep the intent it found, since a lambda can't assign
        // a local variable.
        runUntil(() -> (next[0] = nextStarted(activity)) != null);

        assertEquals(ClinicianActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(app.getUserSessionManager().isUserLoggedIn());
        // The signed-in clinician is the seeded one, user id 1001, and its password is now also
        // validated locally.
        assertEquals(1001, app.getDataHolderInstance().getCurrentClinician().getUserId());
        assertTrue(UserRegisterFormValidator.validateCurrentPassword(app, 1001, "Clinic1an!"));
    }

    @Test
    public void clinicianLogsInUnderTurkishLocale() {
        // The default locale is saved and restored in finally, so later tests don't run under
        // Turkish rules even when this one fails.
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            clinicianLogsIn();
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void emptyFieldsSendNothing() {
        // An email of a single space counts as empty.
        login(" ", "");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void wrongPasswordShowsInvalidMessageAndClearsField() {
        LoginActivity activity = login("clinician@example.com", "wrong");
        String expected = activity.getString(R.string.error_api_invalid_username_password);
        runUntil(() -> expected.equals(dialogMessage()));
        // After a wrong password only the password field is cleared, and the session stays logged
        // out.
        assertEquals("", ((EditText) activity.findViewById(R.id.LoginPasswordField)).getText().toString());
        assertFalse(app.getUserSessionManager().isUserLoggedIn());
    }

    @Test
    public void noNetworkShowsItsMessage() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check fails before any service starts, as the next assertion
        // expects.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity activity = login("clinician@example.com", "Clinic1an!");
        assertNull(shadowOf(app).peekNextStartedService());
        String expected = activity.getString(R.string.network_error_no_connection);
        runUntil(() -> expected.equals(dialogMessage()));
    }

    @Test
    public void clientAccountIsRefused() {
        LoginActivity activity = login("client@example.com", "Cl1entPass!");
        String expected = activity.getString(R.string.login_refuse_client_message);
        runUntil(() -> expected.equals(dialogMessage()));
        // A refused client account starts no activity.
        assertNull(nextStarted(activity));
        assertFalse(app.getUserSessionManager().isUserLoggedIn());
    }

    @Test
    public void unverifiedAccountCanResendVerification() {
        LoginActivity activity = login("unverified@example.com", "Unver1fied!");
        // The message is formatted with the account's email address.
        String notVerified = activity.getString(R.string.dialog_email_not_verified_message, "unverified@example.com");
        runUntil(() -> notVerified.equals(dialogMessage()));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String sent = activity.getString(R.string.dialog_email_sent_message);
        runUntil(() -> sent.equals(dialogMessage()));
    }

    @Test
    public void resendingToUnknownAddressShowsNotRegistered() {
        LoginActivity activity = login("unverified@example.com", "Unver1fied!");
        String notVerified = activity.getString(R.string.dialog_email_not_verified_message, "unverified@example.com");
        runUntil(() -> notVerified.equals(dialogMessage()));

        ((EditText) activity.findViewById(R.id.LoginEmailField)).setText("nobody@example.com");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> "The email address you entered hasn't previously been registered".equals(dialogMessage()));
        // After the not-registered reply the email field is cleared.
        assertEquals("", ((EditText) activity.findViewById(R.id.LoginEmailField)).getText().toString());
    }
}
