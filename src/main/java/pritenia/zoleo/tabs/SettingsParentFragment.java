/*
 * Builds the top-level settings menu. Tapping a menu row posts a SettingsTransactionEvent on the
 * default EventBus carrying one of the SettingsContainerFragment tags, so this fragment never
 * switches screens itself. The device rows, their dividers and the device heading are shown or
 * hidden by updateUI, which works from SettingsPrefs.isLinked() and BLEManager.isConnected().
 * updateUI runs in onStart and onResume, and again whenever a link, BLE or status-bar event
 * arrives while the fragment is registered on the bus between onStart and onStop. Bottom padding
 * of the root layout makes room for a status bar while the device is both connected and authed.
 */
package pritenia.zoleo.tabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.ble.BLEManager;
import pritenia.ble.events.BLEConnectedEvent;
import pritenia.ble.events.BLEDisconnectedByRequestEvent;
import pritenia.ble.events.BLEDisconnectedExceptionEvent;
import pritenia.core.Events.LinkedStateChangedEvent;
import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.core.ViewUtils;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSUtils;
import pritenia.zoleo.ZoleoDetails;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.SettingsTransactionEvent;
import pritenia.zoleo.events.StatusBarVisibilityChangedEvent;
import pritenia.zoleo.utils.AlertUtils;
import pritenia.zoleo.utils.ZoleoUtils;

public class SettingsParentFragment extends Fragment {

    private static final String TAG = SettingsParentFragment.class.getSimpleName();

