package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import pritenia.rest.service.model.EscalationContact;
import pritenia.zoleo.tabs.MainActivity;
import pritenia.zoleo.tabs.MainTab;
import pritenia.zoleo.tabs.SOSFragment;
import pritenia.zoleo.tabs.SettingsSOSFragment;

/**
 * The check-in and SOS settings: the include-location switch reaches the device, the
 * manage-contacts link opens, check-in contacts come over satellite while offline and SOS
 * contacts over the internet.
 */
public class CheckInAndSOSSettingsJobTest extends JobTestBase {

    @Test
    public void settingsReachTheDeviceAndContactsArriveBothWays() {
        String deviceId = signUp("+15555550102", "Ben");
        backend.setEscalationContacts(deviceId, new EscalationContact[]{contact("Sam Rescue", "+15555550180", "sam@example.com")},
                new EscalationContact[]{contact("Cara Home", "+15555550181", "")});
        connectAndLinkDevice();
        MainActivity main = launch(MainActivity.class);
        selectTab(main, MainTab.SETTINGS_TAB);
        click(main, R.id.tvCheckInAndSOSSettings);

        click(main, R.id.swIncludeLocation);
        waitFor(ZoleoDetails::getEmbedLocationWithCheckin);

        click(main, R.id.tvManageContacts);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.getString(R.string.settings_text_manageContactsURL_EN_US_PROD), link.getDataString());

        setOnline(false);
        click(main, R.id.tvCheckInContacts);
        click(main, R.id.ivRefreshCheckinContacts);
        waitFor(() -> ((TextView) main.findViewById(R.id.tvCheckInContacts)).getText().toString().contains("Cara Home"));

        setOnline(true);
        click(main, R.id.ivBack);
        click(main, R.id.tvSOSContacts);
        click(main, R.id.ivRefreshSOSContacts);
        waitFor(() -> ((TextView) main.findViewById(R.id.tvSOSContacts)).getText().toString().contains("sam@example.com"));
        // A second refresh within the minute is refused.
        click(main, R.id.ivRefreshSOSContacts);
        assertEquals(app.getString(R.string.sos_text_notEnoughTimeElapsed), dialogMessage());

        // The SOS tab's contacts link starts the settings over: under the SOS contacts are only
        // the check-in and SOS screen and the parent.
        selectTab(main, MainTab.SOS_TAB);
        shown(main, SOSFragment.class).getView().findViewById(R.id.iSOSInactive).findViewById(R.id.sosContactsArea).performClick();
        idle();
        shown(main, SettingsSOSFragment.class);
        assertEquals(3, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void anEmailEndingInASemicolonStillListsTheNextContact() {
        String deviceId = signUp("+15555550103", "Ben");
        // an address pasted from a mail client keeps its trailing separator
        backend.setEscalationContacts(deviceId, new EscalationContact[]{contact("Sam Rescue", "+15555550180", "sam@example.com;"),
                contact("Cara Home", "+15555550181", "")}, new EscalationContact[0]);
        connectAndLinkDevice();
        MainActivity main = launch(MainActivity.class);
        selectTab(main, MainTab.SETTINGS_TAB);
        click(main, R.id.tvCheckInAndSOSSettings);
        click(main, R.id.tvSOSContacts);
        click(main, R.id.ivRefreshSOSContacts);
        waitFor(() -> ((TextView) main.findViewById(R.id.tvSOSContacts)).getText().toString().contains("Cara Home"));
    }
}
