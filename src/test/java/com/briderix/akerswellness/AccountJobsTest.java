/*
 * Drives the clinician sign-up screen, the forgotten-password screen and direct ApiService
 * requests under Robolectric against the local HTTP server that AppTestBase starts, checking both
 * what the screens show and what the server stored. Screen tests type into fields and click, then
 * call runUntil so that started ApiService intents and the main looper run until the expected
 * view, error or dialog appears. Screen-less tests register an Events collector on the shared
 * EventBus, start a request with one of the two call helpers, and take the first success or
 * failure event posted. signIn comes first wherever the request needs the clinician's session.
 */
package com.briderix.akerswellness;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.briderix.akerswellness.model.Token;
import com.briderix.akerswellness.service.ApiService;
import com.briderix.akerswellness.service.ApiService.ApiServiceFailedEvent;
import com.briderix.akerswellness.service.ApiService.ApiServiceSuccessEvent;
import com.briderix.akerswellness.service.api.Api.ApiMethod;
import com.briderix.akerswellness.service.api.ApiCall;
import com.briderix.akerswellness.service.api.ApiCallFactory;
import com.briderix.akerswellness.util.EventBus;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering as a clinician, the forgotten password and the API calls that have no screen. */
public class AccountJobsTest extends AppTestBase {

    /**
     * Collects success and failure events in arrival order so a test can read the reply to the
     * request it just started; the call helpers clear the list before each request, so index 0 is
     * that request's reply.
     */
    public static class Events {
        /**
         * Both handlers share this list, so a test tells a success from a failure with instanceof
         * or a cast on the element it reads.
         */
        final List<Object> received = new ArrayList<>();

        /**
         * Otto routes each event by parameter type, and these handlers only receive events once
         * the instance is registered on the bus, as signIn and the error test do.
         */
        @Subscribe
        public void succeeded(ApiServiceSuccessEvent event) {
            received.add(event);
        }

        @Subscribe
        public void failed(ApiServiceFailedEvent event) {
            received.add(event);
        }
    }

