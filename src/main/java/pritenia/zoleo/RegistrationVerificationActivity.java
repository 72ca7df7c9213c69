package pritenia.zoleo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.poovam.pinedittextfield.SquarePinField;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.core.Events.SMSCodeReceivedEvent;
import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.core.SecurePreferences;
import pritenia.core.SettingsPrefs;
import pritenia.rest.core.RestCode;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.event.SMSVerificationResponseEvent;
import pritenia.rest.service.event.ZoleoSignupResponseEvent;
import pritenia.zoleo.tabs.MainActivity;
import pritenia.zoleo.utils.AlertUtils;

/**
 * Second step of signup or change-number: the user enters the 6-digit SMS code, the backend
 * verifies it, and the returned credentials are stored. Server replies arrive as EventBus events,
 * which are only received between onStart and onStop.
 */
public class RegistrationVerificationActivity extends AppCompatActivity {

	private static final String TAG = RegistrationVerificationActivity.class.getSimpleName();

	// Intent extras
	public static final String EXTRA_PHONE = "extra_phone_verification";
	public static final String EXTRA_PREFIX = "extra_phone_prefix";
	public static final String EXTRA_FRIENDLY_NAME = "extra_friendly_name";

	// Flag indicating if this activity is being used for a Change Number task execution (as opposed to Signup)
	public static final String EXTRA_IS_CHANGE_NUMBER = "extra_ischangenumber_task";
	private boolean isChangeNumberTask = false;

	// Views
	private TextView tvPinError;
	private Button btnChangeNumber;
	private Button btnVerify;
	private Button btnResendSMS;
	private ProgressBar progressBar;
	private SquarePinField spfSMSPin;

