/*
 * Lists the check-in contacts and when they were last updated, with a refresh button that is
 * rate-limited. A refresh asks the REST client for device info when a network is available and
 * otherwise sends a check-in contact message over BLE. Both paths stamp
 * SettingsPrefs.checkinContactsLastUpdate at request time, and that value drives both the
 * one-minute cooldown and the displayed update time. While a request is pending, the refresh icon
 * is hidden and a progress bar is shown. DeviceInfoCompletedEvent restores the button and redraws
 * the list, SBD termination and network-available events only restore the button, and onStart
 * clears any leftover progress. EventBus delivers these events only between onStart and onStop.
 */
package pritenia.zoleo.tabs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.ble.BLEManager;
import pritenia.ble.api.BLEApi;
import pritenia.core.DateTimeUtils;
import pritenia.core.Events.NetworkAvailabilityEvent;
import pritenia.core.L;
import pritenia.core.NetworkUtils;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.core.ViewUtils;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.zoleo.EscalationContactTypes;
import pritenia.zoleo.EscalationContactUtils;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSUtils;
import pritenia.zoleo.ZoleoDetails;
import pritenia.zoleo.events.DeviceInfoCompletedEvent;
import pritenia.zoleo.events.SBDActionProgressTerminatedEvent;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.SettingsTransactionEvent;
import pritenia.zoleo.events.StatusBarVisibilityChangedEvent;
import pritenia.zoleo.utils.AlertUtils;

public class SettingsCheckInFragment extends Fragment {

    private static final String TAG = "SettingsCheckInFragment";
    /**
     * 1000 * 60 = 60,000 ms, the minimum gap between two refresh requests.
     */
    private static final long CHECKIN_CONTACT_REPEAT_TIMEOUT = 1000 * 60;

