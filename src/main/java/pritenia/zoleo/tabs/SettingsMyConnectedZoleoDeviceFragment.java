/*
 * Shows and edits the connected device's settings: alert volume, message indicator tone, power
 * mode and LED brightness dropdowns, plus power-off, find-my-device and an about link. Each
 * dropdown is filled from ZoleoDetails; when the user picks a different entry, its index is sent
 * to the device over BLEApi, but only if the phone is linked and the authed IMEI equals the
 * connected IMEI. Otherwise an error dialog reverts the dropdown to the device value. The fragment
 * is registered with EventBus only between onStart and onStop, and every subscriber hops to the UI
 * thread before touching views. Find-my-device progress is timed through the static
 * SettingsPrefs.findMeEndTime, so a recreated fragment can resume the remaining wait.
 */
package pritenia.zoleo.tabs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.ble.BLEManager;
import pritenia.ble.api.BLEApi;
import pritenia.ble.api.BLEApiStatusCode;
import pritenia.core.Events.UserAlertEvent;
import pritenia.core.L;
import pritenia.core.SettingsPrefs;
import pritenia.core.ViewUtils;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSUtils;
import pritenia.zoleo.ZoleoDetails;
import pritenia.zoleo.events.FindMeResponseEvent;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.SettingsTransactionEvent;
import pritenia.zoleo.events.StatusBarVisibilityChangedEvent;
import pritenia.zoleo.events.UpdateStatusBarUIEvent;
import pritenia.zoleo.events.VolumeLevelChangedEvent;
import pritenia.zoleo.utils.AlertUtils;
import pritenia.zoleo.utils.ZoleoUtils;

public class SettingsMyConnectedZoleoDeviceFragment extends Fragment {

    static final String TAG = "SettingsMyConnectedZoleoDeviceFragment";

    /**
     * The array order below is the device encoding: the selected position is the value sent to
     * BLEApi, and the value from ZoleoDetails is used directly as an index into it. Here 0 is dim
     * and 1 is default, so the device value must stay in 0..1.
     */
    AutoCompleteTextView ddLedBrightness;
    ArrayAdapter<String> ledBrightnessConfigAdapter;
    private String[] ledBrightnessConfig;

    /**
     * Five power-mode labels; device values 0..4 map to manual, periodic 12, periodic 24, periodic
     * 60 and always on. Picking the periodic 24 label gives position 2, and setRAPowerConfig is
     * sent 2.
     */
    AutoCompleteTextView ddPowerMode;
    ArrayAdapter<String> powerModeAdapter;
    private String[] powerModeOptions;

    /**
     * Three volume labels for device values 0..2 (off, low, high); any other value from
     * ZoleoDetails makes setAlertVolumeFromDevice throw an ArrayIndexOutOfBoundsException.
     */
    AutoCompleteTextView ddAlertVolumeLevel;
    ArrayAdapter<String> alertVolumeLevelAdapter;
    private String[] alertVolumeLevels;

    /**
     * Three tone labels; the position in this array is the message indicator mode exchanged with
     * the device.
     */
    AutoCompleteTextView ddMessageIndicator;
    ArrayAdapter<String> messageIndicatorAdapter;
    private String[] messageIndicatorOptions;

    private ImageView ivBack;
    private Toolbar toolbar;
    private View vFindMyDevice;
    private TextView tvFindMyDevice;
    private ProgressBar progressBar;
    /**
     * Created in onCreateView on the calling thread's looper, normally the main thread, so the
     * delayed find-me restore runs on the UI thread.
     */
    private Handler mHandler;
    private ConstraintLayout clDeviceSettings;

    /**
     * Time in milliseconds that the find-me button stays hidden after a request: 10000 ms is 10
     * seconds.
     */
    private static final long FIND_ME_DURATION = 10000L;
    /**
     * Stops a second delayed restore from being posted while one is already pending for this
     * fragment instance.
     */
    private boolean mIsFindMeRunning;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        L.i(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_settings_devicesettings, container, false);

        // Must exist before any call to restoreFindMyDeviceOption, which posts to it.
        mHandler = new Handler();

        clDeviceSettings = view.findViewById(R.id.clDeviceSettings);

        ddAlertVolumeLevel = view.findViewById(R.id.ddAlertVolumeLevel);
        toolbar = view.findViewById(R.id.deviceSettingsToolbar);
        progressBar = view.findViewById(R.id.progressBar);

