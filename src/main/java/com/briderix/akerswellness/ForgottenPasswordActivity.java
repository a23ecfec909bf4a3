/*
 * Sends a password-reset request for a typed email address and reports the outcome in a dialog.
 * The fragment passes a non-empty address to the activity, which shows a progress dialog, starts
 * listening on the event bus and posts the account-recover call. The success and failure handlers
 * react only to the ACCOUNT_RECOVER_USERNAME event type. Each one dismisses the progress dialog,
 * stops listening and shows an alert. Confirming the success alert closes the screen; the failure
 * alert closes only itself, leaving the form for another try.
 */
package com.briderix.akerswellness;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.briderix.akerswellness.service.ApiService.ApiServiceFailedEvent;
import com.briderix.akerswellness.service.ApiService.ApiServiceSuccessEvent;
import com.briderix.akerswellness.service.api.Api.ApiMethod;
import com.briderix.akerswellness.service.api.ApiCallFactory;
import com.squareup.otto.Subscribe;

public class ForgottenPasswordActivity extends AkersActivity {
    private static final String SCREEN_NAME = "ForgotPassword";
    /**
     * Replaced by a new dialog on each submit; the handlers dismiss whichever one is current.
     */
    private ProgressDialog mProgressDialog;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initializeComponents();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A result that comes after the screen is gone is dropped, not shown on a dead window.
		unregisterEventBus();
	}
	
	public void initializeComponents() {
	    // A screen rebuilt by the system keeps the fragment it had.
	    if (getFragmentManager().findFragmentById(R.id.CenterContentView) == null)
	        setContentView(new ForgottenPasswordFragment());
	}
	
	public int getLayoutResource() {
		return R.layout.activity_center_container;
	}
	
	private void setContentView(Fragment f) {
		FragmentManager fragmentManager = getFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    fragmentTransaction.replace(R.id.CenterContentView, f);
	    // A plain commit is enough here, since this only runs from initializeComponents during
	    // onCreate, before any state has been saved.
	    fragmentTransaction.commit();
	}
	
	private void onResetPasswordSubmit (String emailAddress) {
	    showProgressDialog(getString(R.string.password_reset_sending_text));
	    // Registered only here, just before the call, and dropped again once the matching success
	    // or failure event is handled, or when the screen is destroyed.
	    registerEventBus();
	    ApiCallFactory.postAccountRecover(emailAddress).call(this);
	}
	
	private void showProgressDialog(String message) {
        // Left at ProgressDialog's default cancelable setting, so Back can close it while the
        // request runs. Unlike the register screen's spinner, it does not hold the user on the
        // screen.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }
	
	@Subscribe
	public void ApiServiceEventSuccess(ApiServiceSuccessEvent result) {
		if (result.getEventType() == ApiMethod.ACCOUNT_RECOVER_USERNAME.getEvent()) {
	        mProgressDialog.dismiss();
	        unregisterEventBus();
	        new AlertDialog.Builder(this)
	        .setTitle(getString(R.string.password_reset_dialog_title))
	        .setMessage(getString(R.string.password_reset_dialog_message)).setPositiveButton(R.string.password_reset_failed_dismiss_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The screen closes only once the user confirms the success alert, not when
                    // the result first arrives.
                    ForgottenPasswordActivity.this.finish();
                    overrideBackAnim();
                }
            })
	        .show();


		}		
	}

	@Subscribe
    public void ApiServiceEventFailed(ApiServiceFailedEvent result) {
        if (result.getEventType() == ApiMethod.ACCOUNT_RECOVER_USERNAME.getEvent()) {
            mProgressDialog.dismiss();
            unregisterEventBus();
            new AlertDialog.Builder(this)
            .setTitle(getString(R.string.password_reset_failed_dialog_title))
            .setMessage(getString(R.string.password_reset_failed_dialog_message)).setNeutralButton(R.string.password_reset_failed_dismiss_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the alert closes; the address stays in the box, and another submit
                    // registers the bus again and shows a new progress dialog.
                    dialog.dismiss();
                }
            })
            .show();
        }
    }
	
	@Override
    protected String getScreenName() {
        return SCREEN_NAME;
    }
    
    @Override
    protected boolean isScreenTracked() {
        return false;
    }
	
	public static class ForgottenPasswordFragment extends Fragment {
		private EditText mEmailAddress;
		private Button mBtnSendReset;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View layout = inflater.inflate(R.layout.fragment_password_reset, container, false);
			
			mEmailAddress = (EditText)layout.findViewById(R.id.PasswordResetEmailAddress);
			mBtnSendReset = (Button)layout.findViewById(R.id.PasswordResetSubmitButton);
			mBtnSendReset.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String email = mEmailAddress.getText().toString();
					// Only the empty string is rejected, with no trimming: " " has length 1 and is
					// sent as typed.
					if (email.length() > 0) {
					    ((ForgottenPasswordActivity) getActivity()).onResetPasswordSubmit(email);
					}
				}
			});
			
			return layout;
		}
	}
}