    private TextView tvCheckInContacts, tvCheckInLastUpdated;
    private ScrollView svCheckInContacts;
    private ImageView ivBack, ivRefreshCheckinContacts;
    private ProgressBar checkinContactRefreshProgress;
    private Toolbar toolbar;
    /**
     * Prefs is created only when a context is available; it supplies the next BLE message id on
     * the BLE refresh path.
     */
    private Prefs prefs;
    private SimpleDateFormat sdf;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.fragment_settings_checkin, container, false);

        toolbar = v.findViewById(R.id.notificationsToolbar);
        Context context = getContext();
        if (context != null) {
            prefs = new Prefs(context);
        }

        // The date pattern is derived once per view from the "d/MM h:mma" skeleton for the default
        // locale, so a locale change applies only after the view is recreated.
        sdf = new SimpleDateFormat(DateTimeUtils.getBestDatePattern(Locale.getDefault(), "d/MM h:mma"), Locale.getDefault());
        ivBack = v.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(view -> EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.SETTINGS_BACK_TAG, false)));

        svCheckInContacts = v.findViewById(R.id.svCheckInContacts);
        // The bottom margin is 50 when the device is both connected and authenticated and 0
        // otherwise, and it is computed only at view creation.
        ViewUtils.setViewBottomMargin(getActivity(), ((BLEManager.getInstance(getContext()).isConnected() && ZoleoDetails.isDeviceAuthed()) ? 50 : 0), svCheckInContacts);

        tvCheckInContacts = v.findViewById(R.id.tvCheckInContacts);
        tvCheckInLastUpdated = v.findViewById(R.id.tvCheckInLastUpdated);

        ivRefreshCheckinContacts = v.findViewById(R.id.ivRefreshCheckinContacts);
        checkinContactRefreshProgress = v.findViewById(R.id.checkinContactRefreshProgress);
        ivRefreshCheckinContacts.setOnClickListener(view -> {
            L.v(TAG, "Checkin contacts refresh clicked");
            // For example, with a last update at 1,000,000 ms, a tap at 1,030,000 shows the
            // cooldown dialog, while a tap at 1,060,000 or later goes ahead.
            if (System.currentTimeMillis() >= SettingsPrefs.checkinContactsLastUpdate + CHECKIN_CONTACT_REPEAT_TIMEOUT) {
                // The network is preferred: BLE is used only when no network is available, and if
                // neither is present an error dialog is shown and the timestamp is left alone.
                if (NetworkUtils.isNetworkAvailable(getContext()) || BLEManager.getInstance(getContext()).isConnected()) {
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        // The request returns asynchronously, and the result is expected as a
                        // DeviceInfoCompletedEvent that restores the button and redraws the list.
                        Api210RestClient.getInstance(getContext()).getDeviceInfo(SettingsPrefs.messagingAccountDeviceId, EscalationContactTypes.CheckIn);
                        ivRefreshCheckinContacts.setVisibility(View.INVISIBLE);
                        checkinContactRefreshProgress.setVisibility(View.VISIBLE);
                        // The timestamp is taken when the request is sent, not when it completes,
                        // so the cooldown counts from the tap.
                        SettingsPrefs.checkinContactsLastUpdate = System.currentTimeMillis();
                    } else if (BLEManager.getInstance(getContext()).isConnected()) {
                        ivRefreshCheckinContacts.setVisibility(View.INVISIBLE);
                        checkinContactRefreshProgress.setVisibility(View.VISIBLE);
                        // On the BLE path, the message id comes from BLEManager using prefs, and
                        // the progress bar stays up until one of the events below hides it.
                        BLEApi.sendCheckinContactMOMessage(getContext(), BLEManager.getInstance(getContext()).getNextBLEMessageId(prefs));
                        SettingsPrefs.checkinContactsLastUpdate = System.currentTimeMillis();
                    }
                } else {
                    AlertUtils.showOKDialog(getContext(), getString(R.string.title_text_error), getString(R.string.general_text_noInternetTryZOLEO));
                }
            } else {
                L.e(TAG, "Checkin cool down still active, ignoring refresh request");
                // During the cooldown, no request is made and the stored timestamp is unchanged.
                AlertUtils.showOKDialog(getContext(),
                        getString(R.string.title_text_error),
                        getString(R.string.checkin_text_notEnoughTimeElapsed));
            }
        });

        return v;
    }

    private void updateUI() {

        // The formatter returns HTML, which is rendered with Html.fromHtml; an empty result is
        // replaced by the no-contacts text.
        String formattedContacts = EscalationContactUtils.getContactsFormatted(getContext(), SettingsPrefs.checkinContacts);
        if (formattedContacts.equals("")) {
            formattedContacts = getString(R.string.checkIn_text_noCheckInContactsFound);
        }
        tvCheckInContacts.setText(Html.fromHtml(formattedContacts));

        // A stored value of 0 means no update has been recorded, and the current time is shown
        // instead of the epoch.
        tvCheckInLastUpdated.setText(String.format(getString(R.string.sos_text_contactsLastUpdated), sdf.format(new Date((SettingsPrefs.checkinContactsLastUpdate == 0) ? System.currentTimeMillis() : SettingsPrefs.checkinContactsLastUpdate))));
    }

    @Override
    public void onResume() {
        super.onResume();

        L.i(TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();

        L.i(TAG, "onStart");

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The refresh icon is passed in with the back icon, so both follow the SOS-mode styling.
        SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[]{ivBack, ivRefreshCheckinContacts});
        // The list and time are redrawn on every start from SettingsPrefs, which picks up results
        // that arrived while the fragment was stopped.
        updateUI();

        // Events are not received while the fragment is stopped, so a progress bar left visible
        // from a request started earlier is cleared here and the button is shown again.
        if (checkinContactRefreshProgress.getVisibility() == View.VISIBLE) {
            checkinContactRefreshProgress.setVisibility(View.GONE);
            ivRefreshCheckinContacts.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        L.i(TAG, "onStop");

        // Unregistering before super.onStop() stops the progress handlers below from touching
        // views while the screen is not visible.
        if (EventBus.getDefault().isRegistered(this)) {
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
     * Handle the received status bar visibility changed event
     *
     * @param event visibility changed event
     */
    @Subscribe
    public void onStatusBarVisibilityChangedEvent(StatusBarVisibilityChangedEvent event) {
        L.i(TAG, "received onStatusBarVisibilityChangedEvent: visibility: " + event.visibility);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
        }
    }

    /**
     * Handle the SOS Updated Event
     *
     * @param event SOSUpdatedEvent
     */
    @Subscribe
    public void onSOSUpdatedEvent(SOSUpdatedEvent event) {
        L.i(TAG, "received SOSUpdatedEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // The refresh icon is restyled along with the back icon, on the UI thread because the
            // event may be posted from another thread.
            activity.runOnUiThread(() -> SOSUtils.updateSOSModeToolbar(
                    getContext(),
                    toolbar,
                    new ImageView[]{ivBack,
                            ivRefreshCheckinContacts}));
        }
    }

    @Subscribe
    public void onDeviceInfoCompletedEvent(DeviceInfoCompletedEvent event) {
        L.i(TAG, "received DeviceInfoCompletedEvent");
        Activity activity = getActivity();

        // The progress-bar null check skips the update if the view fields were never set.
        if (activity != null && !activity.isFinishing() && checkinContactRefreshProgress != null) {
            activity.runOnUiThread(() -> {
                checkinContactRefreshProgress.setVisibility(View.GONE);
                ivRefreshCheckinContacts.setVisibility(View.VISIBLE);
                // The button is restored before the redraw, which reads the contacts and timestamp
                // now stored in SettingsPrefs.
                updateUI();
            });
        }
    }

    @Subscribe
    public void onSBDActionProgressTerminatedEvent(SBDActionProgressTerminatedEvent event) {
        L.i(TAG, "received SBDActionProgressTerminatedEvent");
        Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {
            // When the satellite action ends, only the button is restored and the contact list is
            // not redrawn.
            activity.runOnUiThread(() -> {
                checkinContactRefreshProgress.setVisibility(View.GONE);
                ivRefreshCheckinContacts.setVisibility(View.VISIBLE);
            });
        }
    }

    @Subscribe
    public void onNetworkAvailabilityEvent(NetworkAvailabilityEvent event) {
        L.i(TAG, "received NetworkAvailabilityEvent: " + event.available);
        Activity activity = getActivity();

        // Only a network becoming available restores the button, and an unavailable event changes
        // nothing; the cooldown still applies to the next tap.
        if (activity != null && !activity.isFinishing() && event.available) {
            activity.runOnUiThread(() -> {
                checkinContactRefreshProgress.setVisibility(View.GONE);
                ivRefreshCheckinContacts.setVisibility(View.VISIBLE);
            });
        }
    }
}
