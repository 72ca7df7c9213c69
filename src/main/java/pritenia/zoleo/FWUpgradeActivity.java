/*
 * Screen that drives and shows a firmware upgrade of the connected BLE device. onCreate starts the
 * download only when BLEManager reports no update running, so recreating the screen does not
 * restart it. Progress and outcomes arrive as sticky FWUpgradeStatusEvents while the activity is
 * registered between onStart and onStop. Each handler reads or sets the shared FW update state in
 * BLEManager, refreshes the views through updateUI, shows a dialog, or finishes. When
 * isForcedFWUpgrade is set, leaving through cancel, an error dialog or an ignored request also
 * broadcasts stop_bt_host; a device restart instead opens MainActivity.
 */
package pritenia.zoleo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.ble.BLEManager;
import pritenia.ble.FWUpgradeUtils;
import pritenia.ble.Version;
import pritenia.ble.api.BLEApi;
import pritenia.ble.api.BLEApiStatusCode;
import pritenia.core.Events.FWUpgradeStatusEvent;
import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.zoleo.tabs.MainActivity;
import pritenia.zoleo.utils.AlertUtils;

public class FWUpgradeActivity extends AppCompatActivity {
    private final static String TAG = FWUpgradeActivity.class.getSimpleName();

    /**
     * Last progress value read from FWUpgradeUtils; it is cast to int for the bar and rounded for
     * the text.
     */
    private float fwUpgradeProgress = 0f;
    /**
     * True when the caller launched this screen as a forced upgrade; kept across recreation
     * through saved instance state.
     */
    private boolean isForcedFWUpgrade = false;
    /**
     * Public so callers can set the flag as an intent extra; the bundle key below has the same
     * value but is used only for saved state.
     */
    public static final String EXTRA_KEY_ISFORCEDFWUPGRADE = "isForcedFWUpgrade";
    private static final String SI_KEY_ISFORCEDFWUPGRADE = "isForcedFWUpgrade";

    private ProgressBar pbFWUpdate;
    private TextView tvFWUpgradeDescription;
    private TextView tvProgressPercent;
    private Button btnCancelFWUpgrade;

