/*
 * Runs clinician sign-up as two chained API calls, driven by results that arrive on the event bus.
 * The form fragment builds its fields into the activity's shared registerForm. Register validates
 * the form, shows the spinner and posts an email availability check. If the address is free, the
 * success handler posts the registration itself, and that call's success stores a Clinician
 * holding the email and swaps in the success fragment, whose button closes the screen. Each
 * failure event hides the spinner, and a failed registration also puts a fresh form fragment back.
 */
package com.briderix.akerswellness;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.briderix.akerswellness.model.Clinician;
import com.briderix.akerswellness.service.ApiService.ApiServiceFailedEvent;
import com.briderix.akerswellness.service.ApiService.ApiServiceSuccessEvent;
import com.briderix.akerswellness.service.api.Api.ApiMethod;
import com.briderix.akerswellness.service.api.ApiCallFactory;
import com.briderix.akerswellness.util.Field;
import com.briderix.akerswellness.util.FormModel;
import com.briderix.akerswellness.util.TextValidator;
import com.briderix.akerswellness.util.UserRegisterFormValidator;
import com.squareup.otto.Subscribe;

/*
 * Clinician Register Activity
 *  - Register a clinician using a registration form. The email address is first checked for availability
 *    through the API before the registration is sent.
 *  - A form field is then printed out to communicate the validation errors if any of the fields fail validation.
 */
public final class ClinicianRegisterActivity extends AkersActivity {
	private final static boolean ENABLE_CLINCIAN_SCREENING = false;
	
	private final static String SCREEN_NAME = "ClinicianRegister";
	private final static String TAG = "ClinicianRegisterActivity";
	
	/*
	 * Register Form Fields
	 */
	private final static String FIRSTNAME_FIELD = "FIRSTNAME";
	private final static String LASTNAME_FIELD = "LASTNAME";
	private final static String PHONENUMBER_FIELD = "PHONENUMBER";
	private final static String EMAIL_FIELD = "EMAIL";
	private final static String PASSWORD_FIELD = "PASSWORD";
	private final static String CONFIRM_PASSWORD_FIELD = "CONFIRM_PASSWORD";
	
	/**
	 * Shared by the activity and its form fragment: the fragment adds its Field objects here in
	 * onCreateView, and the activity reads the values back by the field-name constants when it
	 * builds each API call.
	 */
	private FormModel registerForm;
	/**
	 * Set only on successful registration, just before it is handed to the application's data
	 * holder as the current clinician.
	 */
	private Clinician tempClincian;
	