    /**
     * The cast assumes the id names an EditText in the activity's current layout.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns null when validation left the field unmarked, which is how the invalid-form test
     * tells marked fields from valid ones.
     */
    private static CharSequence error(android.app.Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /**
     * Returns the newest dialog's message only while that dialog is showing, so a runUntil waiting
     * on a message cannot match one already dismissed; the cast assumes every dialog raised here
     * is an AlertDialog.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /**
     * Fills all six fields with valid values and matching passwords, varying only the email, so a
     * test can break one field afterwards and check that only that field gets an error.
     */
    private void fillRegisterForm(ClinicianRegisterActivity activity, String email) {
        type(activity, R.id.ClinicianRegisterFormFirstName, "Dana");
        type(activity, R.id.ClinicianRegisterFormLastName, "Holm");
        type(activity, R.id.ClinicianRegisterFormPhoneNumber, "+44 20 7946 0099");
        type(activity, R.id.ClinicianRegisterFormEmailAddress, email);
        type(activity, R.id.ClinicianRegisterFormPassword, "NewPass1word");
        type(activity, R.id.ClinicianRegisterFormConfirmPassword, "NewPass1word");
    }

    @Test
    public void clinicianRegistersThenLogsIn() {
        ClinicianRegisterActivity activity = Robolectric.setupActivity(ClinicianRegisterActivity.class);
        fillRegisterForm(activity, "dana@example.com");
        activity.findViewById(R.id.ClinicianRegisterFormRegister).performClick();
        // Registration goes through ApiService, so the success view exists only after runUntil has
        // run the started intent and the result has been delivered on the main looper.
        runUntil(() -> activity.findViewById(R.id.ClinicianRegisterSuccessContinue) != null);
        // Checks the account on the server, so a success screen shown without a saved password
        // still fails the test.
        assertTrue(server.passwordMatches("dana@example.com", "NewPass1word"));

        activity.findViewById(R.id.ClinicianRegisterSuccessContinue).performClick();
        // Continue only closes this screen; the login screen is set up separately below.
        assertTrue(activity.isFinishing());

        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The fresh login screen already holds the registered address, so registering must leave
        // it where the login screen reads it on start.
        assertEquals("dana@example.com", ((EditText) login.findViewById(R.id.LoginEmailField)).getText().toString());
        type(login, R.id.LoginPasswordField, "NewPass1word");
        login.findViewById(R.id.LoginBtnLogin).performClick();
        // A one-slot array lets the lambda keep the intent, because lambdas capture only
        // effectively final locals and nextStarted removes each intent it returns.
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = nextStarted(login)) != null);
        assertEquals(ClinicianActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void registerKeepsFormWhenRecreatedAndGetsResultWhileInBackground() {
        // buildActivity keeps the controller, so the test can drive recreate and the pause, stop
        // and restart steps itself.
        ActivityController<ClinicianRegisterActivity> controller = Robolectric.buildActivity(ClinicianRegisterActivity.class).setup();
        fillRegisterForm(controller.get(), "dana@example.com");
        // recreate saves and restores instance state; the first-name check proves the typed values
        // survive it.
        ClinicianRegisterActivity activity = controller.recreate().get();
        assertEquals("Dana", ((EditText) activity.findViewById(R.id.ClinicianRegisterFormFirstName)).getText().toString());

        activity.findViewById(R.id.ClinicianRegisterFormRegister).performClick();
        // The request is already running when the screen goes to the background and saves its
        // state, so the reply arrives while the screen is stopped.
        controller.pause().stop().saveInstanceState(new Bundle());
        runUntil(() -> activity.findViewById(R.id.ClinicianRegisterSuccessContinue) != null);
        // The progress dialog must be closed even though the reply arrived while the screen was
        // stopped.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.passwordMatches("dana@example.com", "NewPass1word"));
        controller.restart().resume();
        // After restart and another recreate, the screen must still show the success view rather
        // than the form.
        assertNotNull(controller.recreate().get().findViewById(R.id.ClinicianRegisterSuccessContinue));
    }

    @Test
    public void registerFormRefusesInvalidFieldsAndTakenEmail() {
        ClinicianRegisterActivity activity = Robolectric.setupActivity(ClinicianRegisterActivity.class);
        // An address without an @ and a confirmation that differs from the password make exactly
        // two fields invalid.
        fillRegisterForm(activity, "not-an-email");
        type(activity, R.id.ClinicianRegisterFormConfirmPassword, "Other1word");
        activity.findViewById(R.id.ClinicianRegisterFormRegister).performClick();
        assertNotNull(error(activity, R.id.ClinicianRegisterFormEmailAddress));
        assertNotNull(error(activity, R.id.ClinicianRegisterFormConfirmPassword));
        assertNull(error(activity, R.id.ClinicianRegisterFormFirstName));
        // No service intent was started, so validation stops the request before anything is sent.
        assertNull(shadowOf(app).peekNextStartedService());

        // This attempt is valid locally but uses an address the server already holds, so the
        // refusal comes from the server and appears as the email field's error.
        fillRegisterForm(activity, "clinician@example.com");
        activity.findViewById(R.id.ClinicianRegisterFormRegister).performClick();
        String taken = activity.getString(R.string.clinician_email_taken_error_message);
        runUntil(() -> taken.equals(String.valueOf(error(activity, R.id.ClinicianRegisterFormEmailAddress))));
        // The server must hold no account for the address the other registration tests use.
        assertNull(server.findUser("dana@example.com"));
    }

    @Test
    public void cancellingAFilledFormAsksFirst() {
        ClinicianRegisterActivity activity = Robolectric.setupActivity(ClinicianRegisterActivity.class);
        type(activity, R.id.ClinicianRegisterFormFirstName, "Dana");
        activity.findViewById(R.id.ClinicianRegisterFormCancel).performClick();
        // With one field filled, cancel asks before closing; runUntil waits because the dialog may
        // only appear after the click is handled on the looper.
        runUntil(() -> "Discard sign up progress?".equals(dialogMessage()));
        assertFalse(activity.isFinishing());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen finishes only after the positive click is handled, so this waits instead of
        // asserting at once.
        runUntil(activity::isFinishing);
    }

    @Test
    public void forgottenPasswordSendsResetOnlyForKnownAddress() {
        ForgottenPasswordActivity activity = Robolectric.setupActivity(ForgottenPasswordActivity.class);
        type(activity, R.id.PasswordResetEmailAddress, "nobody@example.com");
        // An unknown address gets the failure dialog; dismissing it means no dialog is showing
        // when the second submit waits for its own message.
        activity.findViewById(R.id.PasswordResetSubmitButton).performClick();
        String failed = activity.getString(R.string.password_reset_failed_dialog_message);
        runUntil(() -> failed.equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();

        type(activity, R.id.PasswordResetEmailAddress, "clinician@example.com");
        activity.findViewById(R.id.PasswordResetSubmitButton).performClick();
        String sent = activity.getString(R.string.password_reset_dialog_message);
        // A known address gets the sent dialog, and pressing its positive button closes the
        // screen.
        runUntil(() -> sent.equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(activity::isFinishing);
    }

    @Test
    public void forgottenPasswordKeepsEmailWhenRecreated() {
        ActivityController<ForgottenPasswordActivity> controller = Robolectric.buildActivity(ForgottenPasswordActivity.class).setup();
        type(controller.get(), R.id.PasswordResetEmailAddress, "clinician@example.com");
        // The address typed before recreate must survive in the field, since the submit below
        // succeeds only for the known address.
        ForgottenPasswordActivity activity = controller.recreate().get();
        activity.findViewById(R.id.PasswordResetSubmitButton).performClick();
        String sent = activity.getString(R.string.password_reset_dialog_message);
        runUntil(() -> sent.equals(dialogMessage()));
    }

    /**
     * Starts ApiService directly with the method and whatever extras the consumer adds, as a
     * screen would, then returns the first event posted; clearing first keeps replies to earlier
     * calls from being taken, and runUntil fails the test on timeout.
     */
    private Object call(Events events, ApiMethod method, Consumer<Intent> extras) {
        events.received.clear();
        Intent intent = new Intent(app, ApiService.class).putExtra(ApiService.EXTRA_API_METHOD, method);
        extras.accept(intent);
        app.startService(intent);
        runUntil(() -> !events.received.isEmpty());
        return events.received.get(0);
    }

    /**
     * Extras step for requests about one client; tests chain it with andThen to add a paging token
     * or search terms.
     */
    private static Consumer<Intent> client(long id) {
        return intent -> intent.putExtra(ApiService.EXTRA_RECORD_CLIENT_ID, id);
    }

    /**
     * Logs in through the token call, then opens the app's user session from the returned token
     * string so later calls run as that clinician; the returned collector stays registered for the
     * rest of the test.
     */
    private Events signIn() throws Exception {
        Events events = new Events();
        EventBus.getInstance().register(events);
        ApiCallFactory.postToken("clinician@example.com", "Clinic1an!").call(app);
        runUntil(() -> !events.received.isEmpty());
        // The cast assumes the login succeeded; a failure event here ends the test with a
        // ClassCastException.
        app.getUserSessionManager().createUserLoginSession(new Token(((ApiServiceSuccessEvent) events.received.get(0)).getResultString()));
        return events;
    }

    /**
     * Same as the intent-based helper, but for ApiCall objects from ApiCallFactory, which start
     * their request from the app context.
     */
    private Object call(Events events, ApiCall call) {
        events.received.clear();
        call.call(app);
        runUntil(() -> !events.received.isEmpty());
        return events.received.get(0);
    }

    @Test
    public void requestsKeepAccentedNamesAndReservedCharacters() throws Exception {
        // Names with diacritics and a password containing + and & must reach the server unchanged,
        // which tests how request bodies are encoded.
        Events events = signIn();
        assertTrue(call(events, ApiCallFactory.postAccountRegister("zoe@example.com", "Zo3Secret!", "Zoë", "Åberg", "1990-03-05"))
                instanceof ApiServiceSuccessEvent);
        assertEquals("Zoë Åberg", server.findUser("zoe@example.com").getString("Firstname") + " " + server.findUser("zoe@example.com").getString("Surname"));
        assertTrue(call(events, ApiCallFactory.postAccountUpdatePassword("Pass+word&1")) instanceof ApiServiceSuccessEvent);
        assertTrue(server.passwordMatches("clinician@example.com", "Pass+word&1"));
    }

    @Test
    public void bodilessErrorsAndErrorsInASuccessReplyComeBackAsFailures() throws Exception {
        // A second server on a free port (port 0) answers paths ending in checkusername with 400
        // and no body, since a length of -1 in sendResponseHeaders means no body, and answers
        // every other path with 200 and a JSON error body.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] body = "{\"error\":\"refused\",\"error_description\":\"Not now.\"}".getBytes("UTF-8");
            boolean bodiless = exchange.getRequestURI().getPath().endsWith("checkusername");
            exchange.sendResponseHeaders(bodiless ? 400 : 200, bodiless ? -1 : body.length);
            if (!bodiless) exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        // Points the app at that server; the finally block only stops it, and AppTestBase sets the
        // property again before the next test.
        System.setProperty(ApiService.BASE_URL_PROPERTY, "http://127.0.0.1:" + other.getAddress().getPort() + "/");
        try {
            Events events = new Events();
            EventBus.getInstance().register(events);
            ApiServiceFailedEvent bodiless = (ApiServiceFailedEvent) call(events, ApiCallFactory.postAccountRegisterCheckUsername("a@example.com"));
            // A body-less 400 maps to API_BAD_REQUEST.
            assertEquals(ApiService.API_BAD_REQUEST, bodiless.getApiResponseCode());
            // A 200 reply whose JSON carries error fields still comes back as a failure, with its
            // name and description taken from that body.
            ApiServiceFailedEvent refused = (ApiServiceFailedEvent) call(events, ApiCallFactory.postAccountRecover("a@example.com"));
            assertEquals("refused", refused.getErrorName());
            assertEquals("Not now.", refused.getErrorMessage());
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void apiCallsWithoutAScreenComeBackAsEvents() throws Exception {
        Events events = signIn();

        JSONObject account = (JSONObject) ((ApiServiceSuccessEvent) call(events, ApiMethod.ACCOUNT_ID,
                intent -> intent.putExtra(ApiService.EXTRA_ACCOUNT_CLIENT_USER_ID, 2002))).getResultObject();
        assertEquals("Bjorn", account.getString("Firstname"));

        // Client 2001's list holds two records on the server.
        JSONArray list = ((ApiServiceSuccessEvent) call(events, ApiMethod.RESULTS_KETOCHEK_LIST_CLIENT_ID, client(2001))).getResultJSONArray();
        assertEquals(2, list.length());
        JSONObject latest = (JSONObject) ((ApiServiceSuccessEvent) call(events, ApiMethod.RESULTS_KETOCHEK_CLIENT_ID, client(2001))).getResultObject();
        // The single-record call returns the same record as the first list entry.
        assertEquals(list.getJSONObject(0).getString("RowKey"), latest.getString("RowKey"));

        // Using that record's RowKey as the paging token returns only what follows it: one record,
        // equal to the list's second entry.
        JSONArray page = ((ApiServiceSuccessEvent) call(events, ApiMethod.RESULTS_KETOCHEK_LIST_CLIENT_ID_PAGING_TOKEN,
                client(2001).andThen(intent -> intent.putExtra(ApiService.EXTRA_RECORD_PAGING_TOKEN, latest.optString("RowKey"))))).getResultJSONArray();
        assertEquals(1, page.length());
        assertEquals(list.getJSONObject(1).getString("RowKey"), page.getJSONObject(0).getString("RowKey"));

        // A date-time search term narrows the list to the single record whose timestamp is
        // asserted below.
        JSONArray found = ((ApiServiceSuccessEvent) call(events, ApiMethod.RESULTS_OXICHEK_LIST_CLIENT_ID_SEARCH_TERMS,
                client(2001).andThen(intent -> intent.putExtra(ApiService.EXTRA_RECORD_SEARCH_TERMS, "2024-03-05T00:00:00")))).getResultJSONArray();
        assertEquals(1, found.length());
        assertEquals("2024-03-08T09:35:00", found.getJSONObject(0).getString("Timestamp"));

        // An id the server does not know gives API_NOT_FOUND and the generic unknown-error message
        // resource.
        ApiServiceFailedEvent missing = (ApiServiceFailedEvent) call(events, ApiMethod.ACCOUNT_ID,
                intent -> intent.putExtra(ApiService.EXTRA_ACCOUNT_CLIENT_USER_ID, 9999));
        assertEquals(ApiService.API_NOT_FOUND, missing.getApiResponseCode());
        assertEquals(R.string.error_api_unknown, missing.getErrorMessageResource());
    }
}
