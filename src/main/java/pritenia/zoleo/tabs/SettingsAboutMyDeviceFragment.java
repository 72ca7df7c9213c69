/*
 * Shows details about the connected device and offers a firmware update from the same screen. Each
 * onStart re-reads the device name from BLEManager and the firmware version, email and SMS values
 * from SettingsPrefs into the text views, so changes made elsewhere appear on return. The fragment
 * is registered with EventBus only between onStart and onStop, and while registered an
 * SOSUpdatedEvent restyles the toolbar. The software-update row either reports that the firmware
 * is current or offers the first firmware image bundled in the app's assets and, once confirmed,
 * opens FWUpgradeActivity.
 */
package pritenia.zoleo.tabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.ble.BLEManager;
import pritenia.ble.FWUpgradeUtils;
import pritenia.core.L;
import pritenia.core.SettingsPrefs;
import pritenia.zoleo.FWUpgradeActivity;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSUtils;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.SettingsTransactionEvent;
import pritenia.zoleo.events.StatusBarVisibilityChangedEvent;
import pritenia.zoleo.utils.AlertUtils;

public class SettingsAboutMyDeviceFragment extends Fragment {

    private static final String TAG = "SettingsAboutMyDeviceFragment";

    /**
     * These views are set in onCreateView and read in updateUI; the null checks there skip any
     * view that has not been set.
     */
    private TextView mtvBLEDeviceIMEIValue, mtvFWVersionValue, mtvDeviceEmailValue, mtvDeviceSMSValue;
    private Toolbar toolbar;
    private ImageView ivBack;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.fragment_settings_aboutmydevice, container, false);

        toolbar = v.findViewById(R.id.notificationsToolbar);
        ivBack = v.findViewById(R.id.ivBack);
        // Back navigation is not done here: the event is posted and whatever handles
        // SettingsTransactionEvent acts on the back tag.
        ivBack.setOnClickListener(view -> EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.SETTINGS_BACK_TAG, false)));

        mtvBLEDeviceIMEIValue = v.findViewById(R.id.tvBLEDeviceIMEIValue);
        mtvFWVersionValue = v.findViewById(R.id.tvFWVersionValue);
        mtvDeviceEmailValue = v.findViewById(R.id.tvDeviceEmailValue);
        mtvDeviceSMSValue = v.findViewById(R.id.tvDeviceSMSValue);

        v.findViewById(R.id.tvSoftwareUpdate).setOnClickListener(view -> {
            // getActivity() is null once the fragment is detached, and in that case the click does
            // nothing.
            Activity activity = getActivity();
            if (activity != null) {

                // When the firmware is current, only an OK dialog is shown, with the stored
                // version formatted into the message.
                if (FWUpgradeUtils.isZOLEOFWUpToDate(activity.getApplicationContext())) {
                    AlertUtils.showOKDialog(
                            activity,
                            getString(R.string.firmwareUpgrade_title_firmwareUpgrade),
                            String.format(getString(R.string.firmwareUpgrade_text_upToDate), SettingsPrefs.zoleoFWVersion));
                } else {

                    // Starting from an empty array means an IOException leaves the length at 0, so
                    // the check below shows no dialog.
                    String[] imageList = new String[0];
                    try {
                        imageList = activity.getAssets().list(FWUpgradeUtils.FW_IMAGE_ASSET_PATH);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // With no bundled images, the click does nothing visible; otherwise only the
                    // first entry listed is offered.
                    if (imageList != null && imageList.length > 0) {
                        // The offered version is the first file name with ".bin" removed, e.g.
                        // "2.1.0.bin" becomes "2.1.0", and it is shown next to the current version
                        // from SettingsPrefs.
                        AlertUtils.showOKCancelDialogWithAction(
                                activity,
                                getString(R.string.firmwareUpgrade_title_firmwareUpgrade),
                                String.format(
                                        getString(R.string.firmwareUpgrade_text_upgradeAvailableDescription),
                                        imageList[0].replace(".bin", ""),
                                        SettingsPrefs.zoleoFWVersion),
                                getString(R.string.general_text_ok),
                                getString(R.string.general_text_cancel),
                                () -> {
                                    // OK sets the BLE manager's firmware-update state to 0 and
                                    // then starts FWUpgradeActivity; Cancel passes null, so it
                                    // only closes the dialog.
                                    BLEManager.getInstance(getContext()).setFWUpdateState(0);
                                    startActivity(new Intent(getContext(), FWUpgradeActivity.class));
                                },
                                null);
                    }
                }
            }
        });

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

        // EventBus throws if the same subscriber is registered twice, so registration is checked
        // before registering.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The toolbar and back icon are restyled for the current SOS mode each time the screen
        // starts.
        SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[]{ivBack});
        updateUI();
    }

    @Override
    public void onStop() {
        L.i(TAG, "onStop");

        // Unregistering before super.onStop() stops SOS events from reaching a fragment that is no
        // longer visible.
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

    private void updateUI() {
        if (mtvBLEDeviceIMEIValue != null) {
            BLEManager bleManager = BLEManager.getInstance(getContext());
            // The IMEI row shows whatever getConnectingOrConnectedDeviceName() returns for the
            // connecting or connected device.
            mtvBLEDeviceIMEIValue.setText(bleManager.getConnectingOrConnectedDeviceName());
        }

        if (mtvFWVersionValue != null) {
            mtvFWVersionValue.setText(SettingsPrefs.zoleoFWVersion);
        }

        if (mtvDeviceEmailValue != null) {
            mtvDeviceEmailValue.setText(SettingsPrefs.myZoleoEmail);
        }

        if (mtvDeviceSMSValue != null) {
            mtvDeviceSMSValue.setText(SettingsPrefs.myZoleoSMS);
        }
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
        // EventBus calls the handler on the thread that posted the event, so the toolbar update is
        // moved to the UI thread, and it is skipped when the activity is gone or finishing.
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> SOSUtils.updateSOSModeToolbar(
                    getContext(),
                    toolbar,
                    new ImageView[]{ivBack}));
        }
    }
}
