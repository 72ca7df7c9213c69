package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.rest.core.base.BaseResponseEvent;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.event.SMSVerificationResponseEvent;
import pritenia.rest.service.event.VersionReportResponseEvent;
import pritenia.rest.service.event.ZoleoSignupResponseEvent;
import pritenia.rest.service.model.VersionReportProperties;
import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VersionReportSyncTest {
    private final List<BaseResponseEvent> events = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(8210);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        backend.stop();
    }

    @Subscribe
    public void onEvent(BaseResponseEvent event) {
        events.add(event);
    }

    private <T extends BaseResponseEvent> T await(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (BaseResponseEvent event : events) {
                if (type.isInstance(event)) {
                    events.remove(event);
                    return type.cast(event);
                }
            }
            Thread.sleep(20);
        }
        fail("no " + type.getSimpleName());
        return null;
    }

    @Test
    public void versionsAreReportedOnceUntilTheyChange() throws Exception {
        Api210RestClient client = Api210RestClient.getInstance(context);
        client.register("+15550001111", "Name", null);
        await(ZoleoSignupResponseEvent.class);
        client.verifyPhoneNumber("+15550001111", backend.lastSmsCode("+15550001111"), "Name", null);
        SMSVerificationResponseEvent verified = await(SMSVerificationResponseEvent.class);
        Api210RestClient.apiKey = verified.getResponse().getApiKey();
        SettingsPrefs.messagingAccountDeviceId = verified.getResponse().getDeviceId();
        SettingsPrefs.setMyConnectedZoleoIMEI("300434060000010");
        SettingsPrefs.zoleoFWVersion = "1.8-0";
        SettingsPrefs.zoleoHWVersion = "B";

        VersionReportSync.sync(context);
        assertEquals(202, await(VersionReportResponseEvent.class).getCode());
        assertEquals("1.8-0", new Prefs(context).getString("versionReportFWVersion", ""));

        // Unchanged versions send nothing, so the next answer is the one for the new firmware.
        VersionReportSync.sync(context);
        SettingsPrefs.zoleoFWVersion = "1.9-0";
        VersionReportSync.sync(context);
        VersionReportResponseEvent next = await(VersionReportResponseEvent.class);
        assertEquals("1.9-0", ((VersionReportProperties) next.moMessage.getProperties()).getDeviceFirmwareRevision());
        assertEquals("1.9-0", new Prefs(context).getString("versionReportFWVersion", ""));
    }
}
