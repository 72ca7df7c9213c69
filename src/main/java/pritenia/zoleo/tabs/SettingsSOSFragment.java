/*
 * Shows the stored SOS contacts and when they were last updated, and lets the user request a
 * refresh, limited by a one-minute cooldown. A refresh asks the REST client for device info when a
 * network is available, and otherwise sends a BLE MO message through a connected device. In both
 * cases the refresh icon is swapped for a progress bar and SettingsPrefs.sosContactsLastUpdate is
 * stamped. The icon comes back on DeviceInfoCompletedEvent, which also redraws the contacts, or on
 * SBDActionProgressTerminatedEvent, an available-network event, or the next onStart. The fragment
 * listens on the default EventBus only between onStart and onStop.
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
import pritenia.rest.service.client.Api210RestClient;
import pritenia.zoleo.EscalationContactTypes;
import pritenia.zoleo.EscalationContactUtils;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSUtils;
import pritenia.zoleo.events.DeviceInfoCompletedEvent;
import pritenia.zoleo.events.SBDActionProgressTerminatedEvent;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.SettingsTransactionEvent;
import pritenia.zoleo.events.StatusBarVisibilityChangedEvent;
import pritenia.zoleo.utils.AlertUtils;

public class SettingsSOSFragment extends Fragment {

    private static final String TAG = SettingsSOSFragment.class.getSimpleName();

    private TextView tvSOSContacts;
    private TextView tvSOSLastUpdated;
    private Toolbar toolbar;
    private ImageView ivBack;
    private ImageView ivRefreshSOSContacts;
    private ProgressBar sosContactsRefreshProgressBar;
    /**
     * 1 × 60 × 1000 = 60,000 ms, measured from the shared static
     * SettingsPrefs.sosContactsLastUpdate and not from a per-fragment value.
     */
    private static final long SOS_CONTACT_REPEAT_TIMEOUT = 1 * 60 * 1000; // wait 1 minute between repeat requests
    private SimpleDateFormat sdf;
    /**
     * Stays null if there was no context in onCreateView; it is used only to get the next BLE
     * message id.
     */
    private Prefs prefs;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_settings_sos, container, false);

        Context context = getContext();

        if (context != null) {
            prefs = new Prefs(context);
        }

        toolbar = rootView.findViewById(R.id.notificationsToolbar);

        // Asks DateTimeUtils for the locale's best pattern for the "d/MM h:mma" form; updateUI
        // depends on sdf being set here.
        sdf = new SimpleDateFormat(DateTimeUtils.getBestDatePattern(Locale.getDefault(), "d/MM h:mma"), Locale.getDefault());

        ivBack = rootView.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(clickedView ->
                EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.SETTINGS_BACK_TAG, false)));

        tvSOSContacts = rootView.findViewById(R.id.tvSOSContacts);
        tvSOSLastUpdated = rootView.findViewById(R.id.tvSOSLastUpdated);
        ivRefreshSOSContacts = rootView.findViewById(R.id.ivRefreshSOSContacts);
        sosContactsRefreshProgressBar = rootView.findViewById(R.id.sosContactsRefreshProgressBar);
        ivRefreshSOSContacts.setOnClickListener(clickedView -> {
            // Example: with a last update at 10:00:00.000, refresh is allowed from 10:01:00.000,
            // and a tap at 10:00:30 shows the not-enough-time dialog. A stored value of 0 always
            // passes.
            if (System.currentTimeMillis() >= (SettingsPrefs.sosContactsLastUpdate + SOS_CONTACT_REPEAT_TIMEOUT)) {
                if (NetworkUtils.isNetworkAvailable(getContext()) || BLEManager.getInstance(getContext()).isConnected()) {
                    // When both a network and a device are available, only the REST call is made.
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        // we have a network/wifi connection so make rest api call
                        Api210RestClient.getInstance(getContext()).getDeviceInfo(SettingsPrefs.messagingAccountDeviceId, EscalationContactTypes.SOS);
                        ivRefreshSOSContacts.setVisibility(View.INVISIBLE);
                        sosContactsRefreshProgressBar.setVisibility(View.VISIBLE);
                        // Stamped when the request is sent, not when a reply arrives, so the
                        // cooldown and the "last updated" label both start from the send time.
                        SettingsPrefs.sosContactsLastUpdate = System.currentTimeMillis();
                    } else if (BLEManager.getInstance(getContext()).isConnected()) {
                        // we have a zoleo connection so send BLE MO message
                        ivRefreshSOSContacts.setVisibility(View.INVISIBLE);
                        sosContactsRefreshProgressBar.setVisibility(View.VISIBLE);
                        // The BLE message id comes from BLEManager using the stored prefs.
                        BLEApi.sendSOSContactMOMessage(getContext(), BLEManager.getInstance(getContext()).getNextBLEMessageId(prefs));
                        SettingsPrefs.sosContactsLastUpdate = System.currentTimeMillis();
                    }
                } else {
                    // With neither a network nor a device, the timestamp is left unchanged, so the
                    // user can try again at once.
                    AlertUtils.showOKDialog(getContext(), getString(R.string.title_text_error), getString(R.string.general_text_noInternetTryZOLEO));
                }
            } else {
                L.e(TAG, "SOS cool down still active, ignoring refresh request");
                AlertUtils.showOKDialog(getContext(), getString(R.string.title_text_error), getString(R.string.sos_text_notEnoughTimeElapsed));
            }
        });

        return rootView;
    }

    private void updateUI() {
        // getString requires the fragment to be attached, so nothing is drawn while it is
        // detached.
        if (isAdded()) {
            if (tvSOSLastUpdated != null) {
                // add date at bottom of list of contacts ...
                tvSOSLastUpdated.setText(String.format(getString(R.string.sos_text_contactsLastUpdated), sdf.format(new Date(SettingsPrefs.sosContactsLastUpdate == 0 ? System.currentTimeMillis() : SettingsPrefs.sosContactsLastUpdate))));

                // The formatted contacts are rendered as HTML below; an empty result is replaced
                // by the no-contacts text.
                String contactString = EscalationContactUtils.getContactsFormatted(getContext(), SettingsPrefs.sosContacts);

                if (contactString.equals("")) {
                    contactString = getString(R.string.sos_text_noSOSContacts);
                }
                tvSOSContacts.setText(Html.fromHtml(contactString));

                tvSOSLastUpdated.setText(String.format(getString(R.string.sos_text_contactsLastUpdated), sdf.format(new Date(SettingsPrefs.sosContactsLastUpdate == 0 ? System.currentTimeMillis() : SettingsPrefs.sosContactsLastUpdate))));
            }
        } else {
            L.e(TAG, "Fragment not added, skipping updateUI");
        }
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

        // Passes the back and refresh icons along with the toolbar so SOSUtils can restyle them
        // for SOS mode.
        SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[]{ivBack, ivRefreshSOSContacts});

        updateUI();

        // Events that arrive while the fragment is stopped are missed, so a spinner left visible
        // from an earlier request is cleared on start.
        if (sosContactsRefreshProgressBar != null) {
            if (sosContactsRefreshProgressBar.getVisibility() == View.VISIBLE) {
                sosContactsRefreshProgressBar.setVisibility(View.GONE);
                ivRefreshSOSContacts.setVisibility(View.VISIBLE);
            }
        } else {
            L.e(TAG, "view is null, skipping refresh progress toggle");
        }

    }

    @Override
    public void onStop() {
        L.i(TAG, "onStop");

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

    @Subscribe
    public void onStatusBarVisibilityChangedEvent(StatusBarVisibilityChangedEvent event) {
        L.i(TAG, "received onStatusBarVisibilityChangedEvent: visibility: " + event.visibility);
        Activity activity = getActivity();
        if (activity != null) {
            activity.isFinishing();
        }
    }

    @Subscribe
    public void onSOSUpdatedEvent(SOSUpdatedEvent event) {
        L.i(TAG, "received SOSUpdatedEvent");
        Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {
            // Only the toolbar and its icons are restyled; the contact list is left as it is.
            activity.runOnUiThread(() -> SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[]{ivBack, ivRefreshSOSContacts}));
        }
    }

    @Subscribe
    public void onDeviceInfoCompletedEvent(DeviceInfoCompletedEvent event) {
        L.i(TAG, "received DeviceInfoCompletedEvent");

        Activity activity = getActivity();

        // The progress bar is null before onCreateView, and only this event also redraws the
        // contact list with the new data.
        if (activity != null && !activity.isFinishing() && sosContactsRefreshProgressBar != null) {
            activity.runOnUiThread(() -> {
                sosContactsRefreshProgressBar.setVisibility(View.GONE);
                ivRefreshSOSContacts.setVisibility(View.VISIBLE);
                updateUI();
            });
        }
    }

    @Subscribe
    public void onSBDActionProgressTerminatedEvent(SBDActionProgressTerminatedEvent event) {
        L.i(TAG, "received SBDActionProgressTerminatedEvent");

        Activity activity = getActivity();

        if (activity != null && !activity.isFinishing() && sosContactsRefreshProgressBar != null) {
            activity.runOnUiThread(() -> {
                sosContactsRefreshProgressBar.setVisibility(View.GONE);
                ivRefreshSOSContacts.setVisibility(View.VISIBLE);
            });
        }
    }

    @Subscribe
    public void onNetworkAvailabilityEvent(NetworkAvailabilityEvent event) {
        L.i(TAG, "received NetworkAvailabilityEvent: " + event.available);

        Activity activity = getActivity();

        // Only an available network resets the spinner; a lost network is logged and otherwise
        // ignored.
        if (activity != null && !activity.isFinishing() && event.available) {
            if (sosContactsRefreshProgressBar != null) {
                activity.runOnUiThread(() -> {
                    sosContactsRefreshProgressBar.setVisibility(View.GONE);
                    ivRefreshSOSContacts.setVisibility(View.VISIBLE);
                });
            }
        }
    }

}
