/*
 * Keeps a device status bar built from Android views in step with the state read from
 * ZoleoDetails. The constructor finds every view inside the given layout, loads the display
 * strings and wires the send/receive button. After that, updateStatusBarUI repaints battery,
 * satellite signal, next and last check times, system alerts and the mailbox-check button. Each
 * view reference is held in a field shared by the private update methods, which read state but
 * never write it back. setMailboxCheckState is the single place that sets the button's text,
 * background, enabled flag and spinner together. Android views may only be touched on the UI
 * thread, so every call here must run there.
 */
package pritenia.zoleo;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import pritenia.ble.api.BLEApi;
import pritenia.core.DateTimeUtils;
import pritenia.core.L;
import pritenia.core.MailboxCheck;

public class ZoleoStatusBar {
    private static final String TAG = ZoleoStatusBar.class.getSimpleName();

    /**
     * Both time texts are filled through sdf; the next-time text, its label
     * (tvSBNextMessageCheckLabel) and ivNextTime are shown or hidden as one group.
     */
    private TextView tvSBLastMailboxCheckTime;
    private TextView tvSBNextMailboxCheckTime;

    private ImageView ivNextTime;

    /**
     * The button and the spinner are changed together only inside setMailboxCheckState, so their
     * states cannot drift apart.
     */
    private Button btnStatusBarSendReceive;
    private ProgressBar progressBarMessageCheck;

    /**
     * The battery percentage text, the collapsed and expanded battery icons and the low-battery
     * alert icon are all set by updateBatteryUI on each refresh.
     */
    private TextView tvBatteryPercentValue;
    private AppCompatTextView tvBatteryStatusLabel;
    private ImageView ivAlertBattery10Percent;
    private ImageView ivStatusBarBattery;
    private ImageView ivStatusBarBatteryExpanded;
    private TextView tvSBNextMessageCheckLabel;

    /**
     * The collapsed icon switches to SOS artwork while SOS is active; the expanded icon always
     * uses the plain artwork.
     */
    private ImageView ivStatusBarSatSignal;
    private ImageView ivStatusBarSatSignalExpanded;

    /**
     * The collapsed title holds the in-progress text, a minute countdown, or nothing, as chosen by
     * updateMailboxCheckUI.
     */
    private TextView tvStatusBarTitleCollapsed;

    /**
     * This icon is visible whenever ZoleoDetails reports a non-null alert array, even if that
     * array is empty.
     */
    private ImageView ivStatusBarSystemAlertCollapsed;

    private RelativeLayout rlStatusBarExpandedSignalLine;

    private TextView tvStatusBarTransport;

    // System Alerts
    private RelativeLayout rlChargeErrorTemperatureHigh;
    private RelativeLayout rlChargeErrorTemperatureLow;
    private RelativeLayout rlChargeErrorUnknown;
    private RelativeLayout rlTemperatureTooLow;
    private RelativeLayout rlTemperatureTooHigh;

    /**
     * Loaded once in the constructor; both next-check formats take an int minute count, and the
     * singular one is used only when that count is exactly 1.
     */
    private String nextMailboxCheckFormat;
    private String nextMailboxCheckPluralFormat;
    private String messageCheckInProgressText;
    private String checkMessagesText;

    /**
     * Built once in the constructor; later locale changes are not picked up until a new status bar
     * is created.
     */
    private SimpleDateFormat sdf;

