package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import pritenia.ble.BLEManager;
import pritenia.ble.BLEMock;
import pritenia.core.DateTimeUtils;
import pritenia.core.NotificationHandler;
import pritenia.core.Prefs;
import pritenia.core.SecurePreferences;
import pritenia.core.SettingsPrefs;
import pritenia.rest.AuthUtils;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.event.SMSVerificationResponseEvent;
import pritenia.rest.service.event.ZoleoSignupResponseEvent;
import pritenia.rest.service.model.EscalationContact;
import pritenia.rest.service.model.MOMessageRequest;
import pritenia.rest.service.model.MTMessageListResponse;
import pritenia.rest.service.model.MessageProperties;
import pritenia.zoleo.events.ChatsTransactionEvent;
import pritenia.zoleo.tabs.ChatsContainerFragment;
import pritenia.zoleo.tabs.ChatsConversationFragment;
import pritenia.zoleo.tabs.ContactInfo;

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
        BLEMock.mockResponses = false;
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

    /** Bluetooth turned on or off on the phone, with the broadcast Android sends. */
    protected void bluetooth(boolean on) {
        if (on) BluetoothAdapter.getDefaultAdapter().enable(); else BluetoothAdapter.getDefaultAdapter().disable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle();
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

    /** Creates, starts and resumes an activity, as the host does. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    protected static void type(Activity activity, int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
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

    /** An SOS or check-in contact, as the account's web portal keeps it. */
    protected static EscalationContact contact(String name, String phone, String email) {
        EscalationContact contact = new EscalationContact();
        contact.setName(name);
        contact.setDetail1(phone);
        contact.setDetail2(email);
        return contact;
    }

    /** Connects to the device stand-in and waits until the app has linked it to the account. */
    protected void connectAndLinkDevice() {
        BLEManager.getInstance(app).connect(SatelliteMessenger.MAC_ADDRESS, false, "test");
        waitFor(() -> BLEManager.getInstance(app).isConnected());
        waitFor(SettingsPrefs::isLinked);
    }

    /** Another account made by signUp: the other side of a chat, talking to the backend stand-in itself. */
    protected final class Peer {
        final String phone;
        final String deviceId;
        final String apiKey;

        Peer(String phone, String name) {
            this.phone = phone;
            deviceId = signUp(phone, name);
            apiKey = Api210RestClient.apiKey;
        }

        /** Sends MO messages over REST, as this account's app would. */
        void send(MOMessageRequest... messages) throws IOException {
            asAccount(deviceId, apiKey, "POST", "devices/" + deviceId + "/momessages", new Gson().toJson(messages));
        }

        /** An app-to-app text to that address, sent at that time. */
        void sendText(String to, String text, long timestamp) throws IOException {
            send(new MOMessageRequest("AppToAppMessage", DateTimeUtils.getUTCDateFromTimestamp(timestamp), text, null,
                    new MessageProperties(null, null, to, phone.replace("+", ""), String.valueOf(timestamp), null, null), to));
        }

        /** What the backend holds for this account: the MT messages, oldest last. */
        MTMessageListResponse[] inbox() throws IOException {
            return new Gson().fromJson(asAccount(deviceId, apiKey, "GET", "zoleo/" + deviceId + "/mtmessages/0", null),
                    MTMessageListResponse[].class);
        }
    }

    /**
     * A REST call to the backend stand-in made as another account (the other side of a chat, with
     * the device id and api key signUp left), answering the response body.
     */
    protected static String asAccount(String deviceId, String apiKey, String method, String path, String json) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8210/" + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", "Basic " + AuthUtils.getAuthorizationValue(deviceId, apiKey));
        if (json != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            http.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The phone's connectivity changed: the broadcast is delivered, then its 5 s debounce passes. */
    protected void connectivityChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        advance(5000);
    }

    /** Opens the conversation with that contact in the chats tab, as a tap on its row does. */
    protected ChatsConversationFragment openChat(FragmentActivity main, String name, String detail, int type) {
        EventBus.getDefault().post(new ChatsTransactionEvent(ChatsContainerFragment.CONVERSATION_TAG,
                new ContactInfo(name, detail, null, type)));
        idle();
        return shown(main, ChatsConversationFragment.class);
    }

    /** Types the text into the conversation and taps send. */
    protected void send(ChatsConversationFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.etMessageInput)).setText(text);
        chat.getView().findViewById(R.id.ivSend).performClick();
        idle();
    }

    /** The visible fragment of that type in the activity, looked up through the nested managers. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        ArrayDeque<Fragment> queue = new ArrayDeque<>(activity.getSupportFragmentManager().getFragments());
        while (!queue.isEmpty()) {
            Fragment fragment = queue.poll();
            if (type.isInstance(fragment) && fragment.isVisible()) return (T) fragment;
            if (fragment.isAdded()) queue.addAll(fragment.getChildFragmentManager().getFragments());
        }
        throw new AssertionError("not shown: " + type.getSimpleName());
    }

    /** Taps that tab of the main screen. */
    protected void selectTab(Activity main, int tab) {
        ((TabLayout) main.findViewById(R.id.tlMain)).getTabAt(tab).select();
        idle();
    }

    /** The message of the dialog shown last. */
    protected static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the positive button of the dialog shown last. */
    protected void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The text of the alert notification posted last (alerts share one id), or null. */
    protected String lastAlert() {
        Notification alert = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationHandler.NOTIFICATION_ALERT_ID);
        return alert == null ? null : alert.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Waits for the screen the activity starts next (e.g. on a REST reply), then launches it. */
    protected Activity awaitNext(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent intent;
            while (next[0] == null && (intent = shadowOf(from).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) next[0] = intent;
            }
            return next[0] != null;
        });
        try {
            return launch(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the dialog shown last has that message (its numbers may differ: seconds left). */
    protected void awaitAlert(Context context, int message, Object... args) {
        String text = context.getString(message, args).replaceAll("\\d+", "#");
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView shown = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
            return shown != null && text.equals(shown.getText().toString().replaceAll("\\d+", "#"));
        });
    }

    /**
     * Runs the services the app started as Android does: one instance a service, a start reaching
     * the running one, a service that stopped itself destroyed and made anew on its next start, and
     * ActivityManager listing the running ones.
     */
    private void runStartedServices() {
        for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                services.remove(service);
                service.destroy();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> running = null;
            for (ServiceController<? extends Service> service : services) {
                if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) running = service;
            }
            if (running != null) {
                running.withIntent(intent).startCommand(0, 0);
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, 0));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        List<ActivityManager.RunningServiceInfo> listed = new ArrayList<>();
        for (ServiceController<? extends Service> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service.get().getClass());
            listed.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(listed);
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
