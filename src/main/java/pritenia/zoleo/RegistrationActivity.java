/*
 * Collects a country prefix, phone number and display name, turns them into one international
 * number and, after a confirmation dialog, asks the REST client either to register it or, when the
 * launching intent sets EXTRA_ISCHANGENUMBER, to change the account's number. Replies arrive as
 * EventBus events, received only between onStart and onStop. On success they open
 * RegistrationVerificationActivity with the number, prefix and name that the click handler stored
 * in fields; on failure they restore the Continue button and show an error. The prefix field and
 * the country spinner update each other through a text watcher and a selection listener.
 */
package pritenia.zoleo;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.core.L;
import pritenia.core.PhoneUtils;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.rest.core.RestCode;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.event.ChangeNumberResponseEvent;
import pritenia.rest.service.event.ZoleoSignupResponseEvent;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.utils.AlertUtils;
import pritenia.zoleo.utils.CountryUtils;

public class RegistrationActivity extends AppCompatActivity {


    private static final String TAG = "RegistrationActivity";
    /**
     * Request code passed to the Play Services error dialog so its result can be told apart from
     * the hint picker's.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 60002;

    /**
     * Bundle keys for onSaveInstanceState and onRestoreInstanceState; the prefix text has no key
     * because it is rebuilt from the spinner position.
     */
    private static final String SI_PHONE = "si_phone";
    private static final String SI_COUNTRY_POSITION = "si_country_position";
    private static final String SI_FRIENDLY_NAME = "si_friendly_name";
    private static final String SI_IS_CHANGE_NUMBER = "si_ischangenumber";

    // vars
    private String internationalPhoneNumber;
    /**
     * Boolean intent extra; when true the screen changes the existing account's number instead of
     * signing up.
     */
    public static final String EXTRA_ISCHANGENUMBER = "extra_ischangenumber";
    private Prefs prefs;
    /**
     * Chooses changeNumber over register in the confirm callback, and turns on the same-number
     * check in validateInput.
     */
    private boolean isChangeNumberTask = false;

    /**
     * Normalized prefix such as "+44", written by the Continue handler and later passed to the
     * verification screen by both response handlers.
     */
    private String prefix;


    /**
     * Name captured at confirmation time, because the response handlers run later and must send
     * what was confirmed.
     */
    private String friendlyName;

    //UI
    private ProgressBar progressBar;
    private EditText etPhonePrefix, etPhone, etUserName;
    private Spinner spCountryPrefix;
    private Button btnContinue;
    private Toolbar toolbar;
    private ImageView ivBack;
    private InputMethodManager inputMethodManager;

    //Phone lookup
    private static final int SIGNIN_HINT = 60003;
    /**
     * Created only when the hint picker is launched, so it stays null if the phone field was
     * already filled.
     */
    private CredentialsClient mCredentialsClient;

