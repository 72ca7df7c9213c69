/*
 * Drives MainActivity under Robolectric through the account and about settings after a sign-up,
 * using the JobTestBase helpers for clicks, waits, dialogs and the backend. openSettings signs up,
 * opens settings and taps a row. Each test then carries one task end to end: changing the number
 * through registration and SMS verification, renaming and a cancelled rename, and copying the name
 * and number. The remaining tests cover deleting the account, refreshing which contacts use the
 * app, and the share and about pages.
 */
package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Sort;
import pritenia.core.Prefs;
import pritenia.core.SecurePreferences;
import pritenia.core.SettingsPrefs;
import pritenia.core.ZoleoAccountNumberData;
import pritenia.core.ZoleoAccountNumberModel;
import pritenia.rest.service.event.ChangeFriendlyNameResponseEvent;
import pritenia.zoleo.tabs.MainActivity;
import pritenia.zoleo.tabs.MainTab;

/** The account and about settings, from the settings tab of the main screen. */
public class AccountJobTest extends JobTestBase {
    private ActivityController<MainActivity> main;
    /**
     * Set in the EventBus subscriber and polled through waitFor; volatile makes the write visible
     * to the polling thread.
     */
    private volatile ChangeFriendlyNameResponseEvent canceled;

    /** Signed up as Ann, on the settings tab, after tapping the given row. */
    private MainActivity openSettings(int row) {
        signUp("+15550101234", "Ann");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Moves the last SMS time back by the resend limit so the limit does not block what
        // follows.
        SettingsPrefs.lastSMSSentTime -= SMSSpamUtils.SMS_RESEND_TIME_LIMIT;
        idle();
        while (shadowOf(main.get()).getNextStartedActivity() != null) ;
        selectTab(main.get(), MainTab.SETTINGS_TAB_NOT_CONNECTED);
        click(main.get(), row);
        return main.get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String clip() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Subscribe
    public void onChangeFriendlyName(ChangeFriendlyNameResponseEvent event) {
        // Only a canceled answer is kept; a completed rename is ignored.
        if (event.isCanceled()) canceled = event;
    }

    @Test
    public void changeNumber() {
        MainActivity screen = openSettings(R.id.tvMyAccount);
        click(screen, R.id.tvMyAccountPhoneNumberValue);
        // The main screen is stopped as it would be behind the registration screen, and it is
        // restarted once verification finishes.
        main.pause().stop();
        Activity registration = awaitNext(screen);
        EditText phone = registration.findViewById(R.id.etPhone);
        // The number already registered is refused on the spot.
        phone.setText("555 010 1234");
        click(registration, R.id.btnContinue);
        assertEquals(registration.getString(R.string.registration_error_phoneAlreadyRegistered), String.valueOf(phone.getError()));

        phone.setText("555 010 9999");
        click(registration, R.id.btnContinue);
        confirm();
        Activity verification = awaitNext(registration);
        // "Resend code" asks by the signup request; the code it texts verifies the change.
        SettingsPrefs.lastSMSSentTime -= SMSSpamUtils.SMS_RESEND_TIME_LIMIT;
        click(verification, R.id.btnResendSMS);
        awaitAlert(verification, R.string.registration_text_smsVerificationExplanation, "+15550109999");
        ((EditText) verification.findViewById(R.id.spfSMSPin)).setText(backend.lastSmsCode("+15550109999"));
        waitFor(verification::isFinishing);
        // The main screen is brought back before the row is read, so the new number is shown.
        main.restart().resume();
        idle();
        assertEquals("+15550109999", text(screen, R.id.tvMyAccountPhoneNumberValue));
    }

    @Test
    public void changeNameOrCancelAndCopyNameAndNumber() {
        MainActivity screen = openSettings(R.id.tvMyAccount);
        click(screen, R.id.tvMyAccountNameValue);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etUserName)).setText("Annie");
        dialog.findViewById(R.id.btnOK).performClick();
        // The dialog closes once the rename is done, and the row then shows the new name.
        waitFor(() -> !dialog.isShowing());
        assertEquals("Annie", text(screen, R.id.tvMyAccountNameValue));