    /**
     * The status bar expects linearLayoutStatusBar to already contain every id looked up here;
     * findViewById returns null for a missing id, and most update methods call the views without a
     * null check.
     */
    public ZoleoStatusBar(final Context context, LinearLayout linearLayoutStatusBar) {
        // ivStatusBarBattery is also the field updateStatusBarUI checks before repainting
        // anything, so the battery view doubles as the marker that the lookups happened.
        if (ivStatusBarBattery == null) {
            // get all references to the views
            btnStatusBarSendReceive = linearLayoutStatusBar.findViewById(R.id.btnStatusBarSendReceive);
            progressBarMessageCheck = linearLayoutStatusBar.findViewById(R.id.progressBarMessageCheck);

            ivAlertBattery10Percent = linearLayoutStatusBar.findViewById(R.id.ivAlertBattery10Percent);
            tvBatteryStatusLabel = linearLayoutStatusBar.findViewById(R.id.tvBatteryStatusLabel);
            ivStatusBarBattery = linearLayoutStatusBar.findViewById(R.id.ivStatusBarBattery);
            ivStatusBarBatteryExpanded = linearLayoutStatusBar.findViewById(R.id.ivStatusBarBatteryExpanded);
            ivStatusBarSystemAlertCollapsed = linearLayoutStatusBar.findViewById(R.id.ivStatusBarSystemAlertCollapsed);

            tvBatteryPercentValue = linearLayoutStatusBar.findViewById(R.id.tvBatteryPercentValue);
            tvStatusBarTitleCollapsed = linearLayoutStatusBar.findViewById(R.id.tvStatusBarTitleCollapsed);

            tvSBLastMailboxCheckTime = linearLayoutStatusBar.findViewById(R.id.tvSBLastMailboxCheckTime);
            tvSBNextMailboxCheckTime = linearLayoutStatusBar.findViewById(R.id.tvSBNextMailboxCheckTime);
            tvSBNextMessageCheckLabel = linearLayoutStatusBar.findViewById(R.id.tvSBNextMessageCheckLabel);

            ivNextTime = linearLayoutStatusBar.findViewById(R.id.ivNextTime);

            ivStatusBarSatSignal = linearLayoutStatusBar.findViewById(R.id.ivStatusBarSatSignal);
            ivStatusBarSatSignalExpanded = linearLayoutStatusBar.findViewById(R.id.ivStatusBarSatSignalExpanded);

            rlStatusBarExpandedSignalLine = linearLayoutStatusBar.findViewById(R.id.rlStatusBarExpandedSignalLine);

            tvStatusBarTransport = linearLayoutStatusBar.findViewById(R.id.tvStatusBarTransport);

            // System Alerts
            rlChargeErrorTemperatureHigh = linearLayoutStatusBar.findViewById(R.id.rlChargeErrorTemperatureHigh);
            rlChargeErrorTemperatureLow = linearLayoutStatusBar.findViewById(R.id.rlChargeErrorTemperatureLow);
            rlChargeErrorUnknown = linearLayoutStatusBar.findViewById(R.id.rlChargeErrorUnknown);
            rlTemperatureTooLow = linearLayoutStatusBar.findViewById(R.id.rlTemperatureTooLow);
            rlTemperatureTooHigh = linearLayoutStatusBar.findViewById(R.id.rlTemperatureTooHigh);

            nextMailboxCheckFormat = context.getString(R.string.status_text_nextMailBoxCheck);
            nextMailboxCheckPluralFormat = context.getString(R.string.status_text_nextMailBoxCheckPlural);
            messageCheckInProgressText = context.getString(R.string.status_text_messageCheckInProgress);
            checkMessagesText = context.getString(R.string.status_button_sendReceive);

            // The button is switched to the in-progress state before the check is requested, so it
            // is disabled at once and cannot be tapped twice. Any later updateStatusBarUI call
            // recomputes the state from ZoleoDetails and may overwrite it.
            btnStatusBarSendReceive.setOnClickListener(view -> {
                L.d(TAG, "Performing mailbox check");
                // set the state
                setMailboxCheckState(MailboxCheck.IN_PROGRESS);
                BLEApi.mailboxCheck(context);
            });

            // The pattern comes from DateTimeUtils for the default locale and "d/M/yyyy h:mm a",
            // but the formatter is built with Locale.US, so month names and AM/PM markers are
            // always rendered in US English.
            this.sdf = new SimpleDateFormat(DateTimeUtils.getBestDatePattern(Locale.getDefault(), "d/M/yyyy h:mm a"), Locale.US);
        }
    }

