/*
 * Signs a clinician in and shows the app and configuration versions. A login click checks that
 * both fields are non-blank, shows a progress dialog, posts a token request and registers for bus
 * events. A TOKEN success parses the token, starts a session and starts ApiService for ACCOUNT. An
 * ACCOUNT success either refuses a CLIENT account by resetting the session, or stores the
 * clinician and opens ClinicianActivity. Failures unregister, pick a message and show an error. A
 * not_verified token failure instead offers to resend the verification email, which runs as its
 * own request and event pair.
 */
package com.briderix.akerswellness;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briderix.akerswellness.database.IConfigurationDAO;
import com.briderix.akerswellness.managers.UserSessionManager;
import com.briderix.akerswellness.model.AccountType;
import com.briderix.akerswellness.model.Token;
import com.briderix.akerswellness.model.User;
import com.briderix.akerswellness.service.ApiService;
import com.briderix.akerswellness.service.ApiService.ApiServiceSuccessEvent;
import com.briderix.akerswellness.service.api.Api.ApiMethod;
import com.briderix.akerswellness.service.api.ApiCallFactory;
import com.briderix.akerswellness.util.breathsync.ConfigurationDAO;
import com.squareup.otto.Subscribe;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AkersActivity {
    private static final String TAG = "LoginActivity";

    private static final String SCREEN_NAME = "Login";
    /*
     * Loaded user
     */
    private User mLoadedUser;
    /*
     * Loaded auth token
     */
    private Token mLoadedAuthToken;
    /*
     * Username
     */
    private String username;
    /*
     * Password
     */
    private String password;

	/*
	 * Progress dialog to display, when connecting to server
	 */
    private ProgressDialog mProgressDialog;
	
	/*
	 * Views
	 */
    private Button mLogin;
    /**
     * Each button below delegates to mLoginCallbacks rather than holding its own logic.
     */
    private Button mForgettenPassword;
    private Button mSignUp;
    private EditText mEmailAddress;
    private EditText mPassword;
    private TextView mVersionNameTxt;
    
    /*
     * Callbacks for click actions
     */
    public interface ILoginActivityCallbacks {
    	public void onClickLogin();
    	public void onClickSignUp();
    	public void onClickForgottenSignUp();
    }
    /*
     * Local callbacks implementation
     */
    private ILoginActivityCallbacks mLoginCallbacks;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initializeComponents();
		
		// don't need the action bar here
    	getSupportActionBar().hide();
    	
    	// The session state is only logged here; it does not change the flow.
    	AkersApplication app = (AkersApplication)getApplicationContext();
    	String loginStatus = "The user session is currently: ";
    	if(app.getUserSessionManager().isUserLoggedIn()) {
    		Log.d(TAG, loginStatus + "Logged in");
    	} else {
    		Log.d(TAG, loginStatus + "Not logged in");
    	}
    	
    	// Must run in onCreate, before any click, because every listener set in
    	// initializeComponents calls mLoginCallbacks and would hit null otherwise.
    	registerLocalCallbackImplementation();
    	checkForUpdates();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// On each start, the email is filled in from the stored current clinician and the password
		// is cleared.
		AkersApplication app = AkersApplication.getAppContext();
		User current = app.getDataHolderInstance().getCurrentClinician();
		if(current != null) {
			mEmailAddress.setText(current.getEmailAddress());
			mPassword.setText("");
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The bus registration made by a login or resend request ends when the screen stops, and
		// any open progress dialog is dismissed and released.
		unregisterEventBus();
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		checkForCrashes();
		// Runs on each resume, so the version text reflects the configuration versions stored at
		// that time.
		loadData();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterUpdateManager();
	}
	
	@Override
	public void initializeComponents() {
		mEmailAddress = (EditText) findViewById(R.id.LoginEmailField);
		mPassword = (EditText) findViewById(R.id.LoginPasswordField);
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					mLoginCallbacks.onClickLogin();
				}
				return false;
			}
		});
		
		mLogin = (Button) findViewById(R.id.LoginBtnLogin);
		mLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mLoginCallbacks.onClickLogin();
			}
		});
		
		mForgettenPassword = (Button) findViewById(R.id.LoginBtnForgottenPassword);
		mForgettenPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mLoginCallbacks.onClickForgottenSignUp();
			}
		});
		mSignUp = (Button) findViewById(R.id.LoginBtnSignUp);
		mSignUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mLoginCallbacks.onClickSignUp();
			}
		});
		
		mVersionNameTxt = (TextView) findViewById(R.id.login_version);
	}
	
	private void loadData() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			/*
			 * Get the versions
			 */
			String version = pInfo.versionName;
			String versionText = version;
			IConfigurationDAO dao = new ConfigurationDAO(this);
			int ketoVersion = dao.getKetoConfigurationVersion();
			int oxiVersion = dao.getOxiConfigurationVersion();
			
			// Configuration versions are shown only when both are above zero; otherwise the text
			// is just versionName. For example, version "2.1" with oxi 3 and keto 4 goes through
			// app_version_format with the arguments in the order version, oxi, keto.
			if(ketoVersion > 0 && oxiVersion > 0) {
				versionText = String.format(
					Locale.getDefault(), 
					getString(R.string.app_version_format), version, oxiVersion, ketoVersion);
			}
			mVersionNameTxt.setText(versionText);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private void registerLocalCallbackImplementation() {
		mLoginCallbacks = new ILoginActivityCallbacks() {
			
			@Override
			public void onClickSignUp() {
		    	Intent intent = new Intent(LoginActivity.this, ClinicianRegisterActivity.class);
		        startActivity(intent);
		        overrideForwardAnim();
			}
			
			@Override
			public void onClickLogin() {
				username = mEmailAddress.getText().toString();
		        password = mPassword.getText().toString();
		        
		        // Input that is empty or only whitespace does nothing, showing neither a dialog
		        // nor a message.
		        if(username.trim().length() > 0 && password.trim().length() > 0){
		        	showProgressDialog();
		        	// Made non-cancelable after it is shown, so the user cannot dismiss it
		        	// mid-request; it stays until a result handler or an error dismisses it.
		        	mProgressDialog.setCancelable(false);
		        	mProgressDialog.setMessage(getString(R.string.progress_dialog_connecting_message));
						
		        	if(ApiService.checkNetworkStatus(LoginActivity.this)) {
		        		// Results come back as bus events handled by ApiServiceEventSuccess and
		        		// ApiServiceEventFailed, so registration is needed for them to reach this
		        		// activity.
		        		ApiCallFactory.postToken(username, password).call(LoginActivity.this);
		        		registerEventBus();
		        	} else {
		        		// displayErrorNotification also dismisses the dialog just shown.
		        		displayErrorNotification(getString(R.string.network_error_no_connection));
		        	}
		        }
			}
			
			// Opens ForgottenPasswordActivity.
			@Override
			public void onClickForgottenSignUp() {
				Intent intent = new Intent(LoginActivity.this, ForgottenPasswordActivity.class);
			    startActivity(intent);
				overrideForwardAnim();
			}
		};	
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_login;
	}
	
	@Subscribe
    public void ApiServiceEventSuccess(ApiServiceSuccessEvent event) {
        // TOKEN and ACCOUNT form a chain. The TOKEN branch keeps the bus registration, so the
        // ACCOUNT result is received too.
        if (event.getEventType() == ApiMethod.TOKEN.getEvent()) {
        	mLoadedAuthToken = new Token();
        	try {
				mLoadedAuthToken.fromJSON(event.getResultString());
				/*
				 * Create a user session
				 */
				AkersApplication app = (AkersApplication)getApplicationContext();
		        UserSessionManager userSessionManager = app.getUserSessionManager();
				// The session is created before the account type is known; the ACCOUNT branch ends
				// it again for a CLIENT.
				userSessionManager.createUserLoginSession(mLoadedAuthToken);
			} catch (JSONException e) {
				Log.e(TAG, "Invalid Token JSON", e);
				// When the token cannot be parsed, the listener is dropped and the error closes the
				// progress dialog.
				unregisterEventBus();
				// Returning here means no ACCOUNT request is started.
				displayErrorNotification(getString(R.string.error_api_unknown));
				return;
			}
        	
			// The account request gets the raw token JSON string as its "Auth.Token" extra, not
			// the parsed Token.
			Intent apiClinicianAccountIntent = new Intent(this, ApiService.class);
			apiClinicianAccountIntent.putExtra("Api.Method", ApiMethod.ACCOUNT);
			apiClinicianAccountIntent.putExtra("Auth.Token", event.getResultString());
			startService(apiClinicianAccountIntent);
        } else if(event.getEventType() == ApiMethod.ACCOUNT.getEvent()) {
        	// ACCOUNT is the last step of the chain, so the registration ends here.
        	unregisterEventBus();
        	try {
				mLoadedUser = User.fromJson(((JSONObject)event.getResultObject()));
				
				/*
				 * Just in case this Android app is used by a client...
				 */
				if(mLoadedUser.getUserAccount().getAccountType() == AccountType.CLIENT) {
				
					Log.e(TAG, "Authenticated user is a CLIENT. Not logging in.");
					
					// The session made from the token is ended, since this login is refused.
					AkersApplication.getAppContext().getUserSessionManager().reset();
					dismissProgressDialog();
					
					/*
					 * Display a notification
					 */
					
					final AkersAlertDialog dialog = new AkersAlertDialog(
						getString(R.string.login_refuse_client_title),
						getString(R.string.login_refuse_client_message));
					dialog.show(getFragmentManager(), "RefuseClientLoginDialog");
					
					return;
				} else {
					// The clinician is stored together with the password field's current text.
					AkersApplication.getAppContext().getDataHolderInstance().setCurrentClinician(mLoadedUser, mPassword.getText().toString());
				}
				
			} catch (JSONException e) {
				Log.e(TAG, "Error when creating user from JSON", e);
				// displayErrorNotification closes the progress dialog, and returning skips the
				// navigation step.
				displayErrorNotification(getString(R.string.error_api_unknown));
				return;
			}
        	
        	// Reached only for a non-CLIENT account whose JSON parsed.
        	handleOnlineLogin(mLoadedAuthToken);
        } else if(event.getEventType() == ApiMethod.ACCOUNT_REVERIFY_USERNAME.getEvent()) {
        	// The resend request is finished, so the registration it made ends here.
        	unregisterEventBus();
        	Log.e(TAG, "Verification email has been resent");
        	dismissProgressDialog();
        	displayEmailSentDialog();
        }
    }
    
    @Subscribe
    public void ApiServiceEventFailed(ApiService.ApiServiceFailedEvent event)
    {
    	// Any failure ends the registration, so a failure at either step of the TOKEN then ACCOUNT
    	// chain stops it.
    	unregisterEventBus();
    	String errorMessage = null;
    	if(event.getEventType() == ApiMethod.TOKEN.getEvent()) {
    		// compareTo returning 0 means the names are equal. A not_verified reply returns early
    		// and shows the resend dialog instead of an error.
    		if(event.getErrorName().compareTo("not_verified") == 0) {
    			Log.d(TAG, "Server responded with: not_verified");
    			displayResendEmailVerifcation();
    			return;
    		} else {
                Log.e(TAG, "There was an error during the TOKEN API request, with message: " + event.getErrorMessage());
                // a 400 response is reported as an invalid username/password combination
                if (event.getApiResponseCode() == ApiService.API_BAD_REQUEST){
	                errorMessage = getResources().getString(R.string.error_api_invalid_username_password);
	                // The password is cleared only for a 400 response, so the email stays for a
	                // retry.
	                mPassword.setText("");
                }
    		}
        } else if(event.getEventType() == ApiMethod.ACCOUNT.getEvent()) {
        	Log.e(TAG, "There was an error during the ACCOUNT API request, with message: " + event.getErrorMessage());
        } else if (event.getEventType() == ApiMethod.ACCOUNT_REVERIFY_USERNAME.getEvent()) {
            Log.e(TAG, "Sending the reverify email failed");
            dismissProgressDialog();
            // This message is a literal string rather than a resource.
            errorMessage = "The email address you entered hasn't previously been registered";
            mEmailAddress.setText("");
        }

        // In every case without a specific message, such as an ACCOUNT failure or a TOKEN failure
        // other than 400, the event's own message resource is used.
        if (errorMessage == null) {
            errorMessage = getResources().getString(event.getErrorMessageResource());
        }

        displayErrorNotification(errorMessage);
    }
	
	private void handleOnlineLogin(Token authToken){
    	// at this point we have successfully obtained an auth token
    	
    	// check if we have a valid session (should do, just in case)
        AkersApplication app = (AkersApplication)getApplicationContext();
        UserSessionManager userSessionManager = app.getUserSessionManager();
        
        // hide the progress dialog now we have finished all the authorisation steps
        dismissProgressDialog();

        // Navigation happens only when the session manager reports a logged-in user. Otherwise the
        // dialog is gone and the screen stays as it is, with no message.
        if (userSessionManager.isUserLoggedIn()) {
            // forward to the Clinician screen
            Intent intent = new Intent(LoginActivity.this, ClinicianActivity.class);
    		startActivity(intent);
    		overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        }
    }
	
	/**
	 * Every single-argument error call in this class goes through here. The progress dialog is
	 * dismissed first, so an error is never shown over the spinner, and a fixed login title is
	 * passed to the superclass method.
	 */
	private void displayErrorNotification(String message) {
        dismissProgressDialog();
        super.displayErrorNotification(message,
                R.string.activity_login_error_dialog_title);
    }
	
	 /**
     * Display a dialog informing the user that their email address hasn't been verified.
     * Also displays a resend button to resend the verification email.
     */
    private void displayResendEmailVerifcation() {
        dismissProgressDialog();
        // The email field's current text is inserted into the message, so it names the address
        // that failed verification.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_email_not_verified_title))
                .setMessage(String.format(
                        getString(R.string.dialog_email_not_verified_message),
                        mEmailAddress.getText().toString()))
                .setPositiveButton(R.string.dialog_email_not_verified_resend_button_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	// Starts a new ACCOUNT_REVERIFY_USERNAME request, whose result
                            	// returns through the bus handlers.
                            	sendVerificationEmail();
                            }
                        })
                .setNeutralButton(R.string.dialog_email_not_verified_cancel_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    
    private void displayEmailSentDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_email_sent_title))
                .setMessage(getString(R.string.dialog_email_sent_message))
                .setNeutralButton(R.string.dialog_email_sent_dismiss_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    
    /**
     * Creates and displays a progress dialog to stop the user from interacting
     * with the screen whilst the API call is made.
     */
    private void showProgressDialog() {
        // The no-argument form leaves the message to the caller; onClickLogin sets it after the
        // dialog is shown.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.show();
    }
    
    /**
     * Creates and displays a progress dialog to stop the user from interacting
     * with the screen whilst the API call is made.
     */
    private void showProgressDialog(final String message) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * Dismiss the progress indicator dialog.
     */
    private void dismissProgressDialog() {
      // The null check lets this run repeatedly, for example from the ACCOUNT_REVERIFY_USERNAME
      // failure branch and again from displayErrorNotification. Setting the field to null marks
      // that no dialog is open.
      if (mProgressDialog != null) {
          mProgressDialog.dismiss();
          mProgressDialog = null;
      }
    }
    
    private void sendVerificationEmail() {
        // Registers before sending the request, then shows a dialog carrying its own message; the
        // success branch dismisses it and shows the email-sent dialog.
        registerEventBus();
        ApiCallFactory.postAccountReverify(mEmailAddress.getText().toString()).call(LoginActivity.this);
        showProgressDialog(getString(R.string.email_not_verified_sending_message));
    }
    
    private void checkForCrashes() {
    }

    private void checkForUpdates() {
    }

    private void unregisterUpdateManager() {
    }

	@Override
	protected String getScreenName() {
		return SCREEN_NAME;
	}
	
}
