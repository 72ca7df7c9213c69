/*
 * Runs first-run onboarding through the real activities: terms, number entry, SMS code,
 * permissions, tips and the main tabs, plus the refusal and throttling paths of number and code
 * entry. submitNumber presses Continue and confirms the number dialog, and signUpScreen fills
 * number entry and returns the code screen. retrieved broadcasts an SMS Retriever result to the
 * app's own package, and answerPermissions answers the request the screen just made. Codes are
 * read back from the backend by number, so no test depends on a fixed code.
 */
package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import pritenia.core.Prefs;
import pritenia.core.SecurePreferences;
import pritenia.core.SettingsPrefs;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.zoleo.tabs.MainActivity;

/** Terms, sign-up, SMS code, permissions and tips, from the launcher to the tabs. */
public class OnboardingJobTest extends JobTestBase {

    /** Continue, then Yes in the dialog asking whether the number is right. */
    private void submitNumber(Activity registration) {
        click(registration, R.id.btnContinue);
        confirm();
    }

    /** Number entry filled in and submitted; it stops once the code screen is in front. */
    private Activity signUpScreen(String number) {
        // Set before building number entry, as the tests that skip the terms screen need.
        new Prefs(app).saveBoolean("eulaAccepted", true);
        // setup takes the activity through create, start and resume, so its views can be typed
        // into.
        ActivityController<RegistrationActivity> registration = Robolectric.buildActivity(RegistrationActivity.class).setup();
        type(registration.get(), R.id.etPhone, number);
        type(registration.get(), R.id.etUserName, "Ann");
        submitNumber(registration.get());
        Activity verification = awaitNext(registration.get());
        // The code screen is now in front, so number entry is moved to the stopped state as it
        // would be on a device.
        registration.pause().stop();
        return verification;
    }

    private void retrieved(int status, String sms) {
        // setPackage keeps the broadcast to the app's own receivers; status and SMS text travel as
        // the retriever's extras.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(app.getPackageName())
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status)).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
        idle();
    }

    private void answerPermissions(Activity screen, int result) {
        click(screen, R.id.btnRequestPermissions);
        // The request actually made is used, so the answer carries its request code and
        // permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Granted at the shadow too, so later permission checks agree with the result handed to
        // the screen.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(request.requestedPermissions);
        // Both entries of the results array carry the same answer.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result, result});
        idle();
    }

    @Test
    public void firstRunFromTheLauncherToTheTabs() throws Exception {
        // The launcher screen leads to one more screen before the terms, hence two awaitNext
        // steps.
        Activity screen = awaitNext(launch(MainActivity.class));
        screen = awaitNext(screen);
        assertTrue(screen instanceof TermsAndConditionsActivity);
        click(screen, R.id.btnPageAction);
        screen = awaitNext(screen);

        // The number is picked from the phone's numbers that the hint picker offers.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder("+15550101234").build()));
        // The picked "+15550101234" fills the prefix field with "+1".
        assertEquals("+1", ((EditText) screen.findViewById(R.id.etPhonePrefix)).getText().toString());
        type(screen, R.id.etUserName, "Ann");
        submitNumber(screen);
        screen = awaitNext(screen);
        assertTrue(screen instanceof RegistrationVerificationActivity);

        // Typing the code that the backend holds for this number is enough to move on.
        type(screen, R.id.spfSMSPin, backend.lastSmsCode("+15550101234"));
        screen = awaitNext(screen);
        assertTrue(screen instanceof PermissionsActivity);
        answerPermissions(screen, PackageManager.PERMISSION_GRANTED);
        screen = awaitNext(screen);
        assertTrue(screen instanceof TipsAppActivity);
        click(screen, R.id.btnPageAction);
        screen = awaitNext(screen);
        assertTrue(screen instanceof MainActivity);
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.tlMain).isShown());
        Prefs prefs = new Prefs(app);
        assertEquals("+15550101234", prefs.getString("myAccountPhoneNumber", ""));
        assertEquals("Ann", prefs.getString("myAccountName", ""));
        // The auth token kept in secure preferences must equal the key the REST client now uses.
        assertEquals(Api210RestClient.apiKey, new SecurePreferences(app, "ZoleoPrefs", "SECURE_PREFS_KEY_PLACEHOLDER", true).getString("keyAuthToken"));
    }

    @Test
    public void aNumberInUseIsRefusedAndCodesAreThrottled() {
        signUp("+15550101234", "Bob");
        // Moves the last code time back by the resend limit, so the code sent during signUp does
        // not throttle this screen.
        SettingsPrefs.lastSMSSentTime -= SMSSpamUtils.SMS_RESEND_TIME_LIMIT;
        new Prefs(app).saveBoolean("eulaAccepted", true);
        Activity registration = launch(RegistrationActivity.class);
        // Local form of the number signUp already registered, so it is refused as in use.
        type(registration, R.id.etPhone, "555 010 1234");
        type(registration, R.id.etUserName, "Ann");
        submitNumber(registration);
        awaitAlert(registration, R.string.registration_error_phoneNumberAlreadyInUse);

        // Dialled in the international form: 00, then the country code.
        type(registration, R.id.etPhone, "001 (555) 010-2222");
        submitNumber(registration);
        Activity verification = awaitNext(registration);
        // Back to number entry, which keeps what was entered; a second code must wait 30 s.
        click(verification, R.id.btnChangeNumber);
        registration = awaitNext(verification);
        // The field keeps the national digits, 5550102222, with the 001 prefix gone.
        assertEquals("5550102222", ((EditText) registration.findViewById(R.id.etPhone)).getText().toString());
        click(registration, R.id.btnContinue);
        // A second code within the limit is refused, with 30 seconds in the message.
        awaitAlert(registration, R.string.registration_error_smsSendNotEnoughTimeElapsed, "30");
    }

    @Test
    public void aWrongCodeIsRefusedAndAResentCodeIsFilledInFromTheSms() {
        Activity verification = signUpScreen("5550101234");
        // Picks whichever of two codes differs from the real one, so the entry is always wrong.
        type(verification, R.id.spfSMSPin, backend.lastSmsCode("+15550101234").equals("000000") ? "111111" : "000000");
        awaitAlert(verification, R.string.registration_error_codeIsIncorrect);

        // Moves the clock reference back again so the resend is allowed.
        SettingsPrefs.lastSMSSentTime -= SMSSpamUtils.SMS_RESEND_TIME_LIMIT;
        click(verification, R.id.btnResendSMS);
        awaitAlert(verification, R.string.registration_text_smsVerificationExplanation, "+15550101234");
        // Play services hands the retrieved SMS to the app's receiver; a retrieval that timed out
        // fills in nothing.
        String code = backend.lastSmsCode("+15550101234");
        retrieved(CommonStatusCodes.TIMEOUT, "Your verification code is " + code);
        // After a timeout the field must not hold the code.
        assertNotEquals(code, ((EditText) verification.findViewById(R.id.spfSMSPin)).getText().toString());
        // A successful retrieval fills the code from the SMS text even with a trailing token, and
        // the screen moves on.
        retrieved(CommonStatusCodes.SUCCESS, "Your verification code is " + code + " FA+9qCX9VSu");
        Activity permissions = awaitNext(verification);
        assertTrue(permissions instanceof PermissionsActivity);

        // Refusing the permissions goes on all the same.
        answerPermissions(permissions, PackageManager.PERMISSION_DENIED);
        assertTrue(awaitNext(permissions) instanceof TipsAppActivity);
    }
}