    /**
     * Public refresh entry point, meant to be called whenever ZoleoDetails changes. It does
     * nothing if the battery view was never found.
     */
    public void updateStatusBarUI() {
        L.d(TAG, "Updating status bar UI");
        if (ivStatusBarBattery != null) {
            updateBatteryUI();
            updateSatSignalUI();
            updateNextMailboxCheckUI();
            updateLastMailboxCheckUI();
            updateSystemAlertsUI();
            // This runs last, so the button state it derives is the final one, overriding whatever
            // the click handler set earlier.
            updateMailboxCheckUI();

            // Verbose log only; it reads the same getters again and does not affect the UI.
            L.v(TAG, "Statusbar details:\n" +
                    "================================================================\n" +
                    "| Battery: " + ZoleoDetails.getBatteryLevel() + "-" + ZoleoDetails.getBatteryPowerState().getBatteryChargingState() + "\n" +
                    "| Signal: " + ZoleoDetails.getSatelliteRSSI() + ", Modem: " + (ZoleoDetails.getSatelliteConnectionStatus() == 1 ? "ON" : "OFF") + "\n" +
                    "| RA Mode: " + PowerMode.getPowerModeDescription(ZoleoDetails.getRaPowerMode()) + "\n" +
                    "| Next RA: " + ZoleoDetails.getNextRACycleLocal().toString() + "\n" +
                    "| Last RA: " + ZoleoDetails.getLastSuccessfulMessageCheck().toString() + "\n" +
                    "| Sys Alerts: " + (ZoleoDetails.getSystemAlerts() == null ? 0 : ZoleoDetails.getSystemAlerts().length) + "\n" +
                    "| Pending MOs: " + ZoleoDetails.getPendingMOs() + "\n" +
                    "| Pending MTs: " + ZoleoDetails.getPendingMTs() + "\n" +
                    "| MO Slots: " + ZoleoDetails.getAvailableSlots() + "\n" +
                    "================================================================\n");
        }
    }

    /**
     * Chooses the collapsed title and button state from three inputs: modem connection, power mode
     * and queue sizes. When connected and not ALWAYS_ON, the check is shown as in progress. When
     * connected in ALWAYS_ON, it is in progress only if an MO or MT queue is non-empty. When
     * disconnected, a countdown is shown (except in ALWAYS_ON and MANUAL) and the button follows
     * the cooldown.
     */
    private void updateMailboxCheckUI() {
        // A status of 1 means the modem is on, matching the ON/OFF reading in the log above; any
        // other value takes the disconnected branch.
        if (ZoleoDetails.getSatelliteConnectionStatus() == 1) {
            if (ZoleoDetails.getRaPowerMode() != PowerMode.ALWAYS_ON) {
                // if there is a connection, then either a current mailbox check is in progress, or there was one who's results haven't been reported back yet
                // we want to show to the user that a mailbox check is in progress
                tvStatusBarTitleCollapsed.setText(messageCheckInProgressText);
                setMailboxCheckState(MailboxCheck.IN_PROGRESS);
            } else {
                if (ZoleoDetails.getPendingMOs() > 0 || ZoleoDetails.getPendingMTs() > 0) {
                    // if MO or MT queues > 0, then show "check in progress"
                    tvStatusBarTitleCollapsed.setText(messageCheckInProgressText);
                    setMailboxCheckState(MailboxCheck.IN_PROGRESS);
                } else {
                    // if MO and MT queues == 0, then no "in progress" message, but the background will depend on how long ago the last successful message check was
                    tvStatusBarTitleCollapsed.setText(null);
                    setMessageCheckEnabledBasedOnLastCheckTime();
                }
            }
        } else {
            // otherwise, no network available
            // we are just waiting for the modem to be turned on again, so just show the countdown
            if (ZoleoDetails.getRaPowerMode() == PowerMode.ALWAYS_ON || ZoleoDetails.getRaPowerMode() == PowerMode.MANUAL) {
                // in these power modes, don't show the RA countdown timer
                tvStatusBarTitleCollapsed.setText(null);
            } else {
                // The minute count is whatever DateTimeUtils returns for now against the next RA
                // cycle time. A result of 1 uses the singular format; 0, 5 or any other value use
                // the plural format.
                int diffInMinutes = DateTimeUtils.getDifferenceInMinutes(System.currentTimeMillis(), ZoleoDetails.getNextRACycleLocal().getTime());
                L.i(TAG, "Status bar diffInMinutes: " + diffInMinutes);
                if (diffInMinutes == 1) {
                    tvStatusBarTitleCollapsed.setText(String.format(nextMailboxCheckFormat, diffInMinutes));
                } else {
                    tvStatusBarTitleCollapsed.setText(String.format(nextMailboxCheckPluralFormat, diffInMinutes));
                }
            }
            // the "Check Messages" button will be enabled at least X minutes after the last successful check.
            // X = 1.5-minute cooldown window since last check
            setMessageCheckEnabledBasedOnLastCheckTime();
        }
    }

