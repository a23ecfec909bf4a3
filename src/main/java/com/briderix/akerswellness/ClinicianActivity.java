/*
 * Runs the clinician's home screen around asynchronous API calls. A user action starts a call
 * through ApiCallFactory or ApiService, and the result comes back as an Otto event to
 * ApiServiceEventSuccess or ApiServiceEventFailed, which then refresh the client list, update the
 * clinician's details or open a results screen. Events are received only between onStart and
 * onStop. The screen shares state through DataHolder: it reads the current clinician there and
 * writes the chosen client there. Profile and password changes wait in pending fields and reach
 * the local copy only after the server reports success.
 */
package com.briderix.akerswellness;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briderix.akerswellness.adapters.ClientAdapter;
import com.briderix.akerswellness.adapters.ClientViewHolder;
import com.briderix.akerswellness.fragments.ClinicianPasswordConfirmDialogFragment;
import com.briderix.akerswellness.fragments.EditClientDialogFragment;
import com.briderix.akerswellness.fragments.EditClinicianDialogFragment;
import com.briderix.akerswellness.fragments.EditPasswordDialogFragment;
import com.briderix.akerswellness.database.IRecordDAO;
import com.briderix.akerswellness.fragments.RegisterClientDialogFragment;
import com.briderix.akerswellness.model.Client;
import com.briderix.akerswellness.model.User;
import com.briderix.akerswellness.model.UserAccount;
import com.briderix.akerswellness.model.dao.ClientDAO;
import com.briderix.akerswellness.model.dao.KetoRecordDAO;
import com.briderix.akerswellness.model.dao.OxiRecordDAO;
import com.briderix.akerswellness.service.ApiService;
import com.briderix.akerswellness.service.ApiService.ApiServiceFailedEvent;
import com.briderix.akerswellness.service.ApiService.ApiServiceSuccessEvent;
import com.briderix.akerswellness.service.ServerConfigurationReceiver;
import com.briderix.akerswellness.service.SyncLocalRecordDataTask;
import com.briderix.akerswellness.service.api.Api.ApiMethod;
import com.briderix.akerswellness.service.api.ApiCallFactory;
import com.briderix.akerswellness.util.TempDataHelper;
import com.briderix.akerswellness.util.UserRegisterFormValidator;
import com.briderix.akerswellness.util.breathsync.BreathSyncConfiguration;
import com.briderix.akerswellness.util.breathsync.KetoConfiguration;
import com.briderix.akerswellness.util.breathsync.OxiConfiguration;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The clinician's screen: the client list with a filter, adding and editing clients, editing the
 * clinician's profile and password, logging out, and opening a client's KetoChek or OxiChek
 * results.
 */
