/*
 * The main screen: onCreate reloads settings and API data, creates the notification channels, and
 * sends a user with no account to registration. Otherwise it builds the view pager and tab strip
 * and starts the BLE service. Between onStart and onStop it listens on the default EventBus, and
 * each handler moves its work to the UI thread. setTabMode recomputes the mode from the BLE
 * connection and device auth. It writes the shared static MainTab.tabMode and MainTab.currentTab,
 * refreshes the adapter only on a real change, and then always sets titles, badge and status bar
 * again. Notification intents arrive through onCreate or onNewIntent.
 */
package pritenia.zoleo.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import pritenia.ble.BLEManager;
import pritenia.ble.FWUpgradeUtils;
import pritenia.ble.Version;
import pritenia.core.L;
import pritenia.core.NotificationAction;
import pritenia.core.NotificationHandler;
import pritenia.core.Prefs;
import pritenia.core.SecurePreferences;
import pritenia.core.SettingsPrefs;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.zoleo.FWUpgradeActivity;
import pritenia.zoleo.R;
import pritenia.zoleo.RegistrationActivity;
import pritenia.zoleo.SOSState;
import pritenia.zoleo.ZoleoDetails;
import pritenia.zoleo.ZoleoStatusBar;
import pritenia.zoleo.events.ChatsTransactionEvent;
import pritenia.zoleo.events.LoggedOutEvent;
import pritenia.zoleo.events.NextRACycleChangedEvent;
import pritenia.zoleo.events.RAPowerModeChangedEvent;
import pritenia.zoleo.events.ReadDeviceFWVersionEvent;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.StatusBarVisibilityChangedEvent;
import pritenia.zoleo.events.TabNavigationEvent;
import pritenia.zoleo.events.ToggleTabModeEvent;
import pritenia.zoleo.events.UpdateStatusBarUIEvent;
import pritenia.zoleo.events.UpdateTabMessageBadge;
import pritenia.zoleo.utils.ZoleoUtils;