    /**
     * Set once the first error dialog is requested so later failure events do not stack more
     * dialogs; it is per instance and never reset in this class.
     */
    private boolean alertShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fwupgrade);
        L.d(TAG, "onCreate");

        final FWUpgradeActivity activity = this;

        // Get saved isForcedFWUpgrade from savedInstanceState or get it from extras if not saved
        if (savedInstanceState != null) {
            isForcedFWUpgrade = savedInstanceState.getBoolean(SI_KEY_ISFORCEDFWUPGRADE);
            L.d(TAG, "isForcedFWUpgrade set from saved instance: " + isForcedFWUpgrade);
        } else {
            if (getIntent() != null) {
                Intent intent = getIntent();
                // Without the extra, the flag stays false.
                if (intent.hasExtra(EXTRA_KEY_ISFORCEDFWUPGRADE)) {
                    isForcedFWUpgrade = intent.getBooleanExtra(EXTRA_KEY_ISFORCEDFWUPGRADE, false);
                }
            }
            L.d(TAG, "isForcedFWUpgrade set from bundle: " + isForcedFWUpgrade);
        }

        tvFWUpgradeDescription = findViewById(R.id.tvFWUpgradeDescription);
        btnCancelFWUpgrade = findViewById(R.id.btnCancelFWUpgrade);
        // The listener marks the shared state as cancelling first, stops any long write in
        // progress, and only then asks the device to cancel with an empty payload;
        // FW_UPGRADE_DOWNLOADCANCELLED reuses this listener through callOnClick.
        btnCancelFWUpgrade.setOnClickListener(view -> {
            L.e(TAG, "User request to cancel FW update");
            // 3: cancelling
            BLEManager.getInstance(getApplicationContext()).setFWUpdateState(FWUpgradeUtils.FW_UPDATE_STATE_CANCELLING);
            BLEManager.getInstance(getApplicationContext()).cancelLongWriteToCharacteristic();
            // opcode 1: cancel
            BLEApi.fwUpgradeRequest(getApplicationContext(),
                    FWUpgradeUtils.REQUEST_CANCEL,
                    0,
                    "");

            // For a forced upgrade, cancelling also broadcasts stop_bt_host before the screen
            // closes.
            if (isForcedFWUpgrade) {
                L.d(TAG, "isForcedFWUpgrade - Sending stop bt connection broadcast");
                activity.sendBroadcast(new Intent("stop_bt_host"));
            }

            finish();
        });
        pbFWUpdate = findViewById(R.id.pbFWUpdate);
        tvProgressPercent = findViewById(R.id.tvProgressPercent);

        // 0: not updating
        if (BLEManager.getInstance(getApplicationContext()).getFWUpdateState() == FWUpgradeUtils.FW_UPDATE_STATE_NOT_UPDATING) {
            // Only a NOT_UPDATING state starts a new download; when the screen is recreated
            // mid-upgrade, the running transfer continues and onStart refreshes the views.
            FWUpgradeUtils.startFWDownload(new Prefs(getApplicationContext()), getApplicationContext());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the flag so onCreate restores it from the bundle instead of re-reading the
        // intent.
        savedInstanceState.putBoolean(SI_KEY_ISFORCEDFWUPGRADE, isForcedFWUpgrade);
        L.d(TAG, "Saved isForcedFWUpgrade to instanceState as: " + isForcedFWUpgrade);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // disabled to prevent exit from FW Upgrade
    }

    /**
     * Maps the shared FW update state onto the views; pbFWUpdate is null only before onCreate
     * binds the views. States without a case, such as cancelling, leave the views unchanged.
     */
    private void updateUI() {
        if (pbFWUpdate != null) {
            int fwUpdateState = BLEManager.getInstance(getApplicationContext()).getFWUpdateState();

            switch (fwUpdateState) {
                case FWUpgradeUtils.FW_UPDATE_STATE_NOT_UPDATING:
                    L.e(TAG, "updateUI -> FW_UPDATE_STATE_NOT_UPDATING");
                    break;
                case FWUpgradeUtils.FW_UPDATE_STATE_UPLOADING:
                    L.e(TAG, "updateUI -> FW_UPDATE_STATE_UPLOADING");
                    fwUpgradeProgress = FWUpgradeUtils.getFWUpgradeProgress();
                    // Example: 42.6 gives a bar at 42 and the text 43%, since the cast truncates
                    // and %.0f rounds; Locale.US keeps the number format fixed.
                    pbFWUpdate.setProgress((int)fwUpgradeProgress);
                    pbFWUpdate.setVisibility(View.VISIBLE);
                    tvProgressPercent.setText(String.format(Locale.US, "%.0f%%", fwUpgradeProgress));
                    tvFWUpgradeDescription.setText(getText(R.string.firmwareUpgrade_text_upgradeInProgress));
                    btnCancelFWUpgrade.setVisibility(View.VISIBLE);
                    break;
                case FWUpgradeUtils.FW_UPDATE_STATE_INSTALLING:
                case FWUpgradeUtils.FW_UPDATE_STATE_RESTARTING_TO_APPLY_UPDATE:
                    L.e(TAG, "updateUI -> FW_UPDATE_STATE_INSTALLING or RESTARTING");
                    // Installing and restarting share one view, which hides the progress and
                    // cancel controls and switches the description to installing.
                    pbFWUpdate.setVisibility(View.GONE);
                    tvProgressPercent.setVisibility(View.GONE);
                    tvFWUpgradeDescription.setText(getText(R.string.firmwareUpgrade_text_installingSoftwareUpdate));
                    btnCancelFWUpgrade.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        L.v(TAG, "onStart");

        // The isRegistered guard avoids the error EventBus raises on a second registration of the
        // same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Refreshing here restores the views when the screen returns, since non-sticky events are
        // missed while unregistered.
        updateUI();
    }

    @Override
    public void onStop() {
        L.v(TAG, "onStop");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    private void resetAndFinish() {
        L.d(TAG, "resetAndFinish()");
        // Resetting to NOT_UPDATING lets a later launch of this screen start a fresh download in
        // onCreate.
        BLEManager.getInstance(getApplicationContext()).setFWUpdateState(FWUpgradeUtils.FW_UPDATE_STATE_NOT_UPDATING);
        if (isForcedFWUpgrade) {
            L.d(TAG, "This is a forced FW upgrade so disconnecting from device");
            L.d(TAG, "Sending stop bt connection broadcast");
            sendBroadcast(new Intent("stop_bt_host"));
        }

        finish();
    }

    /**
     * Sticky, so a status posted while the screen was stopped or not yet created is delivered on
     * registration; removing it at once keeps the same status from being handled again on the next
     * onStart.
     */
    @Subscribe(sticky = true)
    public void onFWUpgradeStatusEvent(FWUpgradeStatusEvent event) {
        L.i(TAG, "received FWUpgradeStatusEvent: " + event.status);
        EventBus.getDefault().removeStickyEvent(event);
        // Events arriving after finish() are ignored so no dialog opens on a closing screen.
        if (!isFinishing()) {
            final FWUpgradeActivity activity = FWUpgradeActivity.this;

            // Handling moves to the UI thread because it touches views and dialogs, while EventBus
            // delivers on the posting thread by default.
            runOnUiThread(() -> {
                switch(event.status)
                {
                    case BLEApiStatusCode.FW_UPGRADE_RESTARTED:
                        L.v(TAG, "FW Update is restarting, returning to main");
                        // A restart opens MainActivity without resetting the FW update state or
                        // broadcasting stop_bt_host.
                        activity.startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        activity.finish();
                        break;
                    case BLEApiStatusCode.FW_UPGRADE_APP_SAVED:
                    case BLEApiStatusCode.FW_UPGRADE_RESTART_TO_UPDATE:
                    case BLEApiStatusCode.FW_UPGRADE_PERCENT_CHANGED:
                    {
                        updateUI();
                        break;
                    }
                    case BLEApiStatusCode.FW_UPGRADE_DOWNLOADCANCELLED:
                        // Treated like a user cancel: callOnClick runs the button's listener,
                        // which also sends the cancel request and finishes.
                        if(btnCancelFWUpgrade != null)
                        {
                            btnCancelFWUpgrade.callOnClick();
                        }
                        break;
                    case BLEApiStatusCode.FW_UPGRADE_FAILEDTOSAVEIMAGE:
                        // alertShown is set even when a dialog is already up, so only the first
                        // failure of these four kinds shows a dialog; its OK runs resetAndFinish.
                        if (!alertShown) {
                            AlertUtils.showOKDialogWithAction(activity,
                                    activity.getString(R.string.title_text_error),
                                    String.format(activity.getString(R.string.firmwareUpgrade_text_firmwareUpgradeFailed),
                                            activity.getString(R.string.firmwareUpgrade_error_failToSaveApplicationImage)),
                                    activity.getString(R.string.general_text_ok),
                                    this::resetAndFinish);
                        }
                        alertShown = true;
                        break;
                    case BLEApiStatusCode.FW_UPGRADE_DOWNLOADFAILED:
                        if (!alertShown) {
                            AlertUtils.showOKDialogWithAction(activity,
                                    activity.getString(R.string.title_text_error),
                                    String.format(activity.getString(R.string.firmwareUpgrade_text_firmwareUpgradeFailed),
                                            activity.getString(R.string.firmwareUpgrade_error_invalidData)),
                                    activity.getString(R.string.general_text_ok),
                                    this::resetAndFinish);
                        }
                        alertShown = true;
                        break;
                    case BLEApiStatusCode.FW_UPGRADE_FAILEDTOSTART:
                        if (!alertShown) {
                            // Devices below the supported firmware version get a different value in the message
                            String percent = "10%";
                            Version deviceVersion = new Version(SettingsPrefs.zoleoFWVersion);
                            Version supportedVersion = new Version(FWUpgradeUtils.FW_10_PERCENT_MIN_VERSION);
                            // A compareVersions result below zero means the device version is
                            // older than FW_10_PERCENT_MIN_VERSION, and the message then shows 50%
                            // instead of 10%.
                            if (FWUpgradeUtils.compareVersions(deviceVersion, supportedVersion) < 0) {
                                L.d(TAG, "Device FW version is less than app supported version, forcing update: "
                                        + deviceVersion.get() + " - " + supportedVersion.get());
                                percent = "50%";
                            }
                            AlertUtils.showOKDialogWithAction(activity,
                                    activity.getString(R.string.title_text_error),
                                    String.format(activity.getString(R.string.firmwareUpgrade_error_failToStartUpgrade),
                                            percent),
                                    activity.getString(R.string.general_text_ok),
                                    this::resetAndFinish);
                        }
                        alertShown = true;
                        break;
                    case BLEApiStatusCode.FW_UPGRADE_FAILEDIMAGETOOLARGE:
                        if (!alertShown) {
                            AlertUtils.showOKDialogWithAction(activity,
                                    activity.getString(R.string.title_text_error),
                                    String.format(activity.getString(R.string.firmwareUpgrade_text_firmwareUpgradeFailed),
                                            activity.getString(R.string.firmwareUpgrade_error_imageTooLarge)),
                                    activity.getString(R.string.general_text_ok),
                                    this::resetAndFinish);
                        }
                        alertShown = true;
                        break;
                    case BLEApiStatusCode.FW_UPGRADE_STARTCANCELREQUESTIGNORED_CANCELLINGINPROGRESS:
                        L.v(TAG, "Start or Cancel ignored, cancelling in progress");
                        // Unlike the failure cases, this dialog and the next ignore alertShown and
                        // can open once per event.
                        AlertUtils.showOKDialogWithAction(activity,
                                activity.getString(R.string.title_text_error),
                                activity.getString(R.string.firmwareUpgrade_text_unableToPerformRequestWhileCancelling),
                                activity.getString(R.string.general_text_ok),
                                () -> {
                                        // After OK the app switches to cancelling and stops its
                                        // long write but sends no cancel request, as the event
                                        // reports a cancel already under way.
                                        BLEManager.getInstance(getApplicationContext()).setFWUpdateState(FWUpgradeUtils.FW_UPDATE_STATE_CANCELLING);
                                        BLEManager.getInstance(getApplicationContext()).cancelLongWriteToCharacteristic();
                                        activity.runOnUiThread(() -> {
                                            updateUI();

                                            if (isForcedFWUpgrade) {
                                                L.d(TAG, "isForcedFWUpgrade - Sending stop bt connection broadcast");
                                                sendBroadcast(new Intent("stop_bt_host"));
                                            }
                                            finish();
                                        });
                                });
                        break;
                    case BLEApiStatusCode.FW_UPGRADE_STARTCANCELREQUESTIGNORED_APPLYINGINPROGRESS:
                        L.v(TAG, "Start or Cancel ignored, applying update");
                        AlertUtils.showOKDialogWithAction(activity,
                                activity.getString(R.string.title_text_error),
                                activity.getString(R.string.firmwareUpgrade_text_unableToPerformRequestWhileInstalling),
                                activity.getString(R.string.general_text_ok),
                                () -> {
                                // The screen stays open: setting the state to installing makes
                                // updateUI show the installing view instead of progress.
                                BLEManager.getInstance(getApplicationContext()).setFWUpdateState(FWUpgradeUtils.FW_UPDATE_STATE_INSTALLING);
                                activity.runOnUiThread(this::updateUI);
                        });
                        break;
                    case BLEApiStatusCode.FW_UPGRADE_STARTREQUESTIGNORED_DOWNLOADINPROGRESS:
                        L.v(TAG, "Download in progress, ignoring start request");
                        // The device already has a download running, so the shared state is
                        // aligned to uploading and the progress view is shown instead of starting
                        // again.
                        BLEManager.getInstance(getApplicationContext()).setFWUpdateState(FWUpgradeUtils.FW_UPDATE_STATE_UPLOADING);
                        activity.runOnUiThread(this::updateUI);
                        break;
                    case BLEApiStatusCode.FW_UPGRADE_DISCONNECTED:
                        // Not guarded by alertShown; OK resets the state to NOT_UPDATING and
                        // finishes.
                        AlertUtils.showOKDialogWithAction(activity,
                                activity.getString(R.string.bleService_text_connectionLost),
                                activity.getString(R.string.error_text_connectionLost),
                                activity.getString(R.string.general_text_ok),
                                this::resetAndFinish);
                        break;
                    case BLEApiStatusCode.FW_UPGRADE_CANCELREQUESTIGNORED_UPDATENOTINPROGRESS:
                        L.v(TAG, "FW Update cancel failed, no update in progress. Kill update");
                        // The state is reset and the long write stopped directly here instead of
                        // through resetAndFinish, with the same forced-upgrade broadcast before
                        // finish.
                        BLEManager.getInstance(getApplicationContext()).setFWUpdateState(FWUpgradeUtils.FW_UPDATE_STATE_NOT_UPDATING);

                        BLEManager.getInstance(getApplicationContext()).cancelLongWriteToCharacteristic();
                        if (isForcedFWUpgrade) {
                            L.d(TAG, "isForcedFWUpgrade - Sending stop bt connection broadcast");
                            sendBroadcast(new Intent("stop_bt_host"));
                        }
                        finish();
                        break;
                }
            });
        }
    }
}