    /**
     * Wires the prefix, spinner and text fields together and installs the Continue handler. It
     * then prefills from intent extras or from the locale and hint picker, and finally applies
     * change-number mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        L.d(TAG, "onCreate");

        checkForGooglePlayServices();

        prefs = new Prefs(this.getApplicationContext());

        // finish() only schedules closing, so the rest of onCreate still runs and the views below
        // are still wired up.
        if(!prefs.getBoolean("eulaAccepted", false)){
            startActivity(new Intent(this.getApplicationContext(), TermsAndConditionsActivity.class));
            finish();
        }

        toolbar = findViewById(R.id.registrationToolbar);
        progressBar = findViewById(R.id.progressBar);
        ivBack = findViewById(R.id.ivBack);
        etPhonePrefix =  findViewById(R.id.etPhonePrefix);
        etPhone = findViewById(R.id.etPhone);
        etUserName = findViewById(R.id.etUserName);

        final RegistrationActivity activity = this;

        // Returning false leaves the long press unconsumed.
        toolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                activity.startActivity(new Intent(activity.getApplicationContext(), TestActivity.class));

                return false;
            }
        });

        // Keeps the prefix field starting with '+' and moves the spinner to the matching country.
        // Typing "44" makes setText write "+44". That write fires this watcher again, and the
        // nested call takes the else branch and looks "+44" up.
        final TextWatcher tw = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                etPhonePrefix.setError(null);
                String inputPrefix = etPhonePrefix.getText().toString();
                if (!inputPrefix.startsWith("+")) {
                    etPhonePrefix.setText('+' + inputPrefix.replace("+", ""));
                    // setText puts the cursor at the start, so it is moved to the end to let
                    // typing continue after the digits.
                    etPhonePrefix.setSelection(etPhonePrefix.getText().length());
                } else {
                    int selection = CountryUtils.getPositionByPrefix(getResources(), inputPrefix);

                    // -1 means no country has this prefix yet (for example while only "+4" is
                    // typed), so the spinner keeps its current item.
                    if (selection != -1) {
                        spCountryPrefix.setSelection(selection, true);
                    }
                }
            }
        };

        spCountryPrefix = findViewById(R.id.spCountryPrefix);

        // Runs when the spinner item changes, whether by the user, by the watcher above or by a
        // restored position, and writes that country's prefix into the field.
        spCountryPrefix.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                L.d(TAG,"Country item selected: position: " +position + ", id: "+id);

                String prefix = CountryUtils.getPrefixByPosition(getResources(), position);

                // The watcher is detached around setText so this write does not trigger the prefix
                // lookup and move the spinner back; the equality check skips writes that would
                // change nothing.
                if(!etPhonePrefix.getText().toString().equals(prefix))
                {
                    etPhonePrefix.removeTextChangedListener(tw);
                    etPhonePrefix.setText(prefix);
                    etPhonePrefix.addTextChangedListener(tw);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Any edit clears the error shown by validateInput; the user-name watcher below does the
        // same for its field.
        etPhone.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                etPhone.setError(null);
            }
        });

        etPhonePrefix.addTextChangedListener(tw);

        etUserName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                etUserName.setError(null);
            }
        });

        btnContinue = findViewById(R.id.btnContinue);
        // Sends nothing unless all fields pass validateInput and the SMS resend interval has
        // elapsed; otherwise the user is told how many seconds remain.
        btnContinue.setOnClickListener(v -> {
            if(validateInput()) {
                if (SMSSpamUtils.hasEnoughTimePassed()) {
                    //Send sign up request with entered number
                    String inputNumber = etPhone.getText().toString();

                    prefix = etPhonePrefix.getText().toString();
                    // Strips a prefix the user typed into the number field. With prefix "+44" and
                    // input "+44 7700 900123" the result is "7700900123". The '+' is escaped
                    // because "+44" alone is not a valid regular expression.
                    if (inputNumber.startsWith(prefix)) {
                        inputNumber = inputNumber.replaceFirst(prefix.replace("+", "\\+"), "").replaceAll("\\D", "");
                    } else {
                        inputNumber = inputNumber.replaceAll("\\D", "");
                    }
                    // Builds the dialled form of the prefix, e.g. "+44" becomes "0044".
                    String numberPrefix = "00"+prefix.replace("+","");

                    //Convert input phone number from international base to normal base
                    if (inputNumber.startsWith(numberPrefix)) {
                        inputNumber = inputNumber.replaceFirst(numberPrefix, "");
                    } else {
                        if (inputNumber.startsWith("00")) {
                            //International number
                        } else {
                            inputNumber = PhoneUtils.convertToInternationalBaseWithoutPrefix(inputNumber, prefix);
                        }
                    }

                    // For example "+44" and "7700900123" give "+447700900123". The response
                    // handlers read this field when they build the verification intent.
                    internationalPhoneNumber = prefix + inputNumber;
                    friendlyName = etUserName.getText().toString();

                    // Only the presence of the FCM token is logged, never its value.
                    L.d(TAG, "Registering with number: " + internationalPhoneNumber + ", and token: " + (SettingsPrefs.fcmToken != null ? "<set>" : "null"));

                    //Show confirmation dialog regarding phone number
                    AlertUtils.showOKCancelDialogWithAction(activity, null, String.format("%s\n\n%s", getString(R.string.registration_text_isThisNumberCorrect), internationalPhoneNumber), getString(R.string.general_text_yes), getString(R.string.general_text_no), () -> {
                        progressBar.setVisibility(View.VISIBLE);
                        btnContinue.setVisibility(View.GONE);

                        //Hide the soft keyboard
                        if (inputMethodManager.isActive()) {
                            inputMethodManager.hideSoftInputFromWindow(btnContinue.getWindowToken(), 0);
                        }

                        L.i(TAG, "FCM TOKEN: " + (SettingsPrefs.fcmToken != null ? "<set>" : "null"));

                        // The reply comes back as ChangeNumberResponseEvent or
                        // ZoleoSignupResponseEvent, handled at the end of this class.
                        if (isChangeNumberTask) {
                            Api210RestClient.getInstance(getApplicationContext()).changeNumber(SettingsPrefs.messagingAccountDeviceId, internationalPhoneNumber);
                        } else {
                            Api210RestClient.getInstance(getApplicationContext()).register(internationalPhoneNumber, friendlyName, SettingsPrefs.fcmToken);
                        }
                    }, null);

                } else {
                    // Seconds left = (limit - time since last SMS) / 1000, truncated, plus one.
                    // For 12,500 ms left this shows 13, and for 500 ms it shows 1, so a remaining
                    // wait is never shown as 0.
                    AlertUtils.showOKDialog(activity, getString(R.string.title_text_error), String.format(getString(R.string.registration_error_smsSendNotEnoughTimeElapsed), String.valueOf((int) ((SMSSpamUtils.SMS_RESEND_TIME_LIMIT - (System.currentTimeMillis() - SettingsPrefs.lastSMSSentTime)) / 1000) + 1)));
                }

            }

        });


        Intent intent = getIntent();
        // Both extras must be present. The fields are then prefilled from them, and neither the
        // locale guess nor the phone hint picker runs. Neither runs either when saved state is
        // restored after onCreate.
        if (intent != null && intent.hasExtra(RegistrationVerificationActivity.EXTRA_PHONE) && intent.hasExtra(RegistrationVerificationActivity.EXTRA_FRIENDLY_NAME)) {
            etPhone.setText(PhoneUtils.getPhoneWithoutCountryPrefix(getApplicationContext(), intent.getStringExtra(RegistrationVerificationActivity.EXTRA_PHONE)));
            // Writing the prefix fires the prefix watcher, which also selects the matching country
            // in the spinner.
            etPhonePrefix.setText(PhoneUtils.getCountryPrefix(getApplicationContext(), intent.getStringExtra(RegistrationVerificationActivity.EXTRA_PHONE)));
            etUserName.setText(intent.getStringExtra(RegistrationVerificationActivity.EXTRA_FRIENDLY_NAME));
        } else if (savedInstanceState == null) {
            getCountryFromLocale();
            getMobileHint();
        }

        // In change-number mode the name field is hidden but filled from the stored account name,
        // which the name check in validateInput then reads; a back arrow is shown instead.
        if (intent != null && intent.hasExtra(EXTRA_ISCHANGENUMBER)) {
            isChangeNumberTask = intent.getBooleanExtra(EXTRA_ISCHANGENUMBER, false);
            if (isChangeNumberTask) {
                etUserName.setVisibility(View.GONE);
                etUserName.setText(prefs.getString("myAccountName", ""));
                ivBack.setVisibility(View.VISIBLE);
                ivBack.setOnClickListener(v -> onBackPressed());
            }
        }
    }

    /**
     * Load country spinner with accordingly the assumed position
     */
    private void getCountryFromLocale() {
        // Matching uses getDisplayCountry(), the country name in the device language, and the
        // result is passed straight to setSelection.
        Locale locale = Locale.getDefault();
        L.v(TAG, "Locale country: " + locale.getCountry() + ", ISO3Country: " + locale.getISO3Country() + ", DisplayCountry:" + locale.getDisplayCountry() + ", DisplayLanguage:" + locale.getDisplayLanguage());

        spCountryPrefix.setSelection(CountryUtils.getPositionByCountryName(getResources(), locale.getDisplayCountry()));
    }