        ivBack = view.findViewById(R.id.ivBack);
        // Navigation is not done here; posting a SettingsTransactionEvent lets the settings
        // container perform the back transition.
        ivBack.setOnClickListener(v -> EventBus.getDefault().post(
                new SettingsTransactionEvent(SettingsContainerFragment.SETTINGS_BACK_TAG, false)));

        TextView tvPowerOff = view.findViewById(R.id.tvPowerOff);
        // The power-off request is sent only from the confirm action of the dialog; choosing no
        // passes a null action and sends nothing.
        tvPowerOff.setOnClickListener(v -> {
            AlertUtils.showOKCancelDialogWithAction(getContext(),
                    getString(R.string.deviceSettings_text_powerOffTitle),
                    getString(R.string.deviceSettings_text_confirmPowerOff),
                    getString(R.string.general_text_yes),
                    getString(R.string.general_text_no),
                    () -> {
                        L.i(TAG, "Turning power off");
                        BLEApi.sendPowerOffRequest(getContext(), false);
                    },
                    null);
        });

        // Labels are built in code so the index order matches the device values described at the
        // field.
        alertVolumeLevels = new String[3];
        alertVolumeLevels[0] = getString(R.string.deviceSettings_alertVolumeOptions_off);
        alertVolumeLevels[1] = getString(R.string.deviceSettings_alertVolumeOptions_low);
        alertVolumeLevels[2] = getString(R.string.deviceSettings_alertVolumeOptions_high);