	/**
	 * Created once in initializeComponents and reused for both chained calls, so the spinner stays
	 * up from the availability check right through the registration call.
	 */
	private ProgressDialog mLoadingSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initializeComponents();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The bus is kept while the screen is in the background, so an API result that arrives
		// then is still delivered and hides the spinner; it is dropped only when the screen goes.
		unregisterEventBus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		registerEventBus();
	}
	
	public void initializeComponents() {
        // The fragment is attached before registerForm exists, but the commit runs later, so
        // onCreateView finds the form ready when it adds its fields. A screen rebuilt by the system
        // keeps the fragment it had.
        if (getFragmentManager().findFragmentById(R.id.CenterContentView) == null)
            setContentView(new ClinicianRegisterFormFragment());
        registerForm = new FormModel();
        
        mLoadingSpinner = new ProgressDialog(this);
        // Not cancelable, so it goes away only through setLoading(false). Every success and
        // failure path below reaches that call, except a successful availability check, which goes
        // straight on to the second call.
        mLoadingSpinner.setCancelable(false);
        mLoadingSpinner.setMessage(getString(R.string.progress_dialog_connecting_message));
	}
	
	public int getLayoutResource() {
		return R.layout.activity_center_container;
	}
	
	/**
	 * Takes a Fragment rather than a layout: it swaps the fragment inside the CenterContentView
	 * container, so the activity's own content view is left as it is.
	 */
	private void setContentView(Fragment f) {
		FragmentManager fragmentManager = getFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    fragmentTransaction.replace(R.id.CenterContentView, f);
	    // A result may arrive after the screen's state was saved in the background.
	    fragmentTransaction.commitAllowingStateLoss();
	}
    
    /*
     * User actions are specified as methods and should be defined according to 
     * each action on the clinician screening fragment
     */
	private void onSubmitScreening() {
		// Moves from the screening fragment to the form; the form's onCreateView then adds its
		// fields to registerForm.
		setContentView(new ClinicianRegisterFormFragment());
	}
	/**
	 * With an invalid form the method returns with no spinner and no call.
	 */
	private void onRegister() {        
        if (registerForm.isValid()) { // check if each field is valid according to their own validators
            setLoading(true);
            // Only the availability check starts here; the registration call is posted later, from
            // that check's success event.
            callApi(ApiMethod.ACCOUNT_REGISTER_CHECK_USERNAME);
        }
	}
	private void onCancel() {
		finish();
	}
    private void onRegistrationComplete() {
        setLoading(false);
        
        tempClincian = new Clinician();
        // The stored email comes from the form field, not from the server response, whose body is
        // not read on this path.
        tempClincian.setEmailAddress(registerForm.getField(EMAIL_FIELD).getValue());
        AkersApplication.getAppContext().getDataHolderInstance().setCurrentClinician(tempClincian);
        // Replacing the form here leaves the success screen's Continue button as the way out; that
        // button finishes the activity.
        setContentView(new ClinicianRegisterSuccessFragment());
    }
    private void onRegistrationFailed() {
        // A newly inflated form fragment is shown, with its boxes as its layout defines them, and
        // its onCreateView adds its fields to the same registerForm again.
        Fragment formFragment = new ClinicianRegisterFormFragment();
        setLoading(false);
        setContentView(formFragment);
    }
    
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            // The isShowing checks mean setLoading(true) twice shows a single dialog, and
            // setLoading(false) with no dialog up does nothing.
            if (!mLoadingSpinner.isShowing())
                mLoadingSpinner.show();
        } else {
            if (mLoadingSpinner.isShowing())
                mLoadingSpinner.dismiss();
        }
    }
    
    /*
     * Generates and initiates an API call 
     */
	private void callApi(ApiMethod apiMethod) {
		// Only the two account methods are handled; any other value returns before the bus is
		// registered.
		if (apiMethod == ApiMethod.ACCOUNT_REGISTER_CHECK_USERNAME) {
	    	ApiCallFactory.postAccountRegisterCheckUsername(registerForm.getField(EMAIL_FIELD).getValue().trim()).call(this);
    	} else if (apiMethod == ApiMethod.ACCOUNT_REGISTER_CLINICIAN) {
	    	// Every value but the password is trimmed; the password is sent exactly as typed, so a
	    	// trailing space is part of it.
	    	ApiCallFactory.postAccountRegisterClinician(
                    registerForm.getField(EMAIL_FIELD).getValue().trim(),
                    registerForm.getField(PASSWORD_FIELD).getValue(),
                    registerForm.getField(FIRSTNAME_FIELD).getValue().trim(),
                    registerForm.getField(LASTNAME_FIELD).getValue().trim(),
                    registerForm.getField(PHONENUMBER_FIELD).getValue().trim()).call(this);
    	} else {
    		return;
    	}
		// Registered after every call; the result of the call is expected on this bus.
		registerEventBus();
	}
	
	@Override
    protected String getScreenName() {
        return SCREEN_NAME;
    }
    
    @Override
    protected boolean isScreenTracked() {
        return false;
    }

	@Subscribe
	public void ApiServiceEventSuccess(ApiServiceSuccessEvent result) {
		// Events are matched by comparing against each ApiMethod's event type, so an event from
		// any other call on the bus falls through both branches.
		if (result.getEventType() == ApiMethod.ACCOUNT_REGISTER_CHECK_USERNAME.getEvent()) {
	    	// The check passes only for the exact string "true"; "True", " true" or any other body
	    	// is treated as a taken address.
	    	if (result.getResultString().compareTo("true") == 0) {
	    		Log.d(TAG, "Email address is available");
	    		// The spinner is left up because the second call is now running.
	    		callApi(ApiMethod.ACCOUNT_REGISTER_CLINICIAN);
	    	} else {
	    		Log.d(TAG, "Email address is not available");
                setLoading(false);
	    		// The email field now carries the taken-address error, and the form stays on
	    		// screen so the user can change the address and press Register again.
	    		registerForm.getField(EMAIL_FIELD).setCustomErrorMessage(getString(R.string.clinician_email_taken_error_message));
	    	}
		} else if (result.getEventType() == ApiMethod.ACCOUNT_REGISTER_CLINICIAN.getEvent()) {
	        // The result body is not read; the event type alone marks success.
	        onRegistrationComplete();
    	}
	}

	@Subscribe
	public void ApiServiceEventFailed(ApiServiceFailedEvent result) {
		if (result.getEventType() == ApiMethod.ACCOUNT_REGISTER_CHECK_USERNAME.getEvent()) {
	    	Log.e(TAG, "Error when checking if an email address is taken or not");
            // Only the spinner goes; the form stays as typed, so pressing Register again retries
            // the whole chain.
            setLoading(false);
		} else if (result.getEventType() == ApiMethod.ACCOUNT_REGISTER_CLINICIAN.getEvent()) {
	    	Log.e(TAG, "Error when attempting to register a clinician");
            // Unlike a failed availability check, this failure rebuilds the form fragment.
            onRegistrationFailed();
		}
	}
	
	/*
	 * Fragment Components - Screening layout
	 * - Skipping continues to the clinician register form
	 */
	public static class ClinicianRegisterScreeningFragment extends Fragment {
		private Button mBtnSkip;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View layout = inflater.inflate(R.layout.fragment_clinician_register_screening, container, false);
			
			mBtnSkip = (Button)layout.findViewById(R.id.ClinicianRegisterScreeningSkip);
			// The cast in the click handler ties this fragment to ClinicianRegisterActivity;
			// hosted by any other activity, the click would throw ClassCastException.
			mBtnSkip.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((ClinicianRegisterActivity) getActivity()).onSubmitScreening();
				}
			});
			
			return layout;
		}
	}
	
	/*
	 * Fragment Components - Success layout 
	 * - Shown after successful registration of clinician
	 */
	public static class ClinicianRegisterSuccessFragment extends Fragment {
		private Button mBtnContinue;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View layout = inflater.inflate(R.layout.fragment_clinician_register_success, container, false);
			
			mBtnContinue = (Button)layout.findViewById(R.id.ClinicianRegisterSuccessContinue);
			mBtnContinue.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishing closes the whole sign-up flow; the clinician was already stored in
					// onRegistrationComplete.
					getActivity().finish();
				}
			});
			
			return layout;
		}
	}
	
	/*
	 * Fragment Components - Clinician register form
	 * - EditTexts and form logic are linked for validation and error messages are appropriately displayed
	 */
	public static class ClinicianRegisterFormFragment extends Fragment {
		/**
		 * A single validator instance serves the validate overrides of all six fields.
		 */
		private final UserRegisterFormValidator validator = new UserRegisterFormValidator();
        private EditText mFirstName;
        private EditText mLastName;
        private EditText mPhoneNumber;
        private EditText mEmailAddress;
        private EditText mPassword;
        private EditText mConfirmPassword;
        private Field firstNameField;
        private Field lastNameField;
        private Field phoneNumberField;
        private Field emailAddressField;
        private Field passwordField;
        private Field confirmPasswordField;
        
        private Button mBtnCancel;
        private Button mBtnRegister;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View layout = inflater.inflate(R.layout.fragment_clinician_register_form, container, false);
			// Each field below is added to the activity's own form object, not to a copy kept in
			// this fragment, and the cast requires ClinicianRegisterActivity as host.
			final FormModel registerForm = ((ClinicianRegisterActivity) getActivity()).registerForm;
			
            mFirstName = (EditText)layout.findViewById(R.id.ClinicianRegisterFormFirstName);
            firstNameField = new Field(FIRSTNAME_FIELD, 
                    getString(R.string.clinician_first_name_validation_error_message), 
                    mFirstName);
            // The two name fields pass an extra true to addField and trim the box on each text
            // change. The other four use the two-argument addField and keep the text as typed.
            registerForm.addField(firstNameField, true, new TextValidator(firstNameField) {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                        int count) {
                    trimField(mFirstName);
                }
                
                @Override
                public boolean validate(EditText editTextView, String text) {
                    return validator.validateName(text);
                }
            });
            
            mLastName = (EditText)layout.findViewById(R.id.ClinicianRegisterFormLastName);
            lastNameField = new Field(LASTNAME_FIELD, 
                    getString(R.string.clinician_last_name_validation_error_message), 
                    mLastName);
            registerForm.addField(lastNameField, true, new TextValidator(lastNameField) {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                        int count) {
                    trimField(mLastName);
                }
                
                @Override
                public boolean validate(EditText editTextView, String text) {
                    return validator.validateName(text);
                }
            });
            
            mPhoneNumber = (EditText)layout.findViewById(R.id.ClinicianRegisterFormPhoneNumber);
            phoneNumberField = new Field(PHONENUMBER_FIELD, 
                    getString(R.string.clinician_phone_number_validation_error_message), 
                    mPhoneNumber);
            registerForm.addField(phoneNumberField, new TextValidator(phoneNumberField) {
                
                @Override
                public boolean validate(EditText editTextView, String text) {
                    return validator.validatePhoneNumber(text);
                }
            });
            
            mEmailAddress = (EditText)layout.findViewById(R.id.ClinicianRegisterFormEmailAddress);
            emailAddressField = new Field(EMAIL_FIELD, 
                    getString(R.string.clinician_email_validation_error_message), 
                    mEmailAddress);
            registerForm.addField(emailAddressField, new TextValidator(emailAddressField) {
                
                @Override
                public boolean validate(EditText editTextView, String text) {
                    return validator.validateEmail(text);
                }
            });
            
            mPassword = (EditText)layout.findViewById(R.id.ClinicianRegisterFormPassword);
            passwordField = new Field(PASSWORD_FIELD, 
                    getString(R.string.clinician_password_validation_error_message), 
                    mPassword);
            registerForm.addField(passwordField, new TextValidator(passwordField) {
                
                @Override
                public boolean validate(EditText editTextView, String text) {
                    return validator.validatePassword(text);
                }
            });
            
            mConfirmPassword = (EditText)layout.findViewById(R.id.ClinicianRegisterFormConfirmPassword);
            confirmPasswordField = new Field(CONFIRM_PASSWORD_FIELD, 
                    getString(R.string.clinician_confirm_password_validation_error_message), 
                    mConfirmPassword);
            registerForm.addField(confirmPasswordField, new TextValidator(confirmPasswordField) {
                
                @Override
                public boolean validate(EditText editTextView, String text) {
                    // Reads the password box's current text each time it runs, so the confirmation
                    // is compared against the password as it stands at that moment.
                    return validator.validateConfirmPassword(mPassword.getText().toString(), text);
                }
            });
			
			mBtnRegister = (Button)layout.findViewById(R.id.ClinicianRegisterFormRegister);
			mBtnRegister.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((ClinicianRegisterActivity) getActivity()).onRegister();
				}
			});
			
			mBtnCancel = (Button)layout.findViewById(R.id.ClinicianRegisterFormCancel);
			mBtnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
		            // Only five boxes are checked: a form with nothing but a phone number typed
		            // closes at once, without the discard dialog.
		            if (mFirstName.getText().toString().length() > 0 ||
		                    mLastName.getText().toString().length() > 0 ||
		                    mEmailAddress.getText().toString().length() > 0 ||
		                    mPassword.getText().toString().length() > 0 ||
		                    mConfirmPassword.getText().toString().length() > 0) {
		                // Confirming the discard finishes the activity through onCancel, dropping
		                // everything typed.
		                AkersAlertDialog discardDialog = new AkersAlertDialog(getActivity(), null, "Discard sign up progress?", R.string.clinician_form_discard, android.R.string.cancel, true, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                        ((ClinicianRegisterActivity) getActivity()).onCancel();
		                    }
		                });
		                discardDialog.show(getFragmentManager(), "CancelDialog");
		            } else {
		                ((ClinicianRegisterActivity) getActivity()).onCancel();
		            }
				}
			});
			
			return layout;
		}
	}
}