    /**
     * Saves the fields and the mode so a recreated activity restores them in
     * onRestoreInstanceState instead of rerunning the locale guess and the hint picker.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        L.v(TAG, "onSaveInstanceState");
        savedInstanceState.putString(SI_PHONE, etPhone.getText().toString());
        savedInstanceState.putInt(SI_COUNTRY_POSITION, spCountryPrefix.getSelectedItemPosition());
        savedInstanceState.putString(SI_FRIENDLY_NAME, etUserName.getText().toString());
        savedInstanceState.putBoolean(SI_IS_CHANGE_NUMBER, isChangeNumberTask);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        L.v(TAG, "onRestoreInstanceState");
        etPhone.setText(savedInstanceState.getString(SI_PHONE));
        // Restoring the spinner position makes the selection listener write the prefix, which is
        // why the prefix text is not saved.
        spCountryPrefix.setSelection(savedInstanceState.getInt(SI_COUNTRY_POSITION));
        etUserName.setText(savedInstanceState.getString(SI_FRIENDLY_NAME));
        // This overwrites the value onCreate read from the intent; the views hidden or shown in
        // change-number mode are not touched here.
        isChangeNumberTask = savedInstanceState.getBoolean(SI_IS_CHANGE_NUMBER);

    }

    /**
     * Offers the Play Services resolution dialog only for errors the library marks
     * user-resolvable; for other errors the screen carries on without a prompt.
     */
    private void checkForGooglePlayServices() {
        L.d(TAG, "Checking GooglePlayServices version");
        int gpgsResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());

