/*
 * Drives the KetoChek and OxiChek results screens, the new-test pager, the queue of records
 * waiting for upload and the configuration sync against the test server, checking the screens, the
 * local database and the server's records together. Every test first logs in through the real
 * login screen, then either sets the current client in the app's data holder or opens one from the
 * clinician list. Records made on the device are stored with RowKey "-1" and queued as temp data
 * entries; a CheckTempDataReceiver message, or reopening a results screen, uploads them, empties
 * the queue and gives the local record the server's RowKey. Waiting goes through runUntil or
 * runFor, which run started ApiService intents and the main looper.
 */
package com.briderix.akerswellness;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briderix.akerswellness.fragments.NewTestPageFragment;
import com.briderix.akerswellness.model.KetoRecord;
import com.briderix.akerswellness.model.Record;
import com.briderix.akerswellness.model.TempDataEntry;
import com.briderix.akerswellness.model.User;
import com.briderix.akerswellness.model.dao.KetoRecordDAO;
import com.briderix.akerswellness.model.dao.OxiRecordDAO;
import com.briderix.akerswellness.model.dao.TempDataEntryDAO;
import com.briderix.akerswellness.service.AddNewRecordTask;
import com.briderix.akerswellness.service.ApiService;
import com.briderix.akerswellness.service.CheckTempDataReceiver;
import com.briderix.akerswellness.service.ServerConfigurationReceiver;
import com.briderix.akerswellness.service.api.Api;
import com.briderix.akerswellness.util.EventBus;
import com.briderix.akerswellness.util.TempDataHelper;
import com.briderix.akerswellness.util.breathsync.ConfigurationDAO;
import com.briderix.akerswellness.util.breathsync.KetoConfiguration;
import com.briderix.akerswellness.util.breathsync.OxiConfiguration;
import com.briderix.graph.Chart;
import com.briderix.graph.DataPoint;
import com.briderix.graph.DataSet;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Extending AppTestBase gives each test a fresh server, cleared test-screen configurations and
 * database helper, and a bus with no handlers left from earlier tests.
 */
public class BreathTestJobsTest extends AppTestBase {

    /** Collects the ApiService failures, the only sign that a request went nowhere. */
    public static class Failures {
        /**
         * Tests register this collector just before the action under test and read element 0 as
         * its first failure.
         */
        final List<ApiService.ApiServiceFailedEvent> events = new ArrayList<>();

        @Subscribe
        public void failed(ApiService.ApiServiceFailedEvent event) {
            events.add(event);
        }
    }