        // This watcher is added before setDropDownValuesFromDevice runs, so it also fires for that
        // initial setText. It sends nothing then, because the text maps to the same index the
        // device already reports.
        ddAlertVolumeLevel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                L.d(TAG, "Volume level text changed: " + ddAlertVolumeLevel.getText().toString());
                // Comparing the chosen position with the device's current value blocks echoes. A
                // programmatic setText from the device value still triggers onTextChanged, but the
                // two values match, so no BLE command is sent.
                if (ZoleoDetails.getVolumeLevel() != alertVolumeLevelAdapter.getPosition(
                        ddAlertVolumeLevel.getText().toString())) {

                    // Changes are allowed only for a linked phone whose authed IMEI is the same as
                    // the IMEI of the device that is connected now.
                    if (SettingsPrefs.isLinked() &&
                            SettingsPrefs.getMyZoleoAuthedIMEI()
                                    .equals(SettingsPrefs.getMyConnectedZoleoIMEI())) {
                        L.d(TAG, "Volume level is different, sending BLE command");
                        BLEApi.setVolumeLevel(getContext(),
                                alertVolumeLevelAdapter.getPosition(ddAlertVolumeLevel.getText().toString()));
                    } else {
                        L.d(TAG, "Change denied, not authed");
                        // When the user dismisses the dialog, the dropdown is reset to the value
                        // ZoleoDetails holds. That reset fires this watcher again, and the
                        // equality check makes it a no-op.
                        AlertUtils.showOKDialogWithAction(getContext(),
                                getString(R.string.title_text_error),
                                getString(R.string.settings_text_authRequired),
                                getString(R.string.general_text_ok),
                                () -> {
                                    setAlertVolumeFromDevice();
                                });
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Indicator, power and LED views are looked up and given labels before
        // populateSettingLists, which needs both the views and the arrays.
        messageIndicatorOptions = new String[3];
        messageIndicatorOptions[0] = getString(R.string.deviceSettings_messageIndicatorOptions_tone1);
        messageIndicatorOptions[1] = getString(R.string.deviceSettings_messageIndicatorOptions_tone2);
        messageIndicatorOptions[2] = getString(R.string.deviceSettings_messageIndicatorOptions_tone3);

        ddMessageIndicator = view.findViewById(R.id.ddMessageIndicator);

        powerModeOptions = new String[5];
        powerModeOptions[0] = getString(R.string.deviceSettings_powerSavingOptions_manual);
        powerModeOptions[1] = getString(R.string.deviceSettings_powerSavingOptions_periodic12);
        powerModeOptions[2] = getString(R.string.deviceSettings_powerSavingOptions_periodic24);
        powerModeOptions[3] = getString(R.string.deviceSettings_powerSavingOptions_periodic60);
        powerModeOptions[4] = getString(R.string.deviceSettings_powerSavingOptions_alwaysOn);

        ddPowerMode = view.findViewById(R.id.ddPowerMode);

        ledBrightnessConfig = new String[2];
        ledBrightnessConfig[0] = getString(R.string.deviceSettings_ledConfig_dim);
        ledBrightnessConfig[1] = getString(R.string.deviceSettings_ledConfig_default);

        ddLedBrightness = view.findViewById(R.id.ddLedBrightness);

        // Adapters must be set before the dropdowns receive text. The remaining three watchers are
        // attached only afterwards, so the initial device values do not reach their handlers.
        populateSettingLists();
        setDropDownValuesFromDevice();

        // Same flow as the volume watcher: if the selected index differs from the device value and
        // the phone is authed, the index is sent; otherwise the dialog restores the device value.
        ddLedBrightness.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                L.d(TAG, "LED brightness selection changed: " + ddLedBrightness.getText().toString());
                if (ZoleoDetails.getLedBrightnessConfig() != ledBrightnessConfigAdapter.getPosition(
                        ddLedBrightness.getText().toString())) {

                    if (SettingsPrefs.isLinked() &&
                            SettingsPrefs.getMyZoleoAuthedIMEI()
                                    .equals(SettingsPrefs.getMyConnectedZoleoIMEI())) {
                        L.d(TAG, "LED Brightness is different, sending BLE command");
                        BLEApi.setLEDBrightness(getContext(),
                                ledBrightnessConfigAdapter.getPosition(ddLedBrightness.getText().toString()));
                    } else {
                        L.d(TAG, "Change denied, not authed");
                        AlertUtils.showOKDialogWithAction(getContext(),
                                getString(R.string.title_text_error),
                                getString(R.string.settings_text_authRequired),
                                getString(R.string.general_text_ok),
                                () -> {
                                    setLedBrightnessFromDevice();
                                });
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The index of the chosen tone is sent as the message indicator mode; a refused change
        // reverts through setIndicatorFromDevice.
        ddMessageIndicator.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                L.d(TAG, "Message indicator selection changed: " + ddMessageIndicator.getText().toString());
                if (ZoleoDetails.getMessageIndicatorMode() != messageIndicatorAdapter.getPosition(
                        ddMessageIndicator.getText().toString())) {

                    if (SettingsPrefs.isLinked() &&
                            SettingsPrefs.getMyZoleoAuthedIMEI()
                                    .equals(SettingsPrefs.getMyConnectedZoleoIMEI())) {
                        L.d(TAG, "Message indicator is different, sending BLE command");
                        BLEApi.setMessageIndicatorMode(getContext(),
                                messageIndicatorAdapter.getPosition(ddMessageIndicator.getText().toString()));
                    } else {
                        L.d(TAG, "Change denied, not authed");
                        AlertUtils.showOKDialogWithAction(getContext(),
                                getString(R.string.title_text_error),
                                getString(R.string.settings_text_authRequired),
                                getString(R.string.general_text_ok),
                                () -> {
                                    setIndicatorFromDevice();
                                });
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // For power mode the position 0..4 is sent through setRAPowerConfig; a refused change
        // reverts through setPowerModeFromDevice.
        ddPowerMode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                L.d(TAG, "Power mode changed: " + ddPowerMode.getText().toString());
                if (ZoleoDetails.getRaPowerMode() != powerModeAdapter.getPosition(
                        ddPowerMode.getText().toString())) {

                    if (SettingsPrefs.isLinked() &&
                            SettingsPrefs.getMyZoleoAuthedIMEI()
                                    .equals(SettingsPrefs.getMyConnectedZoleoIMEI())) {
                        L.d(TAG, "Power mode is different, sending BLE command");
                        BLEApi.setRAPowerConfig(getContext(),
                                powerModeAdapter.getPosition(ddPowerMode.getText().toString()));
                    } else {
                        L.d(TAG, "Change denied, not authed");
                        AlertUtils.showOKDialogWithAction(getContext(),
                                getString(R.string.title_text_error),
                                getString(R.string.settings_text_authRequired),
                                getString(R.string.general_text_ok),
                                () -> {
                                    setPowerModeFromDevice();
                                });
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        vFindMyDevice = view.findViewById(R.id.vFindMyDevice);
        tvFindMyDevice = view.findViewById(R.id.tvFindMyDevice);
        tvFindMyDevice.setOnClickListener(v -> {
            L.v(TAG, "Requesting find me");
            BLEApi.findMeRequest(getContext());
            // The button is hidden at once for the full duration, without waiting for the device
            // to answer. A rejection from the device is handled in onFindMeResponseEvent.
            restoreFindMyDeviceOption(FIND_ME_DURATION);
        });

        View tvAboutMyDevice = view.findViewById(R.id.tvAboutMyDevice);
        tvAboutMyDevice.setOnClickListener(v -> EventBus.getDefault().post(
                new SettingsTransactionEvent(SettingsContainerFragment.ABOUTMYDEVICE_SETTINGS_TAG, false)));

        return view;
    }

    /**
     * Order does not matter here; each setter writes only its own dropdown from the current
     * ZoleoDetails value.
     */
    private void setDropDownValuesFromDevice() {
        setAlertVolumeFromDevice();
        setIndicatorFromDevice();
        setPowerModeFromDevice();
        setLedBrightnessFromDevice();
    }

    /**
     * The false argument to setText turns off autocomplete filtering, so the popup does not open.
     * Text listeners are still notified, which is why the watchers compare against the device
     * value.
     */
    final void setLedBrightnessFromDevice() {
        ddLedBrightness.setText(ledBrightnessConfig[ZoleoDetails.getLedBrightnessConfig()], false);
    }

    final void setPowerModeFromDevice() {
        ddPowerMode.setText(powerModeOptions[ZoleoDetails.getRaPowerMode()], false);
    }

    final void setIndicatorFromDevice() {
        ddMessageIndicator.setText(messageIndicatorOptions[ZoleoDetails.getMessageIndicatorMode()], false);
    }

    final void setAlertVolumeFromDevice() {
        ddAlertVolumeLevel.setText(alertVolumeLevels[ZoleoDetails.getVolumeLevel()], false);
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
        // The guard avoids double registration when onStart runs again on an instance that is
        // already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Runs after registration so that status changes posted from now on also trigger a
        // refresh, and any unfinished find-me wait is restored.
        updateUI();

        SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[]{ivBack});

        // Adapters are rebuilt on every start. The watchers read the adapter fields when they
        // fire, so they always use the newest adapter.
        populateSettingLists();
    }

    /**
     * Each adapter wraps the same label array, so adapter positions equal the array indices used
     * by the setters and sent to the device.
     */
    private void populateSettingLists() {
        alertVolumeLevelAdapter = new ArrayAdapter<>(getContext(),
                R.layout.dropdown_menu_popup_item, alertVolumeLevels);
        messageIndicatorAdapter = new ArrayAdapter<>(getContext(),
                R.layout.dropdown_menu_popup_item, messageIndicatorOptions);
        powerModeAdapter = new ArrayAdapter<>(getContext(),
                R.layout.dropdown_menu_popup_item, powerModeOptions);
        ledBrightnessConfigAdapter = new ArrayAdapter<>(getContext(),
                R.layout.dropdown_menu_popup_item, ledBrightnessConfig);

        // The view null checks let this run safely before or after the views are looked up; the
        // adapters were just created, so in practice only the view can be null.
        if (ddAlertVolumeLevel != null && alertVolumeLevelAdapter != null) {
            ddAlertVolumeLevel.setAdapter(alertVolumeLevelAdapter);
        }

        if (ddMessageIndicator != null && messageIndicatorAdapter != null) {
            ddMessageIndicator.setAdapter(messageIndicatorAdapter);
        }

        if (ddPowerMode != null && powerModeAdapter != null) {
            ddPowerMode.setAdapter(powerModeAdapter);
        }

        if (ddLedBrightness != null && ledBrightnessConfigAdapter != null) {
            ddLedBrightness.setAdapter(ledBrightnessConfigAdapter);
        }
    }


    @Override
    public void onStop() {
        L.i(TAG, "onStop");
        // Unregistering before super.onStop stops EventBus handlers from running while the
        // fragment is stopped.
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
        Context context = getContext();
        // Event handlers can call this after the fragment has been detached; returning early
        // avoids getContext or view access on a dead fragment.
        if (context == null || !isAdded()) {
            L.e(TAG, "not added or context is null");
            return;
        }

        if (vFindMyDevice != null) {
            // When linked, bottom padding equal to the status bar margin is applied to the
            // settings container so the status bar does not cover the content; when not linked the
            // padding is 0.
            ViewUtils.setViewBottomPadding(context, SettingsPrefs.isLinked()? ZoleoUtils.STATUSBAR_MARGIN_DP: 0, clDeviceSettings);

            vFindMyDevice.setVisibility(View.VISIBLE);

            L.d(TAG, "Find my device still running? : " +
                    (SettingsPrefs.findMeEndTime > System.currentTimeMillis() ?
                            "Yes: remaining: " + (SettingsPrefs.findMeEndTime - System.currentTimeMillis()) :
                            "No"));

            // A future end time means a find-me from this or an earlier fragment instance has not
            // finished. With 4000 ms left, the spinner is shown again and the restore is scheduled
            // 4000 ms from now.
            if (SettingsPrefs.findMeEndTime > System.currentTimeMillis()) {
                if (BLEManager.getInstance(getContext()).isConnected()) {
                    restoreFindMyDeviceOption(SettingsPrefs.findMeEndTime - System.currentTimeMillis());
                } else {
                    // With no BLE connection the pending wait is not resumed, and the button is
                    // offered again straight away. The stored end time is left unchanged.
                    tvFindMyDevice.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        } else {
            L.e(TAG, "view is null, skipping updateUI");
        }
    }

    /**
     * Hides the button, shows the spinner, records when find-me may be used again, then schedules
     * the button to return after delay milliseconds.
     */
    private void restoreFindMyDeviceOption(long delay) {
        L.d(TAG, "Hiding find me: " + delay);
        tvFindMyDevice.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // This is updated even when no new delayed task is posted. In that case the pending task
        // still fires at its own, earlier scheduled time.
        SettingsPrefs.findMeEndTime = System.currentTimeMillis() + delay;
        L.d(TAG, "Find my device allowed at : " + SettingsPrefs.findMeEndTime + ", which is in: " + delay + "ms");

        if (!mIsFindMeRunning) {
            mIsFindMeRunning = true;
            // The task clears the running flag only when progressBar is set. Once the flag is
            // cleared, the next request can post a new task.
            mHandler.postDelayed(() -> {
                if (progressBar != null) {
                    mIsFindMeRunning = false;
                    L.d(TAG, "Restoring find my device");
                    progressBar.setVisibility(View.GONE);
                    tvFindMyDevice.setVisibility(View.VISIBLE);
                }
            }, delay);
        } else {
            L.d(TAG, "find me already running, not starting delayed handler");
        }
    }

    @Subscribe
    public void onStatusBarVisibilityChangedEvent(final StatusBarVisibilityChangedEvent event) {
        L.i(TAG, "received onStatusBarVisibilityChangedEvent: visibility: " + event.visibility);
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> updateUI());
    }

    @Subscribe
    public void onSOSUpdatedEvent(final SOSUpdatedEvent event) {
        L.i(TAG, "received SOSUpdatedEvent");
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Only the toolbar is refreshed for SOS changes, passing the back button so it is styled
        // as part of the SOS toolbar.
        activity.runOnUiThread(() -> SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[]{ivBack}));
    }

    @Subscribe
    public void onUpdateStatusBarUIEvent(final UpdateStatusBarUIEvent event) {
        L.i(TAG, "received UpdateStatusBarUIEvent");
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> updateUI());
    }

    @Subscribe
    public void onVolumeLevelChangedEvent(final VolumeLevelChangedEvent event) {
        L.i(TAG, "received VolumeLevelChangedEvent");
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // updateUI runs first to refresh the padding and the find-me state. The volume dropdown is
        // then set from ZoleoDetails, and its watcher sends nothing because the value already
        // matches.
        activity.runOnUiThread(() -> {
            updateUI();
            setAlertVolumeFromDevice();
        });
    }

    @Subscribe
    public void onFindMeResponseEvent(final FindMeResponseEvent event) {
        L.i(TAG, "received VolumeLevelChangedEvent");
        // Only a non-accepted status needs handling; an accepted request keeps the spinner until
        // the timed restore fires.
        if (event.status != BLEApiStatusCode.FINDME_ACCEPTED) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            } else {
                // Setting the end time to 0 marks find-me as finished, so a later updateUI will
                // not hide the button again.
                activity.runOnUiThread(() -> {
                    SettingsPrefs.findMeEndTime = 0L;
                    progressBar.setVisibility(View.GONE);
                    tvFindMyDevice.setVisibility(View.VISIBLE);
                });
                // Posted from the subscriber's own thread rather than inside runOnUiThread. The
                // error text is read with getString, which needs the fragment to be attached to a
                // context.
                EventBus.getDefault().post(
                        new UserAlertEvent(getString(R.string.title_text_error),
                                getString(R.string.findMyDevice_text_findMyDeviceRequestIgnored)));
            }
        }
    }
}