    /**
     * Enables the button once the time since the last successful check reaches
     * MailboxCheck.MINIMUM_REPEAT_MESSAGE_CHECK_TIME, compared in milliseconds. An elapsed time
     * exactly equal to the minimum already counts as enough, because the test is >=.
     */
    private void setMessageCheckEnabledBasedOnLastCheckTime() {
        if (System.currentTimeMillis() - ZoleoDetails.getLastSuccessfulMessageCheck().getTime() >= MailboxCheck.MINIMUM_REPEAT_MESSAGE_CHECK_TIME) {
            // if more than 1.5 minutes ago, then enable the next mailbox check button
            setMailboxCheckState(MailboxCheck.ENABLE_CHECK_MESSAGES);
        } else {
            setMailboxCheckState(MailboxCheck.DISABLE_CHECK_MESSAGES);
        }
    }

    /**
     * Signal icons are shown only while the modem is on; otherwise both icons and the expanded
     * signal line are hidden. RSSI maps to four icon levels: 1 and 2 map directly, 3 to 5 share
     * level 3, and every other value, including 0, negatives and anything above 5, shows the empty
     * icon.
     */
    private void updateSatSignalUI() {
        if (ZoleoDetails.getSatelliteConnectionStatus() == 1) {
            ivStatusBarSatSignal.setVisibility(View.VISIBLE);
            ivStatusBarSatSignalExpanded.setVisibility(View.VISIBLE);

            // Example: an RSSI of 4 falls through to the level 3 icons, while an RSSI of 6 reaches
            // default and shows level 0.
            switch (ZoleoDetails.getSatelliteRSSI()) {
                case 1:
                    ivStatusBarSatSignal.setImageResource(ZoleoDetails.getSosState() == SOSState.ACTIVE ? R.drawable.signal_ind_1_sos : R.drawable.signal_ind_1);
                    ivStatusBarSatSignalExpanded.setImageResource(R.drawable.signal_ind_1);
                    break;
                case 2:
                    ivStatusBarSatSignal.setImageResource(ZoleoDetails.getSosState() == SOSState.ACTIVE ? R.drawable.signal_ind_2_sos : R.drawable.signal_ind_2);
                    ivStatusBarSatSignalExpanded.setImageResource(R.drawable.signal_ind_2);
                    break;
                case 3:
                case 4:
                case 5:
                    ivStatusBarSatSignal.setImageResource(ZoleoDetails.getSosState() == SOSState.ACTIVE ? R.drawable.signal_ind_3_sos : R.drawable.signal_ind_3);
                    ivStatusBarSatSignalExpanded.setImageResource(R.drawable.signal_ind_3);
                    break;
                default: // no signal
                    ivStatusBarSatSignal.setImageResource(ZoleoDetails.getSosState() == SOSState.ACTIVE ? R.drawable.signal_ind_0_sos : R.drawable.signal_ind_0);
                    ivStatusBarSatSignalExpanded.setImageResource(R.drawable.signal_ind_0);
                    break;
            }

            rlStatusBarExpandedSignalLine.setVisibility(View.VISIBLE);
        } else {
            ivStatusBarSatSignal.setVisibility(View.GONE);
            ivStatusBarSatSignalExpanded.setVisibility(View.GONE);
            rlStatusBarExpandedSignalLine.setVisibility(View.GONE);
        }
    }