    /**
     * Logs in as the seeded clinician and waits until the login screen starts its next activity,
     * so the session exists before the test goes on.
     */
    private LoginActivity logIn() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.LoginEmailField)).setText("clinician@example.com");
        ((EditText) login.findViewById(R.id.LoginPasswordField)).setText("Clinic1an!");
        login.findViewById(R.id.LoginBtnLogin).performClick();
        runUntil(() -> nextStarted(login) != null);
        return login;
    }

    private void currentClient(long clientId) throws Exception {
        // Sets the client the results screens read, built from the server's JSON for that id, as
        // picking the client from the list would.
        app.getDataHolderInstance().setCurrentClient(User.fromJson(server.user(clientId)));
    }

    /**
     * Waits for the next activity started from the given screen; the one-slot array keeps the
     * intent because nextStarted removes it from Robolectric's queue.
     */
    private Intent started(Activity from) {
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = nextStarted(from)) != null);
        return next[0];
    }

    /**
     * Sets up the screen, with the intent that opened it or null, and waits until its progress bar
     * is gone, which marks the end of loading its records.
     */
    private <T extends Activity> T resultsScreen(Class<T> type, Intent intent, int progressBar) {
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        runUntil(() -> screen.findViewById(progressBar).getVisibility() == View.GONE);
        return screen;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> chartPoints(Activity a, int chart) {
        // The chart keeps its data sets in a private field, so they are read by reflection; only
        // the first set is rendered as name=value strings.
        List<DataSet> sets = ReflectionHelpers.getField((Chart) a.findViewById(chart), "chartDataSets");
        List<String> points = new ArrayList<>();
        for (DataPoint p : sets.get(0).getDataPoints()) points.add(p.getName() + "=" + p.getValue());
        return points;
    }

    /**
     * DAO exceptions become AssertionError so the helper can be called inside runUntil lambdas.
     */
    private List<KetoRecord> localKeto(long clientId) {
        try {
            return new KetoRecordDAO(app).getClientKetoRecords(clientId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<TempDataEntry> queue() {
        try {
            return new TempDataEntryDAO(app).getAllTempDataEntries();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Stops every new-test page countdown so no timer keeps posting after the checks that follow.
     */
    private static void stopTimers(NewTestActivityBase test) {
        for (Fragment f : test.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewTestPageFragment) ((NewTestPageFragment) f).stopTimer();
        }
    }

    // ------------------------------------------------------------------ results screens

    @Test
    public void resultsScreensChartStoredRecordsOldestToNewest() throws Exception {
        logIn();
        currentClient(2001);
        JSONArray keto = server.records("ketocheck", 2001), oxi = server.records("oxycheck", 2001);
        // The records are stored newest first, yet the chart must list them oldest to newest.
        for (int i = 0; i < 2; i++) { // newest first, as the server sends them
            new KetoRecordDAO(app).updateLocalRecord(new Record().fromJSON(keto.getJSONObject(i)));
            new OxiRecordDAO(app).updateLocalRecord(new Record().fromJSON(oxi.getJSONObject(i)));
        }

        KetoChekActivity ketoScreen = resultsScreen(KetoChekActivity.class, null, R.id.KetoResultsProgressBar);
        assertEquals("[Mar 01=0.5, Mar 08=0.9]", chartPoints(ketoScreen, R.id.KetoResultsGraph).toString());
        // The latest KetoChek value goes through the configuration's formatter, so the check
        // follows whatever rounding that configuration applies.
        assertEquals(KetoConfiguration.getInstance(app).getCalculatedValueAsString(0.9), text(ketoScreen, R.id.TestLatestTestResult));
        assertEquals("Latest test: 08 March 2024", text(ketoScreen, R.id.KetoLatestTest));

        OxiChekActivity oxiScreen = resultsScreen(OxiChekActivity.class, null, R.id.OxiResultsProgressBar);
        assertEquals("[Mar 01=696.0, Mar 08=331.0]", chartPoints(oxiScreen, R.id.OxiResultsGraph).toString());
        // The OxiChek latest result shows as a whole number, while its chart point keeps the
        // decimal, 331.0.
        assertEquals("331", text(oxiScreen, R.id.TestLatestTestResult));
        assertEquals("Latest test: 08 March 2024", text(oxiScreen, R.id.OxiLatestTest));
    }

    @Test
    public void resultsScreenWithoutRecordsShowsDashAndNavigates() throws Exception {
        logIn();
        currentClient(2002);
        KetoChekActivity screen = resultsScreen(KetoChekActivity.class, null, R.id.KetoResultsProgressBar);
        // With no stored records the chart is empty, the latest result is a dash and the
        // latest-test label is empty.
        assertEquals("[]", chartPoints(screen, R.id.KetoResultsGraph).toString());
        assertEquals("-", text(screen, R.id.TestLatestTestResult));
        assertEquals("", text(screen, R.id.KetoLatestTest));

        screen.findViewById(R.id.KetoBtnTestInfo).performClick();
        Intent info = nextStarted(screen);
        assertEquals(KetoTestInfoActivity.class.getName(), info.getComponent().getClassName());
        KetoTestInfoActivity infoScreen = Robolectric.buildActivity(KetoTestInfoActivity.class, info).setup().get();
        infoScreen.onBackPressed();
        assertTrue(infoScreen.isFinishing());

        // Robolectric drops Activity.navigateUpTo, so the check is that up is handled and leads to the clinician screen
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        // The parent declared for the results screen is the clinician screen.
        assertEquals(ClinicianActivity.class.getName(), NavUtils.getParentActivityIntent(screen).getComponent().getClassName());
    }

    // ------------------------------------------------------------------ new test

    /** Logs in, opens client 2001's KetoChek results and starts a new test from there. */
    private NewKetoTestActivity newKetoTest() throws Exception {
        logIn();
        currentClient(2001);
        KetoChekActivity results = resultsScreen(KetoChekActivity.class, null, R.id.KetoResultsProgressBar);
        results.findViewById(R.id.KetoBtnNewTest).performClick();
        // The new-test screen is built from the intent the results screen started, so it receives
        // the same extras it would in the app.
        return Robolectric.buildActivity(NewKetoTestActivity.class, started(results)).setup().get();
    }

    @Test
    public void newKetoTestPagesStepsCountsDownAndStoresQueuedRecord() throws Exception {
        NewKetoTestActivity test = newKetoTest();
        ViewPager pager = (ViewPager) test.findViewById(R.id.NewTestPager);
        // A KetoChek test has nine steps, one pager page each.
        assertEquals(9, pager.getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Step " + (i + 1) + " of 9", text(test, R.id.NewTestStepIndicator));
            if (i == 6) runFor(1500); // the wait step is made while this one shows
            if (i == 7) { // the 2 minutes count from when the wait step shows
                String start = text(test, R.id.TimerTextView);
                // Accepting 1:59 allows for one tick passing between the page showing and the
                // read.
                assertTrue(start, start.matches("2:00|1:59"));
                runFor(1500);
                // After 1.5 s the label must differ, which proves the countdown runs.
                assertNotEquals(start, text(test, R.id.TimerTextView));
            }
        }
        // Completing the test stores the record, queues it and opens the KetoChek results screen.
        test.findViewById(R.id.NewTestBtnCompleted).performClick();
        Intent shown = started(test);
        assertEquals(KetoChekActivity.class.getName(), shown.getComponent().getClassName());
        stopTimers(test);

        List<KetoRecord> records = localKeto(2001);
        assertEquals(1, records.size());
        KetoRecord stored = records.get(0);
        // RowKey "-1" marks a record the server has not yet accepted.
        assertEquals("-1", stored.getRowKey());
        assertEquals("mocked:[500,2000,2550]", stored.getData());
        // The test screen stores a mocked reading, so the score is compared with zero rather than
        // a measured value.
        assertEquals(0.0, stored.getCalculatedValue(), 0); // the mock reading scores below the minimum
        assertEquals(KetoConfiguration.getInstance(app).getAlgorithmVersion(), stored.getAlgorithmVersion());
        List<TempDataEntry> queued = queue();
        assertEquals(1, queued.size());
        // The queue entry points back to the local record by id, names the POST method's event,
        // carries the client id as its parameter string and holds the same Data in its JSON.
        assertEquals(stored.getRecordId(), queued.get(0).getLocalId());
        assertEquals(Api.ApiMethod.POST_RESULTS_KETOCHEK_CLIENT_ID.getEvent(), queued.get(0).getApiMethod());
        assertEquals("2001", queued.get(0).getFormattedStringParams());
        assertEquals(stored.getData(), new JSONObject(queued.get(0).getEntryJSON()).getString("Data"));

        // Opening the results screen again is enough to upload the queued record; the wait ends
        // only when the queue is empty and the local record has a server RowKey.
        resultsScreen(KetoChekActivity.class, shown, R.id.KetoResultsProgressBar);
        runUntil(() -> queue().isEmpty() && !"-1".equals(localKeto(2001).get(0).getRowKey()));
        // Index 0 is the newest server record, which is the upload.
        assertEquals(stored.getData(), server.records("ketocheck", 2001).getJSONObject(0).getString("Data"));
    }

    @Test
    public void waitPageLeftBehindStopsItsCountdown() throws Exception {
        NewKetoTestActivity test = newKetoTest();
        ViewPager pager = (ViewPager) test.findViewById(R.id.NewTestPager);
        TextView waitLabel = null;
        for (int i : new int[]{1, 2, 3, 4, 5, 6, 7, 6, 5}) { // on to the wait step and back, so the pager drops it
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            // Keeps the wait page's label while it is showing, so it can be read after the pager
            // has dropped that page.
            if (i == 7) waitLabel = (TextView) test.findViewById(R.id.TimerTextView);
        }
        String shown = waitLabel.getText().toString();
        runFor(1500);
        // An unchanged label after 1.5 s shows the dropped page's countdown has stopped.
        assertEquals(shown, waitLabel.getText().toString());
        stopTimers(test);
    }

    // ------------------------------------------------------------------ pushing

    private KetoRecord queueKetoRecord() throws Exception {
        // Builds a complete record for client 2001 with a fixed timestamp and score, so the upload
        // test can compare each field with what the server stores.
        KetoRecord record = new KetoRecord();
        record.setClientId(2001);
        record.setData("$0200,0270,0610,00,01,0001\r\n");
        record.setCalculatedValue(0.7);
        // The timestamp is parsed in the default time zone; the upload test expects the same
        // wall-clock string back.
        record.setTimestamp(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2024-03-15T10:00:00").getTime());
        record.setPlatform("Android");
        record.setAppVersion("1.0");
        record.setHardwareVersion("01");
        record.setAlgorithmVersion(1);
        boolean[] done = new boolean[1];
        // TempDataHelper stores the record locally and queues it under the POST method's event;
        // the callback runs once both are done, which the wait below depends on.
        TempDataHelper.addNewRecord(app, new KetoRecordDAO(app), Api.ApiMethod.POST_RESULTS_KETOCHEK_CLIENT_ID.getEvent(),
                new AddNewRecordTask.AddRecordTaskCallbacks() {
                    public void onSuccessAddingNewRecords() { done[0] = true; }
                    public void onFailedAddingNewRecords() { }
                }, record);
        runUntil(() -> done[0]);
        return record;
    }

    @Test
    public void queuedRecordIsPushedAndTakesTheServerRowKey() throws Exception {
        logIn();
        KetoRecord record = queueKetoRecord();
        // The message starts the upload of every queued entry.
        CheckTempDataReceiver.sendCheckTempDataMessage(app);
        runUntil(() -> queue().isEmpty());
        // The server held two records for this client, so three means exactly one was uploaded.
        assertEquals(3, server.records("ketocheck", 2001).length());

        JSONObject uploaded = server.records("ketocheck", 2001).getJSONObject(0);
        assertEquals("2024-03-15T10:00:00", uploaded.getString("Timestamp"));
        assertEquals(record.getData(), uploaded.getString("Data"));
        assertEquals(0.7, uploaded.getDouble("CalculatedValue"), 1e-9);
        // The local record takes the RowKey the server assigned.
        assertEquals(uploaded.getString("RowKey"), localKeto(2001).get(0).getRowKey());
    }

    @Test
    public void withoutNetworkQueuedRecordStaysForTheNextCheck() throws Exception {
        logIn();
        queueKetoRecord();
        Failures failures = new Failures();
        EventBus.getInstance().register(failures);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the second check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        CheckTempDataReceiver.sendCheckTempDataMessage(app);
        runUntil(() -> !failures.events.isEmpty());
        // Without a network the attempt fails with API_NO_NETWORK instead of reaching the server.
        assertEquals(ApiService.API_NO_NETWORK, failures.events.get(0).getApiResponseCode());
        // The entry stays queued, the local record keeps RowKey "-1" and the server still has two
        // records.
        assertEquals(1, queue().size());
        assertEquals("-1", localKeto(2001).get(0).getRowKey());
        assertEquals(2, server.records("ketocheck", 2001).length());

        // With the network back, the same message uploads the entry that stayed queued.
        shadowOf(cm).setActiveNetworkInfo(network);
        CheckTempDataReceiver.sendCheckTempDataMessage(app);
        runUntil(() -> queue().isEmpty());
        assertEquals(3, server.records("ketocheck", 2001).length());
    }

    // ------------------------------------------------------------------ records from the server

    private ClinicianActivity clinicianScreen() {
        // Opening the clinician screen loads the client list and syncs both configurations to
        // version 2; later tests rely on version 2 for rescoring.
        ClinicianActivity clinician = Robolectric.buildActivity(ClinicianActivity.class).setup().get();
        RecyclerView list = (RecyclerView) clinician.findViewById(R.id.ClinicianClientList);
        ConfigurationDAO config = new ConfigurationDAO(app);
        runUntil(() -> list.getAdapter().getItemCount() == 3
                && config.getKetoConfigurationVersion() == 2 && config.getOxiConfigurationVersion() == 2);
        return clinician;
    }

    /** Taps the client's row and picks KetoChek (0) or OxiChek (1); returns the results screen's intent. */
    private Intent openClient(ClinicianActivity clinician, String name, int which) {
        RecyclerView list = (RecyclerView) clinician.findViewById(R.id.ClinicianClientList);
        // Measuring and laying out the list at a fixed size makes the RecyclerView create its
        // rows; without that it has no child views to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // The row is found by the name it shows; if no row matches, row stays null and the
            // click below throws.
            if (name.equals(((TextView) child.findViewById(R.id.ClientListItemName)).getText().toString())) row = child;
        }
        row.performClick();
        // Picks KetoChek or OxiChek in the chooser dialog the row click opens.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        return started(clinician);
    }

    @Test
    public void openingClientStoresServerRecordsAndRescoresOtherAlgorithmVersions() throws Exception {
        logIn();
        // Adds a version 2 record with packet data and a version 1 record whose Data holds no
        // packet, to go with the two seeded version 1 records.
        server.addRecord("ketocheck", 2001, new JSONObject("{\"Timestamp\":\"2024-03-10T08:00:00\",\"Data\":\"$0190,0260,0600,00,01,0001\\r\\n\","
                + "\"CalculatedValue\":1.7,\"AppPlatform\":\"Android\",\"AppVersion\":\"1.0\",\"HardwareVersion\":\"01\",\"AlgorithmVersion\":2}"));
        server.addRecord("ketocheck", 2001, new JSONObject("{\"Timestamp\":\"2024-03-12T08:00:00\",\"Data\":\"mocked:[500,2000,2550]\","
                + "\"CalculatedValue\":1.2,\"AppPlatform\":\"Android\",\"AppVersion\":\"1.0\",\"HardwareVersion\":\"0.1\",\"AlgorithmVersion\":1}"));
        ClinicianActivity clinician = clinicianScreen();

        Intent results = openClient(clinician, "Anna Berg", 0);
        assertEquals(KetoChekActivity.class.getName(), results.getComponent().getClassName());
        // seed records (version 1) scored again with version 2 from their averages (211,281,619) and (191,259,601);
        // the version 2 record is kept; the one whose Data holds no packet keeps its score
        String expected = "[2:0.548, 2:0.915, 2:1.700, 1:1.200]";
        // Each entry is algorithm version and score to three decimals, in the order the DAO
        // returns the records.
        assertEquals(expected, summary(localKeto(2001)));

        openClient(clinician, "Anna Berg", 0); // opening again leaves the rescored records as they are
        assertEquals(expected, summary(localKeto(2001)));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null); // without the list the results open on what is stored
        assertEquals(OxiChekActivity.class.getName(), openClient(clinician, "Anna Berg", 1).getComponent().getClassName());
        // With the list unavailable, no OxiChek records were stored for the client.
        assertTrue(new OxiRecordDAO(app).getClientOxiRecords(2001).isEmpty());
    }

    private static String summary(List<KetoRecord> records) {
        List<String> out = new ArrayList<>();
        // Locale.ROOT keeps the decimal point independent of the default locale.
        for (KetoRecord r : records) out.add(r.getAlgorithmVersion() + ":" + String.format(Locale.ROOT, "%.3f", r.getCalculatedValue()));
        return out.toString();
    }

    // ------------------------------------------------------------------ configuration

    @Test
    public void newerServerConfigurationIsSavedAndShown() throws Exception {
        LoginActivity login = logIn();
        // Before any configuration sync, the version label shows only the app version.
        assertEquals("1.0", text(login, R.id.login_version));

        ServerConfigurationReceiver.sendMessage(app);
        ConfigurationDAO config = new ConfigurationDAO(app);
        // The sync runs in the background, so the test waits until both stored versions reach 2.
        runUntil(() -> config.getKetoConfigurationVersion() == 2 && config.getOxiConfigurationVersion() == 2);
        assertEquals(2, KetoConfiguration.getInstance(app).getAlgorithmVersion());
        assertEquals(2, OxiConfiguration.getInstance(app).getAlgorithmVersion());
        // After the sync, a new login screen shows the app version followed by both algorithm
        // versions.
        assertEquals(login.getString(R.string.app_version_format, "1.0", 2, 2),
                text(Robolectric.setupActivity(LoginActivity.class), R.id.login_version));

        server.setAlgorithmVersion("KETO", 1); // older: kept out
        server.setAlgorithmVersion("OXY", 3);  // newer: saved, and shows the sync has run
        ServerConfigurationReceiver.sendMessage(app);
        // The wait is on OxiChek alone; the KetoChek assert afterwards shows the older version was
        // not applied.
        runUntil(() -> config.getOxiConfigurationVersion() == 3);
        assertEquals(2, KetoConfiguration.getInstance(app).getAlgorithmVersion());
    }
}