        L.d(TAG, "GPGS result: " + gpgsResult);
        //Google Play Services not available
        if (gpgsResult != ConnectionResult.SUCCESS) {
            //If the error is user-resolvable -> open dialog
            if (GoogleApiAvailability.getInstance().isUserResolvableError(gpgsResult)) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, gpgsResult, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }

        }
    }

    /**
     * Validates user input - prefix, phone and username.
     * @return true if the current user input is valid, false otherwise.
     */
    private boolean validateInput() {
        // All three field checks run even after one fails, so every invalid field shows its error
        // at once.
        boolean inputValid = true;
        String phone = etPhone.getText().toString().replaceAll("\\D", "");
        int prefixLength = etPhonePrefix.getText().length();


        // A length of 1 is a bare "+", which the prefix watcher leaves behind when the digits are
        // erased.
        if (prefixLength <= 1) {
            etPhonePrefix.setError(getText(R.string.registration_error_invalidPrefix));
            inputValid = false;
        }


        // Only digits are counted, so input such as "- -" is rejected.
        if (phone.length() <= 0) {
            etPhone.setError(getText(R.string.registration_error_invalidPhone));
            inputValid = false;
        }


        if (etUserName.getText().toString().trim().length() <= 0) {
            etUserName.setError(getText(R.string.registration_error_invalidUserName));
            inputValid = false;
        }

        // Repeats the Continue handler's normalization step for step; the two must stay in line or
        // the comparison below checks a number other than the one sent.
        if (isChangeNumberTask) {
            if (inputValid) {
                //Check if input number is same as current number
                String inputNumber = etPhone.getText().toString();
                String prefix = etPhonePrefix.getText().toString();
                if (inputNumber.startsWith(prefix)) {
                    inputNumber = inputNumber.replaceFirst(prefix.replace("+", "\\+"), "").replaceAll("\\D", "");
                } else {
                    inputNumber = inputNumber.replaceAll("\\D", "");
                }
                String numberPrefix = "00"+prefix.replace("+","");

                if (inputNumber.startsWith(numberPrefix)) {
                    inputNumber = inputNumber.replaceFirst(numberPrefix, "");
                } else {
                    if (inputNumber.startsWith("00")) {
                        //International number
                    } else {
                        inputNumber = PhoneUtils.convertToInternationalBaseWithoutPrefix(inputNumber, prefix);
                    }
                }

                String fullPhoneNumber = prefix + inputNumber;

                // SettingsPrefs.myAppId holds the number without its '+'.
                if (fullPhoneNumber.replace("+", "").equals(SettingsPrefs.myAppId)) {
                    etPhone.setError(getText(R.string.registration_error_phoneAlreadyRegistered));
                    return false;
                }
            }

        }

        return inputValid;

    }


    /**
     * Registers for response events and resets the button and progress bar, so coming back to this
     * screen after a request shows Continue again.
     */
    @Override
    public void onStart() {
        super.onStart();
        L.v(TAG, "onStart");
        // The isRegistered check is needed because EventBus throws if the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        if (btnContinue != null && btnContinue.getVisibility() == View.GONE) {
            btnContinue.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        if (inputMethodManager == null) {
            L.d(TAG, "Loading input method manager");
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }

        // Called on every start to show the current SOS mode on the toolbar and on the back arrow.
        SOSUtils.updateSOSModeToolbar(getApplicationContext(), toolbar, new ImageView[]{ivBack});
    }

    /**
     * Unregistering means responses posted while the activity is stopped are not delivered to it.
     */
    @Override
    public void onStop(){
        L.v(TAG, "onStop");
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        L.v(TAG, "onDestroy");

        super.onDestroy();

    }

    /**
     * Finds the country prefix and phone number from a Google Accounts hint
     */
    private void getMobileHint() {
        //Only look up phone number if field is empty
        if (etPhone != null && etPhone.getText().length() == 0) {
            // Offers the phone numbers known to the device in a picker with a cancel button; the
            // picked one comes back in onActivityResult under SIGNIN_HINT.
            L.d(TAG, "Performing phone credential lookup");
            mCredentialsClient = Credentials.getClient(this);

            HintRequest hintRequest =
                    new HintRequest.Builder()
                            .setHintPickerConfig(new CredentialPickerConfig.Builder()
                                    .setShowCancelButton(true)
                                    .build())
                            .setPhoneNumberIdentifierSupported(true)
                            .build();

            PendingIntent intent = mCredentialsClient.getHintPickerIntent(hintRequest);
            // A failed launch is only logged, and the user types the number by hand.
            try {
                startIntentSenderForResult(intent.getIntentSender(), SIGNIN_HINT, null, 0, 0, 0);
            } catch (Exception ex) {
                Log.e(TAG, "Could not start hint picker Intent", ex);
            }
        } else {
            L.d(TAG, "Not looking up phone number as field is already populated");
        }
    }

    /**
     * Retrieves the result for performing a phone lookup
     *
     * @param requestCode the request code for the intent
     * @param resultCode  the result code from the activity result
     * @param data        the intent returned by the sign in request
     */
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.d(TAG, "received activity requestCode : " + requestCode + ", result: " + resultCode);
        // Handles only hint picker results. The credential id holds the picked phone number, which
        // is split into the local part and the prefix.
        if (requestCode == SIGNIN_HINT) {
            if (resultCode == RESULT_OK) {
                Credential cred = data.getParcelableExtra(Credential.EXTRA_KEY);
                if (cred != null){
                    L.d(TAG, "Got credential: " + cred.getId());
                    if (etPhone != null) {
                        //Auto-populate phone field
                        String phone = cred.getId();
                        etPhone.setText(PhoneUtils.getPhoneWithoutCountryPrefix(getApplicationContext(), phone));
                        //Set country prefix
                        etPhonePrefix.setText(PhoneUtils.getCountryPrefix(getApplicationContext(), phone));
                    }
                } else {
                    L.e(TAG, "Credential is null, skipping");
                }

            } else {
                L.e(TAG, "Hint Read: NOT OK -> " + resultCode + ", proceed as normal");
                L.v(TAG, "Dismissing all dialogs to prevent touch block");

            }

        }
    }

    /**
     * Runs on whichever thread posts the event, so UI changes in the error paths go through
     * runOnUiThread. The isFinishing check covers the whole if/else below.
     */
    @Subscribe
    public void onZoleoSignupResponseEvent(ZoleoSignupResponseEvent event) {

        L.i(TAG, "received ZoleoSignupResponseEvent: code: " + event.getCode() + ", has response? " + event.hasResponse() + ", response: " + (event.hasResponse() ? event.getResponse() : ""));
        if (!isFinishing())

            if (event.getCode() == RestCode.SUCCESS) {
                L.d(TAG, event.getHeader() == null ? "" : event.getHeader().toString());

                L.d(TAG, "Starting SMS retriever");
                // The SMS retriever starts before the verification screen opens, so the code SMS
                // can be picked up there.
                SMSReceiver.startSMSRetriever(getApplicationContext());

                Intent intent = new Intent(getApplicationContext(), RegistrationVerificationActivity.class);
                intent.putExtra(RegistrationVerificationActivity.EXTRA_PHONE, internationalPhoneNumber);
                intent.putExtra(RegistrationVerificationActivity.EXTRA_FRIENDLY_NAME, friendlyName);
                intent.putExtra(RegistrationVerificationActivity.EXTRA_PREFIX, prefix);

                //Clear activities on top of the target
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
            } else {
                // ACTION_FAILED with RESPONSE_905 is reported as a number already in use; any
                // other failure shows the general server error. Both paths bring the Continue
                // button back.
                if (event.getCode() == RestCode.ACTION_FAILED && event.getErrorResponse() != null && event.getErrorResponse().equals(RestCode.RESPONSE_905)) {
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        btnContinue.setVisibility(View.VISIBLE);
                        AlertUtils.showOKDialog(this, getString(R.string.title_text_error), getString(R.string.registration_error_phoneNumberAlreadyInUse));
                    });
                } else {
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        btnContinue.setVisibility(View.VISIBLE);
                        AlertUtils.showOKDialog(this, getString(R.string.title_text_error), getString(R.string.general_text_errorCommunicatingWithServer));
                    });
                }
            }
    }

    /**
     * Same flow as the signup handler, but it also passes the change-number flag and finishes this
     * activity after opening the verification screen.
     */
    @Subscribe
    public void onChangeNumberResponseEvent(ChangeNumberResponseEvent event) {

        L.i(TAG, "received ChangeNumberResponseEvent: code: " + event.getCode() + ", has response? " + event.hasResponse() + ", response: " + (event.hasResponse() ? event.getResponse() : ""));
        if (!isFinishing())
            if (event.getCode() == RestCode.SUCCESS) {
                L.d(TAG, event.getHeader() == null ? "" : event.getHeader().toString());

                L.d(TAG, "Starting SMS retriever");
                SMSReceiver.startSMSRetriever(getApplicationContext());

                Intent intent = new Intent(getApplicationContext(), RegistrationVerificationActivity.class);
                intent.putExtra(RegistrationVerificationActivity.EXTRA_PHONE, internationalPhoneNumber);
                intent.putExtra(RegistrationVerificationActivity.EXTRA_PREFIX, prefix);
                intent.putExtra(RegistrationVerificationActivity.EXTRA_FRIENDLY_NAME, friendlyName);
                intent.putExtra(RegistrationVerificationActivity.EXTRA_IS_CHANGE_NUMBER, isChangeNumberTask);
                startActivity(intent);
                finish();
            } else {
                if (event.getCode() == RestCode.ACTION_FAILED && event.getErrorResponse() != null && event.getErrorResponse().equals(RestCode.RESPONSE_905)) {
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        btnContinue.setVisibility(View.VISIBLE);
                        AlertUtils.showOKDialog(this, getString(R.string.title_text_error), getString(R.string.registration_error_phoneNumberAlreadyInUse));
                    });
                } else {
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        btnContinue.setVisibility(View.VISIBLE);
                        AlertUtils.showOKDialog(this, getString(R.string.title_text_error), getString(R.string.general_text_errorCommunicatingWithServer));
                    });
                }
            }
    }

    /**
     * Refreshes the toolbar's SOS state on the UI thread whenever the SOS mode changes while the
     * activity is started.
     */
    @Subscribe
    public void onSOSUpdatedEvent(SOSUpdatedEvent event) {
        L.i(TAG, "received SOSUpdatedEvent");
        if(!isFinishing()){
            runOnUiThread(() ->  SOSUtils.updateSOSModeToolbar(getApplicationContext(), toolbar, new ImageView[]{ivBack}));
        }

    }
}