        // A change cancelled on its way is dropped.
        EventBus.getDefault().register(this);
        click(screen, R.id.tvMyAccountNameValue);
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.etUserName)).setText("Bo");
        again.findViewById(R.id.btnOK).performClick();
        // Cancel is pressed right after OK: the dialog closes, and both the row and the saved name
        // keep the earlier value.
        again.findViewById(R.id.btnCancel).performClick();
        waitFor(() -> canceled != null);
        assertFalse(again.isShowing());
        assertEquals("Annie", text(screen, R.id.tvMyAccountNameValue));
        assertEquals("Annie", new Prefs(app).getString("myAccountName", ""));

        // Long presses copy the name and the number, the number without its plus sign.
        screen.findViewById(R.id.tvMyAccountNameValue).performLongClick();
        assertEquals("Annie", clip());
        screen.findViewById(R.id.tvMyAccountPhoneNumberValue).performLongClick();
        assertEquals("15550101234", clip());
    }

    @Test
    public void deleteAccountLogsOut() throws Exception {
        MainActivity screen = openSettings(R.id.tvMyAccount);
        // A known app-user number is added so the test can see that deletion empties that table.
        ZoleoAccountNumberData.addOrUpdateContact(new ZoleoAccountNumberModel("+15550102222"));
        click(screen, R.id.tvDeleteAccount);
        // Confirming deletes the account, opens registration and finishes the main screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        Activity registration = awaitNext(screen);
        assertTrue(registration instanceof RegistrationActivity);
        assertTrue(screen.isFinishing());

        // Afterwards the device id is empty, the auth token is gone, the numbers table is empty,
        // and a stop_bt_host broadcast has been sent.
        assertEquals("", new Prefs(app).getString("deviceId", ""));
        assertNull(new SecurePreferences(app, "ZoleoPrefs", "SECURE_PREFS_KEY_PLACEHOLDER", true).getString("keyAuthToken"));
        assertTrue(ZoleoAccountNumberData.getAllZoleoAccountNumbers(ZoleoAccountNumberModel.COLUMN_PHONENUMBER, Sort.ASCENDING).isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "stop_bt_host".equals(i.getAction())));
        // The terms are to be accepted again.
        assertTrue(awaitNext(registration) instanceof TermsAndConditionsActivity);
    }

    @Test
    public void refreshFindsWhichContactsUseTheApp() {
        // This number is signed up first so the backend knows it as an app user; the other contact
        // number never is.
        signUp("+15550102222", "Bob");
        contacts.addPhone(contacts.addContact("Bob"), "555-010-2222", "+15550102222", Phone.TYPE_MOBILE, null);
        contacts.addPhone(contacts.addContact("Cat"), "555-010-3333", "+15550103333", Phone.TYPE_MOBILE, null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity screen = openSettings(R.id.tvMyAccount);
        click(screen, R.id.tvRefreshContacts);
        awaitAlert(screen, R.string.myAccountSettings_text_contactUpdateCompleted);
        assertTrue(ZoleoAccountNumberData.getZoleoAppStatusByPhoneNumber("+15550102222"));
        assertFalse(ZoleoAccountNumberData.getZoleoAppStatusByPhoneNumber("+15550103333"));

        // Another refresh must wait 30 s.
        click(screen, R.id.tvRefreshContacts);
        awaitAlert(screen, R.string.myAccountSettings_text_notEnoughTimeElapsed);
    }

    @Test
    public void aboutPagesAndTellAFriend() {
        MainActivity screen = openSettings(R.id.tvTellAFriend);
        // Tell a friend starts a chooser wrapping an ACTION_SEND intent whose text is the body
        // string filled with the account name.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.tellAFriend_text_body, "Ann"), share.getStringExtra(Intent.EXTRA_TEXT));

        click(screen, R.id.tvAbout);
        assertEquals("1.0-1", text(screen, R.id.tvAppVersionValue));
        int[] rows = {R.id.tvPrivacyPolicy, R.id.tvTermsAndConditions, R.id.tvLicenses};
        int[] titles = {R.string.privacy_title, R.string.terms_title, R.string.licenses_title};
        // Each about row opens a page whose title is the matching string; awaitNext returns the
        // page just started.
        for (int i = 0; i < rows.length; i++) {
            click(screen, rows[i]);
            assertEquals(screen.getString(titles[i]), text(awaitNext(screen), R.id.tvPageTitle));
        }
    }
}
