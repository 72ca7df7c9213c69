package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import pritenia.ble.BLEManager;
import pritenia.core.Prefs;
import pritenia.core.SecurePreferences;
import pritenia.core.SettingsPrefs;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.event.SMSVerificationResponseEvent;
import pritenia.rest.service.event.ZoleoSignupResponseEvent;
import standin.backend.BackendServer;
import standin.contacts.ContactsProvider;
import standin.device.SatelliteMessenger;

/**
 * The host's part for the job tests: Robolectric runs the app; this starts the backend stand-in on
 * the port of the app's base URL, registers the contacts provider stand-in, turns Bluetooth and the
 * network on, runs the services the app starts, and waits for what arrives over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected BackendServer backend;
    protected ContactsProvider contacts;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        backend = BackendServer.start(8210);
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        BluetoothAdapter.getDefaultAdapter().enable();
        setOnline(true);
    }

    @After
    public void stopHost() throws Exception {
        for (ServiceController<? extends Service> service : services) service.destroy();
        EventBus bus = EventBus.getDefault();
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) field(EventBus.class, "typesBySubscriber").get(bus)).keySet())) {
            bus.unregister(subscriber);
        }
        bus.removeAllStickyEvents();
        if (BLEManager.getInstance(app).isConnected()) BLEManager.getInstance(app).disconnect();
        field(BLEManager.class, "INSTANCE").set(null, null);
        field(Api210RestClient.class, "instance").set(null, null);
        field(SatelliteMessenger.class, "instance").set(null, null);
        backend.stop();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The phone's network, as the connectivity service reports it. */
    protected void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Runs what is due on the main thread now. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /** Lets time pass on the main thread (delays, timeouts). */
    protected void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runStartedServices();
    }

    /** Idles the main thread until done holds, while other threads (HTTP) work; fails after 30 s. */
    protected void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1500; i++) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }

    /** The host creates and starts each service the app asked it to start. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, 0));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates, starts and resumes an activity, as the host does. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    /** Launches the activity that the given one started last (pickers without a component skipped). */
    protected Activity launchNext(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        assertTrue("no activity was started", intent != null);
        try {
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected void click(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        assertTrue("not shown: " + activity.getResources().getResourceEntryName(viewId), view != null && view.isShown());
        view.performClick();
        idle();
    }

    /**
     * An account made through the app's own client against the backend stand-in (signup, then
     * the SMS code), saved as verification saves it. Returns its device id.
     */
    protected String signUp(String phoneNumber, String name) {
        Responses listener = new Responses();
        EventBus.getDefault().register(listener);
        Api210RestClient client = Api210RestClient.getInstance(app);
        client.register(phoneNumber, name, "");
        waitFor(() -> listener.signup != null);
        assertEquals(200, listener.signup.getCode());
        client.verifyPhoneNumber(phoneNumber, backend.lastSmsCode(phoneNumber), name, "");
        waitFor(() -> listener.verification != null);
        EventBus.getDefault().unregister(listener);
        SMSVerificationResponseEvent verified = listener.verification;
        assertEquals(200, verified.getCode());
        String deviceId = verified.getResponse().getDeviceId();
        try {
            new SecurePreferences(app, "ZoleoPrefs", "SECURE_PREFS_KEY_PLACEHOLDER", true)
                    .put("keyAuthToken", verified.getResponse().getApiKey());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Api210RestClient.apiKey = verified.getResponse().getApiKey();
        Prefs prefs = new Prefs(app);
        prefs.saveString("deviceId", deviceId);
        prefs.saveString("myAccountName", name);
        prefs.saveString("myAccountPhoneNumber", phoneNumber);
        prefs.saveString("registeredPrefix", "+1");
        prefs.saveBoolean("eulaAccepted", true);
        prefs.saveBoolean("tipsShown", true);
        SettingsPrefs.reloadFromPrefs(prefs);
        return deviceId;
    }

    /** Connects to the device stand-in and waits until the app has linked it to the account. */
    protected void connectAndLinkDevice() {
        BLEManager.getInstance(app).connect(SatelliteMessenger.MAC_ADDRESS, false, "test");
        waitFor(() -> BLEManager.getInstance(app).isConnected());
        waitFor(SettingsPrefs::isLinked);
    }

    public static class Responses {
        volatile ZoleoSignupResponseEvent signup;
        volatile SMSVerificationResponseEvent verification;

        @Subscribe
        public void onSignup(ZoleoSignupResponseEvent event) {
            signup = event;
        }

        @Subscribe
        public void onVerification(SMSVerificationResponseEvent event) {
            verification = event;
        }
    }
}
