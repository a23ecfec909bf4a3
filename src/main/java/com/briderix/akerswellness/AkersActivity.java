package com.briderix.akerswellness;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.briderix.akerswellness.model.User;
import com.briderix.akerswellness.util.EventBus;

/**
 * Base of the app's screens: sets the layout, joins and leaves the event bus, runs the screen
 * transitions and shows error dialogs.
 */
public abstract class AkersActivity extends AppCompatActivity implements IAkersActivity {

    /**
     * Otto's unregister throws for an object that is not registered, so this flag lets both
     * methods be called more than once.
     */
    private boolean mEventBusRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so a subclass's onCreate can look up views right after calling super.
        setContentView(getLayoutResource());
    }

    /**
     * Safe to call when already registered.
     */
    protected void registerEventBus() {
        if (!mEventBusRegistered) {
            EventBus.getInstance().register(this);
            mEventBusRegistered = true;
        }
    }

    /**
     * Safe to call when not registered.
     */
    protected void unregisterEventBus() {
        if (mEventBusRegistered) {
            EventBus.getInstance().unregister(this);
            mEventBusRegistered = false;
        }
    }

    protected void overrideForwardAnim() {
        // Forward: the new screen slides in from the right while the old one leaves to the left.
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
    }

    protected void overrideBackAnim() {
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    @Override
    public void initializeNavigation() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void displayErrorNotification(String message, int titleResource) {
        new AkersAlertDialog(getString(titleResource), message).show(getFragmentManager(), "ErrorNotification");
    }

    /**
     * The client the clinician chose on the clinician screen.
     */
    protected User checkCurrentClient() {
        // Null until a client has been chosen.
        return AkersApplication.getAppContext().getDataHolderInstance().getCurrentClient();
    }

    protected abstract String getScreenName();

    protected boolean isScreenTracked() {
        return true;
    }
}
