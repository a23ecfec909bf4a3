/*
 * Drives ClinicianActivity end to end under Robolectric. Each test logs in through LoginActivity
 * against the inherited test server, starts ClinicianActivity from the intent that login produced,
 * and then works its views, menu items and dialog fragments the way a user would. Background work
 * is awaited with runUntil or runFor rather than assumed done. Results are checked on screen, in
 * the server's stored users, and in the local DAOs. The helpers read the controller and activity
 * fields, which open() sets and recreate() replaces, and they find dialogs by fragment tag and
 * their fields by view id.
 */
package com.briderix.akerswellness;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briderix.akerswellness.adapters.ClientAdapter;
import com.briderix.akerswellness.adapters.ClientViewHolder;
import com.briderix.akerswellness.model.KetoRecord;
import com.briderix.akerswellness.model.User;
import com.briderix.akerswellness.model.dao.ClientDAO;
import com.briderix.akerswellness.model.dao.KetoRecordDAO;
import com.briderix.akerswellness.util.UserRegisterFormValidator;
import com.briderix.akerswellness.util.breathsync.ConfigurationDAO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClinicianActivityTest extends AppTestBase {
    /**
     * Credentials of the clinician account the test server is seeded with; LoginTest logs in with
     * the same pair and expects user id 1001.
     */
    private static final String EMAIL = "clinician@example.com";
    private static final String PASSWORD = "Clinic1an!";

    /**
     * Kept so a test can call recreate(), after which activity must be reassigned because
     * recreate() builds a new instance.
     */
    private ActivityController<ClinicianActivity> controller;
    private ClinicianActivity activity;

    /** Logs in through LoginActivity, opens the started ClinicianActivity and waits for its client list. */
    private void open() {
        // setupActivity takes the login screen through its lifecycle to resumed, so its fields and
        // button can be used at once.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.LoginEmailField)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.LoginPasswordField)).setText(PASSWORD);
        login.findViewById(R.id.LoginBtnLogin).performClick();
        Intent[] next = new Intent[1];
        // Each poll stores its result in the one-element array because a lambda can't assign a
        // local variable; the loop ends on the first non-null intent, the one for the next screen.
        runUntil(() -> (next[0] = nextStarted(login)) != null);
        // Building from that intent gives ClinicianActivity whatever extras login put in it;
        // startWithoutSessionReturnsToLogin builds it with no intent and no login instead.
        controller = Robolectric.buildActivity(ClinicianActivity.class, next[0]).setup();
        activity = controller.get();
        // Both conditions are awaited because start-up loads the three seeded clients and stores
        // keto configuration version 2, and later steps assume both are done.
        runUntil(() -> adapter().getItemCount() == 3 && new ConfigurationDAO(app).getKetoConfigurationVersion() == 2);
    }

    private ClientAdapter adapter() {
        // Read from the current activity on each call, so it stays correct after recreate()
        // replaces activity.
        return (ClientAdapter) ((RecyclerView) activity.findViewById(R.id.ClinicianClientList)).getAdapter();
    }

    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        // Names come from the bound view holders, so the list reflects what is displayed, filter
        // included.
        for (int i = 0; i < adapter().getItemCount(); i++) names.add(row(i).name.getText().toString());
        return names;
    }

    private ClientViewHolder row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.ClinicianClientList);
        // RecyclerView creates view holders only during layout, and Robolectric runs no layout
        // pass by itself; measuring and laying out at a fixed 720 by 1280 pixels binds the rows,
        // and without it the lookup returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return (ClientViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** The shown dialog of the fragment with that tag (after letting the main looper run). */
    private AlertDialog dialog(String tag) {
        // DialogFragment.show commits a fragment transaction that runs later on the main thread,
        // so right after the click findFragmentByTag would still return null.
        runFor(50);
        Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        Dialog d = ((DialogFragment) f).getDialog();
        assertTrue(tag, d.isShowing());
        // DatePickerDialog extends AlertDialog, so the date picker's dialog also passes through
        // this cast.
        return (AlertDialog) d;
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Opens the add-client dialog, fills it and presses its positive button. */
    private AlertDialog submitNewClient(String firstName, String lastName, String dob) {
        activity.findViewById(R.id.ClinicianBtnAddClient).performClick();
        AlertDialog add = dialog("RegisterClientDialog");
        type(add, R.id.DialogEditClientFirstName, firstName);
        type(add, R.id.DialogEditClientLastName, lastName);
        type(add, R.id.DialogNewClientDOB, dob);
        ok(add);
        return add;
    }

    private String latestMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Yields null instead of throwing when the latest dialog is not an AlertDialog or has no
        // message, so it can be polled inside runUntil while other dialogs show.
        return d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage() != null
                ? shadowOf((AlertDialog) d).getMessage().toString() : null;
    }

    private AlertDialog editProfileDialog() {
        // The shadow passes the menu item straight to the activity's options-item handling without
        // opening a real menu.
        shadowOf(activity).clickMenuItem(R.id.ClinicianMenuEditProfile);
        return dialog("EditClinicianDialog");
    }

    private void fillProfile(AlertDialog edit) {
        type(edit, R.id.DialogEditClinicianFirstName, "Klara");
        type(edit, R.id.DialogEditClinicianLastName, "Lind");
        type(edit, R.id.DialogEditClinicianPhone, "+44 20 7946 0999");
    }

    @Test
    public void startSyncsConfigurationAndListsClientsSortedWithBirthDates() throws Exception {
        open();
        // The header shows the seeded clinician before any edit; the profile tests compare against
        // these values after their changes.
        assertEquals("Clara Lindqvist", ((TextView) activity.findViewById(R.id.ClinicianName)).getText().toString());
        assertEquals("+44 20 7946 0001", ((TextView) activity.findViewById(R.id.ClinicianPhone)).getText().toString());
        // Start-up also stores every listed client locally under its server id.
        for (long id : new long[]{2001, 2002, 2003}) assertNotNull(new ClientDAO(app).getClientByServerId(id));
        // The order is alphabetical; the seeded names sort the same by first or last name, so this
        // does not pin which field is used.
        assertEquals(List.of("Anna Berg", "Bjorn Dahl", "Cecilia Ek"), shownNames());
        // Rows show an abbreviated month, a two-digit day and the year; the edit dialog uses the
        // full month (November 02, 1988), and the server holds 1988-11-02.
        assertEquals("Nov 02, 1988", row(0).dob.getText().toString());
        assertEquals("Feb 20, 1965", row(1).dob.getText().toString());
        assertEquals("Jul 09, 1992", row(2).dob.getText().toString());

        // The dataset now holds only one user, whose DateOfBirth is JSON null, so row(0) is that
        // user and its date cell must come out empty.
        adapter().setDataset(List.of(User.fromJson(server.user(2002).put("DateOfBirth", JSONObject.NULL))));
        assertEquals("", row(0).dob.getText().toString());
    }

    @Test
    public void startWithoutSessionReturnsToLogin() {
        activity = Robolectric.buildActivity(ClinicianActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // No service start means nothing is synced for a missing session.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void filterNarrowsListIgnoringCaseAndEmptyShowsAll() {
        open();
        EditText filter = (EditText) activity.findViewById(R.id.ClinicianClientFilter);
        // Matching ignores case: RN matches Bjorn, and n matches Anna and Bjorn but nothing in
        // Cecilia Ek.
        filter.setText("RN");
        assertEquals(List.of("Bjorn Dahl"), shownNames());
        filter.setText("n");
        assertEquals(List.of("Anna Berg", "Bjorn Dahl"), shownNames());
        // An empty filter brings back the full sorted list.
        filter.setText("");
        assertEquals(List.of("Anna Berg", "Bjorn Dahl", "Cecilia Ek"), shownNames());
    }

    @Test
    public void addClientRegistersItAndReloadsSortedList() throws Exception {
        open();
        // The typed date March 05, 1990 reaches the server as 1990-03-05, as checked below.
        submitNewClient("Aaron", "Abbott", "March 05, 1990");
        // The reload after registration is asynchronous, so the new count is awaited before the
        // server is read.
        runUntil(() -> adapter().getItemCount() == 4);

        // The test expects the new client under server id 2004, the next id after the seeded 2001
        // to 2003.
        JSONObject added = server.user(2004);
        assertEquals("Aaron", added.getString("Firstname"));
        assertEquals("Abbott", added.getString("Surname"));
        assertEquals("1990-03-05", added.getString("DateOfBirth"));
        // Aaron Abbott sorts ahead of Anna Berg, so the new client comes first.
        assertEquals(List.of("Aaron Abbott", "Anna Berg", "Bjorn Dahl", "Cecilia Ek"), shownNames());
        assertNotNull(new ClientDAO(app).getClientByServerId(2004));
    }

    @Test
    public void editClientOpensWithItsDataAndUpdatesServerAndList() throws Exception {
        open();
        // Row 0 is Anna Berg, server id 2001.
        row(0).mEditBtn.performClick();
        AlertDialog edit = dialog("EditClientDialog");
        assertEquals("Anna", text(edit, R.id.DialogEditClientFirstName));
        assertEquals("Berg", text(edit, R.id.DialogEditClientLastName));
        assertEquals("November 02, 1988", text(edit, R.id.DialogEditClientDOB));
        type(edit, R.id.DialogEditClientFirstName, "Annika");
        ok(edit);
        // Annika Berg still sorts first, so polling row 0 detects the reload.
        runUntil(() -> "Annika Berg".equals(shownNames().get(0)));

        assertEquals("Annika", server.user(2001).getString("Firstname"));
        // The untouched date goes back unchanged, converted from the dialog form November 02, 1988
        // to 1988-11-02.
        assertEquals("1988-11-02", server.user(2001).getString("DateOfBirth"));
    }

    @Test
    public void editProfileWithRightPasswordUpdatesAccountAndScreen() throws Exception {
        open();
        AlertDialog edit = editProfileDialog();
        assertEquals("Clara", text(edit, R.id.DialogEditClinicianFirstName));
        assertEquals(EMAIL, text(edit, R.id.DialogEditClinicianEmail));
        fillProfile(edit);
        // The positive button does not save. It opens a password confirmation, and the account
        // changes only after that step succeeds.
        ok(edit);
        AlertDialog confirm = dialog("ClinicianPasswordConfirmDialog");
        type(confirm, R.id.PromptClinicianPasswordConfirmPassword, PASSWORD);
        ok(confirm);
        TextView name = (TextView) activity.findViewById(R.id.ClinicianName);
        // The header changes only after the server call returns, so it is polled.
        runUntil(() -> "Klara Lind".equals(name.getText().toString()));

        assertEquals("+44 20 7946 0999", ((TextView) activity.findViewById(R.id.ClinicianPhone)).getText().toString());
        JSONObject account = server.findUser(EMAIL);
        assertEquals("Klara", account.getString("Firstname"));
        assertEquals("Lind", account.getString("Surname"));
        assertEquals("+44 20 7946 0999", account.getString("PhoneNumber"));
    }

    @Test
    public void cancelledConfirmKeepsTypedProfileAndWrongPasswordChangesNothing() throws Exception {
        open();
        AlertDialog edit = editProfileDialog();
        fillProfile(edit);
        ok(edit);
        // Cancelling the confirmation brings back the edit dialog with the typed, unsaved values
        // still in it.
        dialog("ClinicianPasswordConfirmDialog").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog reopened = dialog("EditClinicianDialog");
        assertEquals("Klara", text(reopened, R.id.DialogEditClinicianFirstName));
        assertEquals("Lind", text(reopened, R.id.DialogEditClinicianLastName));
        assertEquals("+44 20 7946 0999", text(reopened, R.id.DialogEditClinicianPhone));
        assertEquals(EMAIL, text(reopened, R.id.DialogEditClinicianEmail));

        ok(reopened);
        AlertDialog confirm = dialog("ClinicianPasswordConfirmDialog");
        // Confirming with a wrong password must leave the server record, the service queue and the
        // header unchanged.
        type(confirm, R.id.PromptClinicianPasswordConfirmPassword, "Wrong1pass");
        ok(confirm);
        runFor(50);
        assertEquals(activity.getString(R.string.clinician_wrong_password_message), latestMessage());
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals("Clara", server.findUser(EMAIL).getString("Firstname"));
        assertEquals("Clara Lindqvist", ((TextView) activity.findViewById(R.id.ClinicianName)).getText().toString());
    }

    @Test
    public void changePasswordUpdatesServerAndStoredPassword() {
        open();
        // The change-password button sits inside the edit-profile dialog and opens its own dialog
        // fragment.
        editProfileDialog().findViewById(R.id.DialogEditClinicianChangePassword).performClick();
        AlertDialog change = dialog("EditPasswordDialogFragment");
        type(change, R.id.DialogEditPasswordCurrentPassword, PASSWORD);
        type(change, R.id.DialogEditPasswordNewPassword, "N3wSecret!");
        type(change, R.id.DialogEditPasswordConfirmPassword, "N3wSecret!");
        ok(change);
        // 1001 is the seeded clinician's user id; the locally stored password must change as well
        // as the server's.
        runUntil(() -> UserRegisterFormValidator.validateCurrentPassword(app, 1001, "N3wSecret!"));

        assertTrue(server.passwordMatches(EMAIL, "N3wSecret!"));
        assertFalse(server.passwordMatches(EMAIL, PASSWORD));
    }

    @Test
    public void thirdWrongCurrentPasswordLeavesOnlySigningOut() {
        open();
        editProfileDialog().findViewById(R.id.DialogEditClinicianChangePassword).performClick();
        AlertDialog change = dialog("EditPasswordDialogFragment");
        // Only the current-password field is filled; the test relies on the third submission
        // bringing up InvalidPasswordDialog.
        for (int i = 0; i < 3; i++) {
            type(change, R.id.DialogEditPasswordCurrentPassword, "Wrong1pass");
            ok(change);
        }
        AlertDialog failure = dialog("InvalidPasswordDialog");
        // The failure dialog ignores Back, so its positive button is the only way out, and
        // pressing it signs the user out.
        failure.onBackPressed();
        assertTrue(failure.isShowing());
        ok(failure);
        runUntil(() -> !app.getUserSessionManager().isUserLoggedIn());
    }

    @Test
    public void editDialogsKeepTheirDataWhenRecreated() throws Exception {
        open();
        row(0).mEditBtn.performClick();
        // The date picker is opened from inside the edit-client dialog, so two dialog fragments
        // are showing when the activity is recreated.
        dialog("EditClientDialog").findViewById(R.id.DialogEditClientDOBPickerBtn).performClick();
        dialog("datePicker");
        activity = controller.recreate().get();
        // The fragment manager restores both dialogs with their contents, including the picker's
        // state.
        AlertDialog edit = dialog("EditClientDialog");
        assertEquals("Anna", text(edit, R.id.DialogEditClientFirstName));
        DatePickerDialog picker = (DatePickerDialog) dialog("datePicker");
        // The picker starts at the client's stored year, 1988.
        assertEquals(1988, picker.getDatePicker().getYear());
        // DatePicker months are zero-based, so 2 is March: the dialog field becomes March 05, 1990
        // and the server receives 1990-03-05.
        picker.updateDate(1990, 2, 5);
        ok(picker);
        runUntil(() -> "March 05, 1990".equals(text(edit, R.id.DialogEditClientDOB)));
        ok(edit);
        runUntil(() -> "1990-03-05".equals(server.user(2001).optString("DateOfBirth")));

        AlertDialog profile = editProfileDialog();
        type(profile, R.id.DialogEditClinicianFirstName, "Klara");
        profile.findViewById(R.id.DialogEditClinicianChangePassword).performClick();
        dialog("EditPasswordDialogFragment");
        // Recreating with both the profile dialog and the password dialog open must keep the
        // unsaved first name Klara and still let the password change go through.
        activity = controller.recreate().get();
        assertEquals("Klara", text(dialog("EditClinicianDialog"), R.id.DialogEditClinicianFirstName));
        AlertDialog change = dialog("EditPasswordDialogFragment");
        type(change, R.id.DialogEditPasswordCurrentPassword, PASSWORD);
        type(change, R.id.DialogEditPasswordNewPassword, "N3wSecret!");
        type(change, R.id.DialogEditPasswordConfirmPassword, "N3wSecret!");
        ok(change);
        runUntil(() -> server.passwordMatches(EMAIL, "N3wSecret!"));
    }

    @Test
    public void logoutEndsSessionAndOpensLogin() {
        open();
        // Logout is checked without waiting, so the menu handler must clear the session and the
        // token itself.
        shadowOf(activity).clickMenuItem(R.id.ClinicianMenuLogout);
        assertFalse(app.getUserSessionManager().isUserLoggedIn());
        assertNull(app.getUserSessionManager().getAuthToken());
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingClientChoosesKetoChekSyncsItsRecordsAndOpensResults() throws Exception {
        open();
        // Tapping a row sets the current client and shows a two-item chooser before any screen
        // starts.
        row(0).itemView.performClick();
        assertEquals(2001, app.getDataHolderInstance().getCurrentClient().getUserId());
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.clinician_choose_ketochek), shadowOf(chooser).getItems()[0].toString());
        assertEquals(activity.getString(R.string.clinician_choose_oxichek), shadowOf(chooser).getItems()[1].toString());
        // Item 0 is KetoChek; the client's records are fetched and stored before KetoChekActivity
        // starts.
        shadowOf(chooser).clickOnItem(0);
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = nextStarted(activity)) != null);

        assertEquals(KetoChekActivity.class.getName(), next[0].getComponent().getClassName());
        List<String> rowKeys = new ArrayList<>();
        for (KetoRecord r : new KetoRecordDAO(app).getClientKetoRecords(2001)) rowKeys.add(r.getRowKey());
        List<String> seedKeys = new ArrayList<>();
        for (int i = 0; i < server.records("ketocheck", 2001).length(); i++)
            seedKeys.add(server.records("ketocheck", 2001).getJSONObject(i).getString("RowKey"));
        // There must be exactly two stored keys and they must match the server's seed for client
        // 2001; the failure message prints both lists.
        assertTrue(rowKeys + " vs " + seedKeys, rowKeys.size() == 2 && rowKeys.containsAll(seedKeys));
    }

    @Test
    public void failedRecordRequestOpensKetoChekStraightAway() throws Exception {
        open();
        // With the server stopped the record request fails, yet KetoChek still opens and nothing
        // is stored.
        server.stop();
        row(0).itemView.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = nextStarted(activity)) != null);

        assertEquals(KetoChekActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(new KetoRecordDAO(app).getClientKetoRecords(2001).isEmpty());
    }

    @Test
    public void invalidDialogFieldsKeepDialogOpenAndSendNothing() {
        open();
        // An empty first name and an unparseable date both fail validation.
        AlertDialog add = submitNewClient("", "Abbott", "not a date");
        runFor(50);
        assertTrue(add.isShowing());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void failedRequestShowsItsMessage() {
        open();
        // The registration request fails, the generic API error is shown, and the list keeps its
        // three rows.
        server.stop();
        submitNewClient("Aaron", "Abbott", "March 05, 1990");
        String expected = activity.getString(R.string.error_api_unknown);
        runUntil(() -> expected.equals(latestMessage()));
        assertEquals(3, adapter().getItemCount());
    }
}