    /**
     * These view references are null until onCreateView runs, and updateUI uses
     * tvMyConnectedZoleoDevice being non-null as its sign that all of them are bound.
     */
    private TextView tvDeviceHeading, tvFollowMeMessaging, tvMyConnectedZoleoDevice, tvDisconnect;
    private View vFollowMeMessaging, vMyConnectedZoleoDevice, vCheckInAndSOSSettings, vDisconnect;
    private Toolbar toolbar;
    private TextView tvCheckInAndSOSSettings;
    private LinearLayout llSettingsParent;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_settings_parent, container, false);

        // The lambda below captures this instance and reads the account name when the row is
        // tapped, not when the view is created.
        Prefs prefs = new Prefs(getContext());

        toolbar = rootView.findViewById(R.id.settingsToolbar);

        llSettingsParent = rootView.findViewById(R.id.llSettingsParent);

        // Each menu row only posts the target tag with false, and whichever subscriber handles
        // SettingsTransactionEvent performs the change of screen.
        rootView.findViewById(R.id.tvMyAccount).setOnClickListener(view ->
                EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.MYACCOUNT_SETTINGS_TAG, false)));

        rootView.findViewById(R.id.tvNotifications).setOnClickListener(view ->
                EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.NOTIFICATION_SETTINGS_TAG, false)));

        rootView.findViewById(R.id.tvAbout).setOnClickListener(view ->
                EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.ABOUT_TAG, false)));

        tvDeviceHeading = rootView.findViewById(R.id.tvDeviceHeading);

        tvFollowMeMessaging = rootView.findViewById(R.id.tvFollowMeMessaging);
        vFollowMeMessaging = rootView.findViewById(R.id.vFollowMeMessaging);
        tvFollowMeMessaging.setOnClickListener(view ->
                EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.FOLLOWMEMESSAGING_SETTINGS_TAG, false)));

        tvMyConnectedZoleoDevice = rootView.findViewById(R.id.tvMyConnectedZoleoDevice);
        vMyConnectedZoleoDevice = rootView.findViewById(R.id.vMyConnectedZoleoDevice);
        tvMyConnectedZoleoDevice.setOnClickListener(view ->
                EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.MYCONNECTEDZOLEODEVICE_SETTINGS_TAG, false)));

        tvCheckInAndSOSSettings = rootView.findViewById(R.id.tvCheckInAndSOSSettings);
        vCheckInAndSOSSettings = rootView.findViewById(R.id.vCheckInAndSOSSettings);
        tvCheckInAndSOSSettings.setOnClickListener(view -> EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.CHECKINANDSOS_SETTINGS_TAG, false)));

        // Sends plain text through the system chooser; if "myAccountName" was never stored, the
        // body is formatted with an empty name.
        rootView.findViewById(R.id.tvTellAFriend).setOnClickListener( view -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tellAFriend_text_subject));
            intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.tellAFriend_text_body), prefs.getString("myAccountName", "")));
            startActivity(Intent.createChooser(intent, getString(R.string.tellAFriend_text_shareUsing)));
        });

        rootView.findViewById(R.id.tvHelp).setOnClickListener(view ->
                EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.HELP_SETTINGS_TAG, false)));

        tvDisconnect = rootView.findViewById(R.id.tvDisconnect);
        vDisconnect = rootView.findViewById(R.id.vDisconnect);
        tvDisconnect.setOnClickListener( view -> {
            // Connection is checked at tap time, so a tap while disconnected does nothing and
            // shows no dialog.
            if(BLEManager.getInstance(getContext()).isConnected()) {
                AlertUtils.showOKCancelDialogWithAction(getContext(), getString(R.string.myZoleoDeviceSettings_text_disconnectFromDevice),
                        getString(R.string.myZoleoDeviceSettings_text_areYouSureDisconnect),
                        getString(R.string.general_text_yes),
                        getString(R.string.general_text_no),
                        () -> {
                            // The confirm callback can run after the fragment has been detached,
                            // so the broadcast is sent only while an activity is still attached.
                            if(getActivity() != null) {
                                L.d(TAG, "Sending stop bt connection broadcast");
                                getActivity().sendBroadcast(new Intent("stop_bt_host"));
                            }
                            // Posted whether or not the broadcast was sent, so the menu is still
                            // asked to return to the settings parent screen.
                            EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.SETTINGS_PARENT_TAG, false));
                        }, null);
            }
        });

        return rootView;
    }

    /**
     * onStart also refreshes; this second call covers a resume after a pause with no stop, when
     * onStart is not called.
     */
    @Override
    public void onResume() {
        super.onResume();
        L.i(TAG, "onResume");

        updateUI();
    }

    @Override
    public void onStart() {
        super.onStart();
        L.i(TAG, "onStart");

        // EventBus throws if the same subscriber registers twice, so registration is guarded.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        updateUI();

        SOSUtils.updateSOSModeToolbar(getContext(), toolbar, null);
    }

    /**
     * Example traces: linked and not connected shows the follow-me and check-in rows and the
     * heading, and hides disconnect and the connected-device row. Neither linked nor connected
     * hides all of them, including the heading.
     */
    private void updateUI() {
        // Before onCreateView, only the padding step below runs.
        if(tvMyConnectedZoleoDevice != null) {
            if (SettingsPrefs.isLinked()) {
                L.d(TAG, "Linked, showing my zoleo device settings on settings parent");
                tvFollowMeMessaging.setVisibility(View.VISIBLE);
                vFollowMeMessaging.setVisibility(View.VISIBLE);
                tvCheckInAndSOSSettings.setVisibility(View.VISIBLE);
                vCheckInAndSOSSettings.setVisibility(View.VISIBLE);
            } else {
                L.d(TAG, "Not linked, showing my zoleo device settings on settings parent");
                tvFollowMeMessaging.setVisibility(View.GONE);
                vFollowMeMessaging.setVisibility(View.GONE);
                tvCheckInAndSOSSettings.setVisibility(View.GONE);
                vCheckInAndSOSSettings.setVisibility(View.GONE);
            }

            if(BLEManager.getInstance(getContext()).isConnected()) {
                L.d(TAG, "Connected, showing disconnect on settings parent");
                tvDisconnect.setVisibility(View.VISIBLE);
                vDisconnect.setVisibility(View.VISIBLE);
                tvMyConnectedZoleoDevice.setVisibility(View.VISIBLE);
                vMyConnectedZoleoDevice.setVisibility(View.VISIBLE);
            } else {
                L.d(TAG, "Not connected, hiding disconnect on settings parent");
                tvDisconnect.setVisibility(View.GONE);
                vDisconnect.setVisibility(View.GONE);
                tvMyConnectedZoleoDevice.setVisibility(View.GONE);
                vMyConnectedZoleoDevice.setVisibility(View.GONE);
            }

            // The heading stays visible if either device section has at least one visible row.
            if(!SettingsPrefs.isLinked() && !BLEManager.getInstance(getContext()).isConnected()) {
                tvDeviceHeading.setVisibility(View.GONE);
            } else {
                tvDeviceHeading.setVisibility(View.VISIBLE);
            }
        }

        // Padding follows connection plus authentication, a stricter test than the one used for
        // row visibility, and it is computed even when the views are not bound.
        boolean bDeviceConnectedAndAuthed = BLEManager.getInstance(getContext()).isConnected() && ZoleoDetails.isDeviceAuthed();

        updateMarginsForStatusBar(bDeviceConnectedAndAuthed);
    }

    @Override
    public void onPause() {
        L.i(TAG, "onPause");

        super.onPause();
    }

    @Override
    public void onStop() {
        L.i(TAG, "onStop");

        // Unregistering here matches the registration in onStart, so no events reach this fragment
        // while it is stopped.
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
     * Sets bottom padding to ZoleoUtils.STATUSBAR_MARGIN_DP when show is true, otherwise to 0. It
     * is skipped if the layout is unbound or the activity is gone or finishing.
     */
    private void updateMarginsForStatusBar(boolean show){
        Activity activity = getActivity();
        if (llSettingsParent != null) {
            if (activity != null && !activity.isFinishing()) {
                ViewUtils.setViewBottomPadding(activity.getApplicationContext(), (show ? ZoleoUtils.STATUSBAR_MARGIN_DP : 0), llSettingsParent);
            }
        }
    }

    @Subscribe
    public void onStatusBarVisibilityChangedEvent(StatusBarVisibilityChangedEvent event) {
        // event.visibility is only logged; updateUI recomputes everything from the current link
        // and BLE state.
        L.i(TAG, "received onStatusBarVisibilityChangedEvent: visibility: " + event.visibility);
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing()) {
            // @Subscribe uses EventBus's default POSTING mode, so the handler runs on the poster's
            // thread and view work has to be moved to the UI thread.
            activity.runOnUiThread(this::updateUI);
        }
    }

    @Subscribe
    public void onLinkedStateChangedEvent(LinkedStateChangedEvent event) {
        L.i(TAG, "received LinkedStateChangedEvent: linked: " + event.linked);
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(this::updateUI);
        }
    }

    @Subscribe
    public void onSOSUpdatedEvent(SOSUpdatedEvent event){
        L.i(TAG, "received SOSUpdatedEvent");
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> SOSUtils.updateSOSModeToolbar(getContext(), toolbar, null));
        }
    }

    @Subscribe
    public void onBLEDisconnectedExceptionEvent(BLEDisconnectedExceptionEvent event){
        L.i(TAG, "received BLEDisconnectedExceptionEvent");
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(this::updateUI);
        }
    }

    @Subscribe
    public void onBLEDisconnectedByRequestEvent(BLEDisconnectedByRequestEvent event){
        L.i(TAG, "received BLEDisconnectedByRequestEvent");
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(this::updateUI);
        }
    }

    @Subscribe
    public void onBLEConnectedEvent(BLEConnectedEvent event){
        L.i(TAG, "received BLEConnectedEvent");
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(this::updateUI);
        }
    }

}
