/*
 * Provides the check-in and SOS settings hub, which routes to the sub-screens and holds one device
 * setting. The SOS and check-in rows post SettingsTransactionEvent with their tags, and the
 * container that receives the event swaps the screen. Manage contacts opens an external link built
 * from the stored prefix and API choice. The include-location switch is read from ZoleoDetails
 * when the view is created, and every toggle is sent to the device through BLEApi. EventBus
 * registration lasts from onStart to onStop so that SOS updates can restyle the toolbar.
 */
package pritenia.zoleo.tabs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.ble.api.BLEApi;
import pritenia.core.L;
import pritenia.core.SettingsPrefs;
import pritenia.core.SystemUtils;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSUtils;
import pritenia.zoleo.ZoleoDetails;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.SettingsTransactionEvent;
import pritenia.zoleo.events.StatusBarVisibilityChangedEvent;
import pritenia.zoleo.utils.PrefixUtils;

public class SettingsCheckInAndSOSFragment extends Fragment {

    private static final String TAG = "SettingsCheckInAndSOSFragment";

    private Toolbar toolbar;
    private ImageView ivBack;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.fragment_settings_checkinandsos, container, false);

        toolbar = v.findViewById(R.id.notificationsToolbar);
        ivBack = v.findViewById(R.id.ivBack);
        // Back posts the settings back tag instead of popping a back stack here, so navigation
        // stays with the event's handler.
        ivBack.setOnClickListener(view -> EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.SETTINGS_BACK_TAG, false)));

        // The link depends on SettingsPrefs.useProdRESTAPI and the registered prefix, and both are
        // read when the row is tapped rather than when the view is created.
        v.findViewById(R.id.tvManageContacts).setOnClickListener(view ->
                SystemUtils.openLink(
                        PrefixUtils.getManageContactsURLForRegisteredPrefix(getContext(),
                                SettingsPrefs.useProdRESTAPI, SettingsPrefs.registeredPrefix), getContext()));

        // These rows only post an event with their tag: SOS_SETTINGS_TAG here and
        // CHECKIN_SETTINGS_TAG below.
        v.findViewById(R.id.tvSOSContacts).setOnClickListener(view ->
                EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.SOS_SETTINGS_TAG, false)));

        v.findViewById(R.id.tvCheckInContacts).setOnClickListener(view ->
                EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.CHECKIN_SETTINGS_TAG, false)));

        SwitchMaterial swIncludeLocation = v.findViewById(R.id.swIncludeLocation);
        // The switch is checked before the listener is attached, so the initial state does not
        // send a command to the device.
        swIncludeLocation.setChecked(ZoleoDetails.getEmbedLocationWithCheckin());
        // Each change is sent right away with no confirmation or rollback, and the switch is not
        // re-read in onStart, only when the view is created.
        swIncludeLocation.setOnCheckedChangeListener((buttonView, isChecked) ->
                BLEApi.setCheckInEmbedLocation(getContext(), isChecked));
        return v;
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

        // EventBus throws on a second registration of the same subscriber, hence the isRegistered
        // check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The toolbar and back icon follow the current SOS mode every time the screen becomes
        // visible.
        SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[]{ivBack});
    }

    @Override
    public void onStop() {
        L.i(TAG, "onStop");

        // Unregistering before super.onStop() means SOS events are not handled while the fragment
        // is stopped.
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
        // Events can arrive off the main thread, so the toolbar change is posted with
        // runOnUiThread and skipped once the activity is finishing.
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> SOSUtils.updateSOSModeToolbar(
                    getContext(),
                    toolbar,
                    new ImageView[]{ivBack}));
        }
    }
}