	// Data
	private String internationalPhoneNumber;
	private String prefix;
	private String friendlyName;
	private InputMethodManager inputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_verification);

		L.d(TAG, "onCreate");

		// Setup toolbar and back button
		Toolbar myToolbar = findViewById(R.id.verificationToolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(null);

		// Set TextView text with the acquired phone number

		TextView tvVerifyExplanation = findViewById(R.id.tvVerifyExplanation);

		Intent i = getIntent();
		if (i != null && i.hasExtra(EXTRA_PHONE)) {
			internationalPhoneNumber = i.getStringExtra(EXTRA_PHONE);
			tvVerifyExplanation.setText(String.format(getString(R.string.registration_text_smsVerificationExplanation), internationalPhoneNumber));
		}

		if (i != null && i.hasExtra(EXTRA_PREFIX)) {
			prefix = i.getStringExtra(EXTRA_PREFIX);
		}

		if (i != null && i.hasExtra(EXTRA_FRIENDLY_NAME)) {
			friendlyName = i.getStringExtra(EXTRA_FRIENDLY_NAME);
		}

		if (i != null && i.hasExtra(EXTRA_IS_CHANGE_NUMBER)) {
			isChangeNumberTask = i.getBooleanExtra(EXTRA_IS_CHANGE_NUMBER, false);
		}

		// Setup views

		// Verify SMS code button
		btnVerify = findViewById(R.id.btnVerify);
		btnVerify.setOnClickListener(v -> {

			// Do nothing if there are missing fields
			if (validateInput()) {
				showProgress(true);

				// inputMethodManager is assigned in onStart, which always runs before a click can
				// reach this listener.
				if(inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(btnVerify.getWindowToken(), 0);
				}

				// Check if this is a change number verification (different backend call)
				if (isChangeNumberTask) {
					Api210RestClient.getInstance(getApplicationContext())
							.verifyChangePhoneNumber(internationalPhoneNumber, spfSMSPin.getText().toString(), friendlyName, SettingsPrefs.fcmToken, SettingsPrefs.messagingAccountDeviceId);
				} else {
					Api210RestClient.getInstance(getApplicationContext())
							.verifyPhoneNumber(internationalPhoneNumber, spfSMSPin.getText().toString(), friendlyName, SettingsPrefs.fcmToken);
				}
			}
		});

		btnResendSMS = findViewById(R.id.btnResendSMS);
		btnResendSMS.setOnClickListener(v -> {

			// Resend is throttled by SMSSpamUtils. The retriever is restarted before asking for a
			// new SMS so the new code can still be auto-filled. When refused, the wait shown is
			// (30000 - elapsed) / 1000 + 1 seconds, so it never shows 0. For example, 12,400 ms
			// elapsed gives 17 + 1 = 18 seconds.
			if(SMSSpamUtils.hasEnoughTimePassed()) {
				showProgress(true);
				SMSReceiver.startSMSRetriever(getApplicationContext());
				Api210RestClient.getInstance(getApplicationContext())
						.register(internationalPhoneNumber, friendlyName, SettingsPrefs.fcmToken);
			} else {

				// Show error message explaining that user must wait before sending again
				AlertUtils.showOKDialog(this,
						getString(R.string.title_text_error),
						String.format(getString(R.string.registration_error_smsSendNotEnoughTimeElapsed),
								String.valueOf((int) ((SMSSpamUtils.SMS_RESEND_TIME_LIMIT - (System.currentTimeMillis() - SettingsPrefs.lastSMSSentTime)) / 1000) + 1)));
			}
		});

		btnChangeNumber = findViewById(R.id.btnChangeNumber);
		btnChangeNumber.setOnClickListener(v -> goBackToNumberEntry());

		progressBar = findViewById(R.id.progressBar);

		spfSMSPin = findViewById(R.id.spfSMSPin);
		tvPinError = findViewById(R.id.tvPinError);

		spfSMSPin.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// Any edit to the pin hides the incomplete-pin error shown by validateInput.
				tvPinError.setVisibility(View.GONE);
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		// A full pin goes through the same click path as the button, so validation and the request
		// are not duplicated.
		spfSMSPin.setOnTextCompleteListener(s -> {
			btnVerify.callOnClick();
			return false;
		});

	}

	// When back pressed during a change number task, launch registration activity to host fragments again
	@Override
	public void onBackPressed() {

		// During change-number, back relaunches RegistrationActivity with the entered data. During
		// signup, the default back behaviour applies.
		if (isChangeNumberTask) {
			L.d(TAG, "backpressed and isChangeNUmberTask, so launching registration activity");
			goBackToNumberEntry();
		} else {
			L.d(TAG, "backpressed and NOT isChangeNUmberTask");
			super.onBackPressed();
		}
	}

	// Used by both back button and Change Number button to go back to the RegistrationActivity and edit phone number
	private void goBackToNumberEntry() {
		Intent i = new Intent(getApplicationContext(), RegistrationActivity.class);
		i.putExtra(EXTRA_PHONE, internationalPhoneNumber);
		i.putExtra(EXTRA_FRIENDLY_NAME, friendlyName);
		// Passed under RegistrationActivity's own key, not EXTRA_IS_CHANGE_NUMBER.
		i.putExtra(RegistrationActivity.EXTRA_ISCHANGENUMBER, isChangeNumberTask);

		// Signup clears the task so this screen is not left behind. Change-number keeps the
		// existing back stack.
		if (!isChangeNumberTask) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		startActivity(i);
		finish();
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	private void showProgress(final boolean show) {

		// btnChangeNumber stands in for all four views, which onCreate binds before any call can
		// happen.
		if (btnChangeNumber != null) {

			L.d(TAG, "showProgress: " + show);

			// The buttons are hidden while a request is in flight to prevent duplicate
			// submissions. Every response path calls showProgress(false).
			btnChangeNumber.setVisibility(show ? View.GONE : View.VISIBLE);
			btnResendSMS.setVisibility(show ? View.GONE : View.VISIBLE);
			btnVerify.setVisibility(show ? View.GONE : View.VISIBLE);
			progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		} else {
			L.e(TAG, "Views are null");
		}
	}

	private boolean validateInput() {
		boolean validationSuccessful = false;

		// Passes only with 6 or more characters.
		if (spfSMSPin != null && spfSMSPin.getText().toString().length() < 6) {
			// Show error for incomplete pin
			tvPinError.setVisibility(View.VISIBLE);
		} else {
			validationSuccessful = true;
		}

		return validationSuccessful;
	}

	@Override
	public void onStart() {
		super.onStart();
		L.v(TAG, "onStart");

		// Guarded because registering an already-registered subscriber with EventBus fails.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		if(inputMethodManager == null) {
			L.d(TAG, "Loading input method manager");
			inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		}

		// Replies that arrive while stopped are missed because the activity is unregistered.
		// Restoring the buttons here lets the user retry.
		showProgress(false);
	}

	@Override
	public void onStop() {
		L.v(TAG, "onStop");

		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

		super.onStop();
	}

	@Subscribe
	public void onSMSVerificationResponseEvent(SMSVerificationResponseEvent event) {

		L.i(TAG, "received SMSVerificationResponseEvent: code: " + event.getCode() + ", has response? " + event.hasResponse() + ", response: " + (event.hasResponse() ? event.getResponse() : ""));

		// Responses that arrive after the activity has started finishing are ignored.
		if (!isFinishing()) {

			if (event.getCode() == RestCode.SUCCESS) {

				// Save API key to encrypted preferences
				try {
					(new SecurePreferences(getApplicationContext(), "ZoleoPrefs", "SECURE_PREFS_KEY_PLACEHOLDER", true))
							.put("keyAuthToken", event.getResponse().getApiKey());

					// Update static var for later use and reinitialize Retrofit
					Api210RestClient.apiKey = event.getResponse().getApiKey();
					// The static key is set before Retrofit is rebuilt, so later calls carry the
					// new key.
					Api210RestClient.getInstance(getApplicationContext()).initRetrofit(getApplicationContext());

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// Save in prefs the returned device ID, the account name, the phone number and the prefix of the user
				Prefs prefs = new Prefs(getApplicationContext());
				prefs.saveString("deviceId", event.getResponse().getDeviceId());
				prefs.saveString("myAccountName", friendlyName);
				prefs.saveString("myAccountPhoneNumber", internationalPhoneNumber);
				prefs.saveString("registeredPrefix", prefix);

				// Update app prefs in memory as well (app ID is the phone number with no +)
				SettingsPrefs.messagingAccountDeviceId = event.getResponse().getDeviceId();
				// For example, "+15551234567" becomes "15551234567".
				SettingsPrefs.myAppId = internationalPhoneNumber.replace("+", "");

				L.d(TAG, "User account number changed to: " + internationalPhoneNumber);
				L.d(TAG, "Registered prefix updated to: " + prefix);

				// Change-number just returns to its caller. The permission and tips routing only
				// applies to signup.
				if (isChangeNumberTask) {
					finish();
				} else {

					// User is verified and logged in, so go the permissions and tips (if needed) activities
					// See if needed permissions have been granted and if not, go to the Permissions activity:
					// location and contacts
					if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
							|| ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						// Either missing permission sends the user to PermissionsActivity.
						// CLEAR_TASK removes registration from the back stack.
						Intent i = new Intent(getApplicationContext(), PermissionsActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						finish();
					} else {

						// See if the user has seen the tips page yet
						boolean hasSeenTips = prefs.getBoolean("tipsShown", false);

						if (hasSeenTips) {
							// If tips have been shown, go straight to the main activity
							Intent i = new Intent(getApplicationContext(), MainActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(i);
						} else {
							// Go to the tips activity and finish this one
							Intent i = new Intent(getApplicationContext(), TipsAppActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(i);
						}

						finish();
					}
				}

			} else {

				// Response is not successful
				if (event.getCode() == RestCode.ACTION_FAILED) {
					// Show error indicating SMS code is wrong
					runOnUiThread(() -> {
						showProgress(false);
						AlertUtils.showOKDialog(this,
								getString(R.string.title_text_error),
								getString(R.string.registration_error_codeIsIncorrect));
					});
				} else {
					// Show error indicating server connection issue
					showProgress(false);
					AlertUtils.showOKDialog(this,
							getString(R.string.title_text_error),
							getString(R.string.general_text_errorCommunicatingWithServer));
				}
			}
		}
	}

	@Subscribe
	public void onZoleoSignupResponseEvent(ZoleoSignupResponseEvent event) {

		L.i(TAG, "received ZoleoSignupResponseEvent: code: " + event.getCode() + ", has response? " + event.hasResponse() + ", response: " + (event.hasResponse() ? event.getResponse() : ""));

		if (!isFinishing()) {
			// A 200 here means a new SMS was sent, so the explanation is shown again.
			if (event.getCode() == RestCode.SUCCESS) {
				showProgress(false);
				AlertUtils.showOKDialog(this,
						null,
						String.format(getString(R.string.registration_text_smsVerificationExplanation), internationalPhoneNumber));
			} else {
				// Show error indicating server connection issue
				runOnUiThread(() -> {
					showProgress(false);
					AlertUtils.showOKDialog(this,
							getString(R.string.title_text_error),
							getString(R.string.general_text_errorCommunicatingWithServer));
				});
			}
		}
	}

	@Subscribe
	public void onSMSCodeReceivedEvent(SMSCodeReceivedEvent event) {
		L.i(TAG, "received SMSCodeReceivedEvent");

		// Fills the pin with the code delivered by the SMS retriever.
		if (!isFinishing() && spfSMSPin != null) {
			// Auto-fill the pin field with the received code
			runOnUiThread(() -> spfSMSPin.setText(event.smsVerificationCode));
		}
	}

}