    /**
     * Each refresh rebuilds the alert rows from scratch, so an alert that disappears from
     * ZoleoDetails is hidden on the next call.
     */
    private void updateSystemAlertsUI() {
        if (rlChargeErrorTemperatureHigh != null) {
            // All five rows are hidden first, so only codes present in the current array end up
            // visible.
            rlChargeErrorTemperatureHigh.setVisibility(View.GONE);
            rlChargeErrorTemperatureLow.setVisibility(View.GONE);
            rlChargeErrorUnknown.setVisibility(View.GONE);
            rlTemperatureTooLow.setVisibility(View.GONE);
            rlTemperatureTooHigh.setVisibility(View.GONE);

            if (ZoleoDetails.getSystemAlerts() != null) {
                ivStatusBarSystemAlertCollapsed.setVisibility(View.VISIBLE);
                // Codes 0 to 4 each reveal one row; unknown codes are ignored, and a code listed
                // twice simply makes the same row visible again.
                for (byte bAlert : ZoleoDetails.getSystemAlerts()) {
                    switch (bAlert) {
                        case 0:
                            L.i(TAG, "SYSTEM ALERT - REASON_CHARGE_ERROR_TEMPERATURE_HIGH");
                            rlChargeErrorTemperatureHigh.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            L.i(TAG, "SYSTEM ALERT - REASON_CHARGE_ERROR_TEMPERATURE_LOW");
                            rlChargeErrorTemperatureLow.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            L.i(TAG, "SYSTEM ALERT - REASON_CHARGE_ERROR_UNKNOWN");
                            rlChargeErrorUnknown.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            L.i(TAG, "SYSTEM ALERT - REASON_TEMPERATURE_TOO_LOW");
                            rlTemperatureTooLow.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            L.i(TAG, "SYSTEM ALERT - REASON_TEMPERATURE_TOO_HIGH");
                            rlTemperatureTooHigh.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            } else {
                ivStatusBarSystemAlertCollapsed.setVisibility(View.GONE);
            }
        } else {
            // With the alert views absent, the collapsed alert icon is left unchanged as well.
            L.e(TAG, "view doesn't exist, skipping updateSystemAlertsUI");
        }
    }

    private void updateLastMailboxCheckUI() {
        // The last successful check is always formatted with sdf, with no null check on the date.
        tvSBLastMailboxCheckTime.setText(String.format(Locale.US, "%s", sdf.format(ZoleoDetails.getLastSuccessfulMessageCheck())));
    }

    /**
     * The next-check group is shown only in scheduled power modes; ALWAYS_ON and MANUAL hide it,
     * because those modes have no RA countdown.
     */
    private void updateNextMailboxCheckUI() {
        if (ZoleoDetails.getRaPowerMode() != PowerMode.ALWAYS_ON && ZoleoDetails.getRaPowerMode() != PowerMode.MANUAL) {
            // When the next cycle is null, nothing here changes, so the group keeps whatever text
            // and visibility the previous call left.
            if (ZoleoDetails.getNextRACycleLocal() != null) {
                tvSBNextMailboxCheckTime.setText(String.format(Locale.US, "%s", sdf.format(ZoleoDetails.getNextRACycleLocal())));
                tvSBNextMailboxCheckTime.setVisibility(View.VISIBLE);
                tvSBNextMessageCheckLabel.setVisibility(View.VISIBLE);
                ivNextTime.setVisibility(View.VISIBLE);
            }
        } else {
            tvSBNextMailboxCheckTime.setVisibility(View.GONE);
            tvSBNextMessageCheckLabel.setVisibility(View.GONE);
            ivNextTime.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the percentage text, then picks icons from the charging state and level; the
     * low-battery alert follows the same low threshold whether charging or not.
     */
    private void updateBatteryUI() {
        // show battery percentage
        if (ZoleoDetails.getBatteryLevel() != -1) {
            tvBatteryPercentValue.setText(String.format("%s%%", ZoleoDetails.getBatteryLevel()));
        } else {
            tvBatteryPercentValue.setText(String.format("%s%%", 0));
        }

        if (ZoleoDetails.getBatteryPowerState().getBatteryChargingState() != 3) {
            // Levels are tested in ascending order, and the first match wins. Example: a level of
            // 45 that is above BATTERY_LEVEL_LOW_PERCENT fails the low test and the 30 test, then
            // matches the 60 test and gets the level 3 icons with the alert hidden.
            if (ZoleoDetails.getBatteryLevel() <= ZoleoDetails.BATTERY_LEVEL_LOW_PERCENT) {
                ivStatusBarBattery.setImageResource(ZoleoDetails.getSosState() == SOSState.ACTIVE ? R.drawable.battery_ind_1_sosmode : R.drawable.battery_ind_1);
                ivStatusBarBatteryExpanded.setImageResource(R.drawable.battery_ind_1);
                ivAlertBattery10Percent.setVisibility(View.VISIBLE);
            } else if (ZoleoDetails.getBatteryLevel() <= 30) {
                ivStatusBarBattery.setImageResource(ZoleoDetails.getSosState() == SOSState.ACTIVE ? R.drawable.battery_ind_2_wht : R.drawable.battery_ind_2);
                ivStatusBarBatteryExpanded.setImageResource(R.drawable.battery_ind_2);
                ivAlertBattery10Percent.setVisibility(View.GONE);
            } else if (ZoleoDetails.getBatteryLevel() <= 60) {
                ivStatusBarBattery.setImageResource(ZoleoDetails.getSosState() == SOSState.ACTIVE ? R.drawable.battery_ind_3_wht : R.drawable.battery_ind_3);
                ivStatusBarBatteryExpanded.setImageResource(R.drawable.battery_ind_3);
                ivAlertBattery10Percent.setVisibility(View.GONE);
            } else if (ZoleoDetails.getBatteryLevel() <= 90) {
                ivStatusBarBattery.setImageResource(ZoleoDetails.getSosState() == SOSState.ACTIVE ? R.drawable.battery_ind_4_wht : R.drawable.battery_ind_4);
                ivStatusBarBatteryExpanded.setImageResource(R.drawable.battery_ind_4);
                ivAlertBattery10Percent.setVisibility(View.GONE);
            } else {
                ivStatusBarBattery.setImageResource(ZoleoDetails.getSosState() == SOSState.ACTIVE ? R.drawable.battery_ind_5_wht : R.drawable.battery_ind_5);
                ivStatusBarBatteryExpanded.setImageResource(R.drawable.battery_ind_5);
                ivAlertBattery10Percent.setVisibility(View.GONE);
            }
        } else {
            // battery charging
            ivStatusBarBattery.setImageResource(ZoleoDetails.getSosState() == SOSState.ACTIVE ? R.drawable.ic_battery_ind_chg_wht : R.drawable.battery_ind_chg);
            ivStatusBarBatteryExpanded.setImageResource(R.drawable.battery_ind_chg);

            // battery charging, but still level critical
            if (ZoleoDetails.getBatteryLevel() <= ZoleoDetails.BATTERY_LEVEL_LOW_PERCENT) {
                ivAlertBattery10Percent.setVisibility(View.VISIBLE);
            } else {
                ivAlertBattery10Percent.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any state other than the three MailboxCheck constants leaves the button and spinner exactly
     * as they were.
     */
    private void setMailboxCheckState(int state) {
        // 0 - in Progress
        // 1 - enabled
        // 2 - disabled
        switch (state) {
            case MailboxCheck.IN_PROGRESS: // in progress
                btnStatusBarSendReceive.setText(messageCheckInProgressText);
                // In-progress and cooldown both disable the button with the disabled background;
                // they differ only in the label and in whether the spinner is shown.
                btnStatusBarSendReceive.setBackgroundResource(R.drawable.button_zoleo_effect_disabled);
                btnStatusBarSendReceive.setEnabled(false);
                progressBarMessageCheck.setVisibility(View.VISIBLE);
                break;
            case MailboxCheck.ENABLE_CHECK_MESSAGES: // enabled
                btnStatusBarSendReceive.setText(checkMessagesText);
                btnStatusBarSendReceive.setBackgroundResource(R.drawable.button_zoleo_effect);
                btnStatusBarSendReceive.setEnabled(true);
                progressBarMessageCheck.setVisibility(View.GONE);
                break;
            case MailboxCheck.DISABLE_CHECK_MESSAGES: // cooldown
                btnStatusBarSendReceive.setText(checkMessagesText);
                btnStatusBarSendReceive.setBackgroundResource(R.drawable.button_zoleo_effect_disabled);
                btnStatusBarSendReceive.setEnabled(false);
                progressBarMessageCheck.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * The transport text is set only through this method and is not touched by updateStatusBarUI,
     * so it persists across refreshes.
     */
    public void setTransportMethodText(String text) {
        tvStatusBarTransport.setText(text);
    }
}
