package pritenia.zoleo.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pritenia.core.Prefs;
import pritenia.core.SecurePreferences;
import pritenia.zoleo.BLEService;
import pritenia.zoleo.R;
import pritenia.zoleo.RegistrationActivity;
import pritenia.zoleo.TermsAndConditionsActivity;
import pritenia.zoleo.events.ToggleTabModeEvent;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchReachesRegistrationThroughTheTerms() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        next = startedActivity(registration, TermsAndConditionsActivity.class);
        assertTrue(registration.isFinishing());

        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, next).setup().get();
        terms.findViewById(R.id.btnPageAction).performClick();
        next = shadowOf(terms).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());

        // The gate is open now.
        registration = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        assertNull(startedActivity(registration, TermsAndConditionsActivity.class));
        assertFalse(registration.isFinishing());
    }

    /** Registration also starts the phone number hint picker, so the started intents are searched. */
    private static Intent startedActivity(Activity activity, Class<? extends Activity> started) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(started.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void registeredUserLandsOnTheTabs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new Prefs(context).saveString("deviceId", "device-1");
        new SecurePreferences(context, "ZoleoPrefs", "SECURE_PREFS_KEY_PLACEHOLDER", true).put("keyAuthToken", "key-1");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(BLEService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        TabLayout tabs = main.findViewById(R.id.tlMain);
        View statusBar = main.findViewById(R.id.llStatusBar);
        assertEquals(MainTab.TAB_COUNT_NOT_CONNECTED, tabs.getTabCount());
        assertEquals(View.GONE, statusBar.getVisibility());

        // A device connects and authenticates.
        EventBus.getDefault().post(new ToggleTabModeEvent(TabMode.DEVICE_CONNECTED_AND_AUTHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainTab.TAB_COUNT_CONNECTED, tabs.getTabCount());
        assertEquals(View.VISIBLE, statusBar.getVisibility());
        controller.pause().stop().destroy();
    }
}