/**
 * The launcher. A user without an account goes to registration; otherwise this hosts the tabs of
 * MainTab.tabMode, with the device status bar shown while a device is connected and authed, and
 * opens what the app's notifications point at.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Kept in the order they were added, with no duplicates; the first listener that handles Back
     * stops the rest.
     */
    private final List<BackPressedListener> backPressedListeners = new ArrayList<>();

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MainViewPagerAdapter mainViewPagerAdapter;
    private LinearLayout llStatusBar;
    private ZoleoStatusBar zoleoStatusBar;
    /**
     * Kept so that updateTabs can set the badge again after the tab strip is rebuilt. It is
     * written on the posting thread and read on the UI thread.
     */
    private int unreadCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(TAG, "onCreate");

        Prefs prefs = new Prefs(getApplicationContext());
        // This must run before anything below reads SettingsPrefs, including the channel tones and
        // the account check.
        SettingsPrefs.reloadFromPrefs(prefs);
        // The account check below reads Api210RestClient.apiKey, so the API data is loaded first.
        Api210RestClient.reloadApiData(new SecurePreferences(getApplicationContext(), "ZoleoPrefs", "SECURE_PREFS_KEY_PLACEHOLDER", true));

        // The service and the notifications post to these channels.
        NotificationHandler notificationHandler = NotificationHandler.getInstance(getApplicationContext());
        notificationHandler.initMessageChannel(false, prefs, getString(R.string.notificationChannel_messaging_label),
                getString(R.string.notificationChannel_messaging_description), SettingsPrefs.messageNotificationTone,
                SettingsPrefs.messageNotificationVibrationType);
        notificationHandler.initAlertChannel(false, prefs, getString(R.string.notificationChannel_alerts_label),
                getString(R.string.notificationChannel_alerts_description), SettingsPrefs.alertNotificationTone,
                SettingsPrefs.alertNotificationVibrationType);
        notificationHandler.initServiceChannel(false, prefs, getString(R.string.notificationChannel_service_label),
                getString(R.string.notificationChannel_service_description));

        // Verification saves the device id and the API key; without both there is no account.
        if ("".equals(SettingsPrefs.messagingAccountDeviceId) || Api210RestClient.apiKey == null || Api210RestClient.apiKey.equals("")) {
            L.i(TAG, "No account, going to registration");
            startActivity(new Intent(getApplicationContext(), RegistrationActivity.class));
            finish();
            return;
        }

        // The layout is only set once an account exists; on the registration path none of the
        // views are set up.
        setContentView(R.layout.activity_main);
        // The mode is set before the adapter exists, so the first pages match the connection
        // state. For example, if the device is connected and authed here, onStart's setTabMode
        // sees no change, skips notifyDataSetChanged, and only runs updateTabs.
        MainTab.tabMode = currentTabMode();

        viewPager = findViewById(R.id.vpMain);
        tabLayout = findViewById(R.id.tlMain);
        llStatusBar = findViewById(R.id.llStatusBar);
        zoleoStatusBar = new ZoleoStatusBar(this, llStatusBar);

        mainViewPagerAdapter = new MainViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mainViewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // MainTab.currentTab follows every page change made by swipe, tab tap or setCurrentItem.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                L.d(TAG, "Tab selected: " + MainTab.getTabDescription(position));
                MainTab.currentTab = position;
            }
        });
        // The page listener does not fire for the page shown at start, so the starting index is
        // stored here.
        MainTab.currentTab = viewPager.getCurrentItem();

        ZoleoUtils.startZoleoBLEService(getApplicationContext());

        // On a restore the same launch intent is delivered again, so checking for a fresh create
        // keeps its notification action from running twice.
        if (savedInstanceState == null) {
            handleNotificationIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // While the activity is alive, later notification taps come here; getIntent still returns
        // the first intent.
        super.onNewIntent(intent);
        handleNotificationIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        L.v(TAG, "onStart");
        // After finish(), for example the redirect in onCreate that left the views unset, nothing
        // is registered or updated.
        if (isFinishing()) {
            return;
        }

        // EventBus throws if the same subscriber is registered twice, so the check must come
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Mode changes posted while stopped were missed; this also sets up the tabs after onCreate.
        setTabMode(currentTabMode());
    }

    private int currentTabMode() {
        // Both conditions are needed; a connected device that is not yet authed still gives
        // DEVICE_NOT_CONNECTED.
        return BLEManager.getInstance(getApplicationContext()).isConnected() && ZoleoDetails.isDeviceAuthed()
                ? TabMode.DEVICE_CONNECTED_AND_AUTHED : TabMode.DEVICE_NOT_CONNECTED;
    }

    @Override
    protected void onStop() {
        L.v(TAG, "onStop");
        // Events posted while stopped are not received; onStart catches up the tab mode, but not
        // the other events.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    public void addBackPressedListener(BackPressedListener listener) {
        // A listener added twice is kept once, so it is asked only once per Back press.
        if (!backPressedListeners.contains(listener)) {
            backPressedListeners.add(listener);
        }
    }

    public void removeBackPressedListener(BackPressedListener listener) {
        backPressedListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        // The container of the shown tab steps back inside itself first.
        for (BackPressedListener listener : new ArrayList<>(backPressedListeners)) {
            if (listener.onBackPressed()) {
                return;
            }
        }
        // The default Back runs only when no listener returns true, for example when the shown tab
        // is at its root.
        super.onBackPressed();
    }

    private void handleNotificationIntent(Intent intent) {
        // An intent without this extra falls to the default case and nothing happens.
        switch (intent.getIntExtra(NotificationHandler.NOTIFICATION_ACTION, NotificationAction.NO_ACTION)) {
            case NotificationAction.OPEN_CONVERSATION:
                L.i(TAG, "Opening the conversation of a message notification");
                // The chats page is selected before the event is posted, so the conversation opens
                // on the visible tab.
                viewPager.setCurrentItem(MainTab.CHATS_TAB);
                // Sticky, as the chats container may not be started yet.
                EventBus.getDefault().postSticky(new ChatsTransactionEvent(ChatsContainerFragment.CONVERSATION_TAG,
                        new ContactInfo(intent.getStringExtra(NotificationHandler.NOTIFICATION_ACTION_DISPLAYNAME),
                                intent.getStringExtra(NotificationHandler.NOTIFICATION_ACTION_DETAIL),
                                intent.getStringExtra(NotificationHandler.NOTIFICATION_ACTION_URI),
                                intent.getIntExtra(NotificationHandler.NOTIFICATION_ACTION_MESSAGETYPE, 0))));
                break;
            case NotificationAction.CLEAR_NOTIFICATION:
                // The DETAIL extra is read as an int notification id here, but as a string in the
                // conversation case; with no extra, id 0 is cancelled.
                NotificationHandler.getInstance(getApplicationContext()).cancelById(
                        intent.getIntExtra(NotificationHandler.NOTIFICATION_ACTION_DETAIL, 0));
                break;
            default:
                break;
        }
    }

    private void setTabMode(int tabMode) {
        // The adapter is refreshed only on a real change. currentTab is read again afterwards,
        // because the refresh can move the current page.
        if (tabMode != MainTab.tabMode) {
            L.i(TAG, "Tab mode: " + MainTab.getTabModeDescription(tabMode));
            MainTab.tabMode = tabMode;
            mainViewPagerAdapter.notifyDataSetChanged();
            MainTab.currentTab = viewPager.getCurrentItem();
        }
        // This runs even when the mode is unchanged, because onStart relies on it to refresh the
        // tabs.
        updateTabs();
        // The value posted is View.VISIBLE or View.GONE, so it always comes after updateTabs sets
        // the visibility.
        EventBus.getDefault().post(new StatusBarVisibilityChangedEvent(llStatusBar.getVisibility()));
    }

    /**
     * The tab strip is rebuilt from the adapter on each change, so its titles and badge are set
     * again here.
     */
    private void updateTabs() {
        String[] titles = getResources().getStringArray(MainTab.tabMode == TabMode.DEVICE_CONNECTED_AND_AUTHED
                ? R.array.main_tabs_connected : R.array.main_tabs_not_connected);
        // The loop stops at the shorter of the two counts. For example, with 3 tabs and 2 titles
        // only the first two tabs are renamed, and nothing goes out of range.
        for (int i = 0; i < tabLayout.getTabCount() && i < titles.length; i++) {
            tabLayout.getTabAt(i).setText(titles[i]);
        }
        updateBadge();

        // The status bar is shown only in the connected and authed mode, the same condition
        // currentTabMode checks.
        llStatusBar.setVisibility(MainTab.tabMode == TabMode.DEVICE_CONNECTED_AND_AUTHED ? View.VISIBLE : View.GONE);
        updateStatusBar();
    }

    private void updateBadge() {
        // getOrCreateBadge adds the badge on first use. A count of 0 hides it instead of showing a
        // zero.
        BadgeDrawable badge = tabLayout.getTabAt(MainTab.CHATS_TAB).getOrCreateBadge();
        badge.setNumber(unreadCount);
        badge.setVisible(unreadCount > 0);
    }

    private void updateStatusBar() {
        // The status bar icons turn white in SOS, on the SOS colour as the toolbars are.
        llStatusBar.setBackgroundColor(ContextCompat.getColor(this,
                ZoleoDetails.getSosState() == SOSState.ACTIVE ? R.color.colorSOSBackground : R.color.white));
        zoleoStatusBar.updateStatusBarUI();
    }

    /**
     * With no threadMode set, EventBus calls handlers on the posting thread, so every handler here
     * moves view work onto the UI thread.
     */
    @Subscribe
    public void onToggleTabModeEvent(ToggleTabModeEvent event) {
        L.i(TAG, "received ToggleTabModeEvent: " + event.tabMode);
        runOnUiThread(() -> setTabMode(event.tabMode));
    }

    @Subscribe
    public void onTabNavigationEvent(TabNavigationEvent event) {
        L.i(TAG, "received TabNavigationEvent: " + event.tab);
        runOnUiThread(() -> viewPager.setCurrentItem(event.tab));
    }

    @Subscribe
    public void onUpdateTabMessageBadge(UpdateTabMessageBadge event) {
        L.i(TAG, "received UpdateTabMessageBadge: " + event.count);
        // The count is stored before the UI update, so a later updateTabs shows the latest value
        // too.
        unreadCount = event.count;
        runOnUiThread(this::updateBadge);
    }

    @Subscribe
    public void onUpdateStatusBarUIEvent(UpdateStatusBarUIEvent event) {
        runOnUiThread(this::updateStatusBar);
    }

    /**
     * RA power mode, RA cycle, SOS and the generic event all lead to the same status bar refresh.
     */
    @Subscribe
    public void onRAPowerModeChangedEvent(RAPowerModeChangedEvent event) {
        runOnUiThread(this::updateStatusBar);
    }

    @Subscribe
    public void onNextRACycleChangedEvent(NextRACycleChangedEvent event) {
        runOnUiThread(this::updateStatusBar);
    }

    @Subscribe
    public void onSOSUpdatedEvent(SOSUpdatedEvent event) {
        L.i(TAG, "received SOSUpdatedEvent");
        runOnUiThread(this::updateStatusBar);
    }

    @Subscribe
    public void onReadDeviceFWVersionEvent(ReadDeviceFWVersionEvent event) {
        L.i(TAG, "received ReadDeviceFWVersionEvent: " + SettingsPrefs.zoleoFWVersion);
        // BLEService keeps such a device from linking; the upgrade is the only way on.
        if (FWUpgradeUtils.compareVersions(new Version(SettingsPrefs.zoleoFWVersion), new Version(FWUpgradeUtils.FW_MINIMUM_SUPPORTED_VERSION)) < 0) {
            runOnUiThread(() -> {
                BLEManager.getInstance(getApplicationContext()).setFWUpdateState(0);
                Intent i = new Intent(getApplicationContext(), FWUpgradeActivity.class);
                // This flag marks the upgrade as forced for FWUpgradeActivity.
                i.putExtra(FWUpgradeActivity.EXTRA_KEY_ISFORCEDFWUPGRADE, true);
                startActivity(i);
            });
        }
    }

    @Subscribe
    public void onLoggedOutEvent(LoggedOutEvent event) {
        L.i(TAG, "received LoggedOutEvent");
        runOnUiThread(() -> {
            Intent i = new Intent(getApplicationContext(), RegistrationActivity.class);
            // CLEAR_TASK with NEW_TASK clears the task's back stack, so Back from registration
            // cannot return to the tabs.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        });
    }
}