public class ClinicianActivity extends AkersActivity implements ClientViewHolder.IClientViewHolderClickListener,
        RegisterClientDialogFragment.IRegisterClientDialogListener,
        EditClientDialogFragment.IEditClientDialogListener,
        EditClinicianDialogFragment.EditClinicianDialogListener,
        ClinicianPasswordConfirmDialogFragment.ClinicianPasswordConfirmDialogListener,
        EditPasswordDialogFragment.EditPasswordDialogListener {

    private static final String TAG = "ClinicianActivity";
    private static final String SCREEN_NAME = "Clinician";

    /**
     * The full, sorted client list from the last ACCOUNT_CLIENTS reply. The adapter gets either
     * this list or a filtered copy of it. loadClients clears and refills it in place, so the same
     * list object lasts as long as the activity.
     */
    private final List<User> mClients = new ArrayList<>();
    private ClientAdapter mAdapter;
    private EditText mFilter;
    private TextView mClinicianName;
    private TextView mClinicianPhone;

    /** The profile sent for update, applied once the server accepts it */
    private EditClinicianDialogFragment.EditClinicianFormHolder mPendingProfile;
    /** The password sent for update, stored once the server accepts it */
    private String mPendingPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeComponents();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration comes before the calls below start, so their result events have a
        // subscriber. If the session check then fails and the screen finishes, onStop still
        // unregisters it.
        registerEventBus();
        // With no logged-in user the screen closes before it shows or requests any data.
        if (!AkersApplication.getAppContext().getUserSessionManager().checkLogin()) {
            finish();
            return;
        }
        showClinician();
        ServerConfigurationReceiver.sendMessage(this);
        // The list is fetched again on every start, so changes show up when the user returns to
        // this screen. The reply arrives as an ACCOUNT_CLIENTS success event.
        ApiCallFactory.getClientList().call(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with registerEventBus in onStart. Results posted while the screen is stopped are
        // not delivered here.
        unregisterEventBus();
    }

    @Override
    public void initializeComponents() {
        mClinicianName = (TextView) findViewById(R.id.ClinicianName);
        mClinicianPhone = (TextView) findViewById(R.id.ClinicianPhone);

        RecyclerView list = (RecyclerView) findViewById(R.id.ClinicianClientList);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ClientAdapter(this, this);
        list.setAdapter(mAdapter);

        mFilter = (EditText) findViewById(R.id.ClinicianClientFilter);
        mFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters again after every edit, deletions included. An empty filter restores the
                // full list.
                showClients();
            }
        });

        findViewById(R.id.ClinicianBtnAddClient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filled-in form comes back through registerClient.
                new RegisterClientDialogFragment().show(getFragmentManager(), "RegisterClientDialog");
            }
        });
    }

    private User getClinician() {
        return AkersApplication.getAppContext().getDataHolderInstance().getCurrentClinician();
    }

    private void showClinician() {
        UserAccount account = getClinician().getUserAccount();
        mClinicianName.setText(account.getFullName());
        mClinicianPhone.setText(account.getPhoneNumber());
    }

    /**
     * Shows the clients whose names contain the filter text, with the match in bold.
     */
    private void showClients() {
        // Trimmed, so a filter of only spaces counts as empty and shows every client.
        String filter = mFilter.getText().toString().trim();
        if (filter.length() == 0) {
            mAdapter.setDataset(mClients);
            return;
        }
        List<User> matches = new ArrayList<>();
        for (User client : mClients) {
            // Case-insensitive substring match, with both sides lower-cased in the device locale.
            // For example, the filter 'an' matches 'Joan Smith' and 'ANNA Lee'. The full name
            // joins first and last name with a space, so a filter such as 'n s' matches across the
            // two names in 'Joan Smith'.
            if (client.getUserAccount().getFullName().toLowerCase(Locale.getDefault())
                    .contains(filter.toLowerCase(Locale.getDefault()))) {
                matches.add(client);
            }
        }
        // The filter text is passed along so the adapter can mark the matching part. The
        // unfiltered call above passes no text.
        mAdapter.setDataset(matches, filter);
    }

    private void loadClients(JSONArray clients) {
        // The list is rebuilt on each reply, so clients missing from the reply disappear from the
        // screen.
        mClients.clear();
        ClientDAO clientDAO = new ClientDAO(this);
        for (int i = 0; i < clients.length(); i++) {
            try {
                // Entries that are not Client instances are skipped. An entry that fails to parse
                // or store is logged and skipped, and the rest are still read.
                User user = User.fromJson(clients.getJSONObject(i));
                if (user instanceof Client) {
                    Client client = (Client) user;
                    // Each client is tied to the signed-in clinician's id before ClientDAO stores
                    // it and the list keeps it.
                    client.setClinicianId(getClinician().getUserId());
                    clientDAO.addClient(client);
                    mClients.add(client);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error when reading a client", e);
            }
        }
        // Sorts by User's natural ordering, then applies the current filter again so the shown
        // rows reflect the new data.
        Collections.sort(mClients);
        showClients();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.clinician, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ClinicianMenuEditProfile:
                new EditClinicianDialogFragment().show(getFragmentManager(), "EditClinicianDialog");
                return true;
            case R.id.ClinicianMenuLogout:
                // The session is ended before the screen closes.
                AkersApplication.getAppContext().getUserSessionManager().logoutCurrentUser();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void clickClient(int index) {
        // index is a position in the adapter's current dataset, which may be filtered, so the
        // client is taken from the adapter and not from mClients.
        final User client = mAdapter.getUser(index);
        // Stored before the user picks a test, so the results handlers and the results screen can
        // read it through checkCurrentClient.
        AkersApplication.getAppContext().getDataHolderInstance().setCurrentClient(client);
        new AlertDialog.Builder(this)
                .setTitle(client.getUserAccount().getFullName())
                .setItems(new CharSequence[]{getString(R.string.clinician_choose_ketochek), getString(R.string.clinician_choose_oxichek)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(ClinicianActivity.this, ApiService.class);
                                // Item 0 is KetoChek and item 1 is OxiChek, in the order of the
                                // array above.
                                intent.putExtra(ApiService.EXTRA_API_METHOD, which == 0
                                        ? ApiMethod.RESULTS_KETOCHEK_LIST_CLIENT_ID : ApiMethod.RESULTS_OXICHEK_LIST_CLIENT_ID);
                                intent.putExtra(ApiService.EXTRA_RECORD_CLIENT_ID, client.getUserId());
                                // This request goes through ApiService rather than ApiCallFactory.
                                // Its reply comes back as a RESULTS_..._CLIENT_ID event.
                                startService(intent);
                            }
                        })
                .show();
    }

    @Override
    public void editClientPressed(int index) {
        User client = mAdapter.getUser(index);
        UserAccount account = client.getUserAccount();
        new EditClientDialogFragment(client.getUserId(), account.getFirstName(), account.getLastName(), account.getDob())
                .show(getFragmentManager(), "EditClientDialog");
    }

    @Override
    public void registerClient(RegisterClientDialogFragment.NewClientFormHolder form) {
        ApiCallFactory.postAccountRegister(null, null, form.firstname, form.lastname, form.dob).call(this);
    }

    @Override
    public void editClient(EditClientDialogFragment.EditClientFormHolder form) {
        ApiCallFactory.postAccountUpdateUserId(form.clientId, form.firstname, form.lastname, form.dob).call(this);
    }

    @Override
    public void editClinician(EditClinicianDialogFragment.EditClinicianFormHolder form) {
        // A profile change first needs the current password. The form travels in the confirm
        // dialog's arguments and comes back through onSubmitPassword, or through
        // onCancelPasswordDialog if the user backs out.
        ClinicianPasswordConfirmDialogFragment confirm = new ClinicianPasswordConfirmDialogFragment();
        confirm.setArguments(form.toArgs());
        confirm.show(getFragmentManager(), "ClinicianPasswordConfirmDialog");
    }

    @Override
    public void onSubmitPassword(EditClinicianDialogFragment.EditClinicianFormHolder form, String password) {
        // The password is checked locally against the stored hash before any server call. A wrong
        // password shows an error and sends nothing.
        if (UserRegisterFormValidator.validateCurrentPassword(this, getClinician().getUserId(), password)) {
            // Kept so the success handler can copy the new names and phone number into the local
            // account.
            mPendingProfile = form;
            ApiCallFactory.postAccountUpdate(password, form.firstname, form.lastname, form.phoneNumber).call(this);
        } else {
            displayErrorNotification(getString(R.string.clinician_wrong_password_message), R.string.clinician_error_dialog_title);
        }
    }

    @Override
    public void onCancelPasswordDialog(EditClinicianDialogFragment.EditClinicianFormHolder form) {
        // Reopens the edit dialog filled with what the user typed, so cancelling the password step
        // does not lose those edits.
        EditClinicianDialogFragment edit = new EditClinicianDialogFragment();
        edit.setArguments(form.toArgs());
        edit.show(getFragmentManager(), "EditClinicianDialog");
    }

    @Override
    public void editPassword(EditPasswordDialogFragment.EditPasswordFormHolder form) {
        // Kept until ACCOUNT_UPDATE_PASSWORD succeeds. DataHolder then hashes and stores it for
        // later current-password checks.
        mPendingPassword = form.newPassword;
        ApiCallFactory.postAccountUpdatePassword(form.newPassword).call(this);
    }

    private void openResults(final Class<?> resultsActivity) {
        startActivity(new Intent(this, resultsActivity));
        // Must come right after startActivity so it replaces that screen change's transition.
        overrideForwardAnim();
    }

    @Subscribe
    public void ApiServiceEventSuccess(ApiServiceSuccessEvent event) {
        // Events for methods this mapping does not recognise are ignored.
        ApiMethod method = ApiMethod.getApiMethodFromEventNum(event.getEventType());
        if (method == null) {
            return;
        }
        // Read once here; only the two results cases use it.
        User client = checkCurrentClient();
        switch (method) {
            case ACCOUNT_CLIENTS:
                // A reply without an array leaves the current list unchanged.
                if (event.hasResultArray()) {
                    loadClients(event.getResultJSONArray());
                }
                break;
            // A successful register or client edit triggers a fetch of the whole list, which is
            // then rebuilt by loadClients.
            case ACCOUNT_REGISTER:
            case ACCOUNT_UPDATE_USER_ID:
                ApiCallFactory.getClientList().call(this);
                break;
            case ACCOUNT_UPDATE:
                // The server has accepted the change, so the in-memory clinician is updated to
                // match and the header is redrawn.
                UserAccount account = getClinician().getUserAccount();
                account.setFirstName(mPendingProfile.firstname);
                account.setLastName(mPendingProfile.lastname);
                account.setPhoneNumber(mPendingProfile.phoneNumber);
                showClinician();
                break;
            case ACCOUNT_UPDATE_PASSWORD:
                // Setting the same clinician again with the new password replaces the local hash
                // that validateCurrentPassword compares against.
                AkersApplication.getAppContext().getDataHolderInstance().setCurrentClinician(getClinician(), mPendingPassword);
                break;
            case RESULTS_KETOCHEK_LIST_CLIENT_ID:
                // Both result types share syncRecords and differ only in their DAO, configuration
                // and target screen.
                syncRecords(new KetoRecordDAO(this), KetoConfiguration.getInstance(this), client, KetoChekActivity.class, event);
                break;
            case RESULTS_OXICHEK_LIST_CLIENT_ID:
                syncRecords(new OxiRecordDAO(this), OxiConfiguration.getInstance(this), client, OxiChekActivity.class, event);
                break;
            default:
                break;
        }
    }

    private void syncRecords(IRecordDAO dao, BreathSyncConfiguration config, User client, final Class<?> resultsActivity, ApiServiceSuccessEvent event) {
        // A reply without an array counts as no server records, so the sync still runs and the
        // results screen still opens.
        JSONArray records = event.hasResultArray() ? event.getResultJSONArray() : new JSONArray();
        TempDataHelper.syncLocalRecordData(this, dao, config, client.getUserId(),
                new SyncLocalRecordDataTask.SyncLocalRecordDataCallbacks() {
                    @Override
                    public void onCompletedSync() {
                        // The results screen opens only after the sync reports completion.
                        openResults(resultsActivity);
                    }
                }, records);
    }

    @Subscribe
    public void ApiServiceEventFailed(ApiServiceFailedEvent event) {
        ApiMethod method = ApiMethod.getApiMethodFromEventNum(event.getEventType());
        if (method == null) {
            return;
        }
        switch (method) {
            case RESULTS_KETOCHEK_LIST_CLIENT_ID:
                // A failed results fetch still opens the results screen, without running a sync.
                openResults(KetoChekActivity.class);
                break;
            case RESULTS_OXICHEK_LIST_CLIENT_ID:
                openResults(OxiChekActivity.class);
                break;
            case ACCOUNT_CLIENTS:
            case ACCOUNT_REGISTER:
            case ACCOUNT_UPDATE:
            case ACCOUNT_UPDATE_USER_ID:
            case ACCOUNT_UPDATE_PASSWORD:
                // Account calls show the service's error message resource in a dialog.
                displayErrorNotification(getString(event.getErrorMessageResource()), R.string.clinician_error_dialog_title);
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_clinician;
    }

    @Override
    protected String getScreenName() {
        return SCREEN_NAME;
    }
}
