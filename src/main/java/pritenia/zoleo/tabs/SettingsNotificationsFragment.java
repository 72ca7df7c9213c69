/*
 * Shows and edits the tone and vibration settings for two notification kinds, messages and alerts.
 * onCreateView binds the value labels and wires four rows: the two tone rows open a ringtone
 * picker, and the two vibrate rows open a single-choice dialog. Each confirmed choice is written
 * to Prefs, SettingsPrefs is reloaded from Prefs, and the matching notification channel is rebuilt
 * from the reloaded SettingsPrefs values. The label is then redrawn from Prefs. The fragment
 * listens on the default EventBus only between onStart and onStop, to restyle its toolbar when SOS
 * state changes.
 */
package pritenia.zoleo.tabs;

import android.app.Activity;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.kevalpatel.ringtonepicker.RingtonePickerDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.core.L;
import pritenia.core.NotificationHandler;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.core.Vibration;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSUtils;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.SettingsTransactionEvent;
import pritenia.zoleo.events.StatusBarVisibilityChangedEvent;

public class SettingsNotificationsFragment extends Fragment {
    private static final String TAG = SettingsNotificationsFragment.class.getSimpleName();
    /**
     * Built from the application context in onCreateView and stays null if the fragment had no
     * context then; the label methods and both tone listeners check for null.
     */
    private Prefs prefs;
    private Toolbar toolbar;
    private ImageView ivBack;
    /**
     * Value labels, written only by the four label methods further down, which read Prefs rather
     * than SettingsPrefs.
     */
    private TextView tvMessageNotificationToneValue;
    private TextView tvMessageNotificationVibrateValue;
    private TextView tvAlertNotificationToneValue;
    private TextView tvAlertNotificationVibrateValue;

    /**
     * Holds the option ticked in the open message vibrate dialog until OK saves it; indexes 0 to 3
     * match the dialog items off, default, short, long. It is reset from SettingsPrefs each time
     * the dialog opens, so a cancelled pick does not carry over to the next opening.
     */
    private int selectedMessageVibrationPattern = SettingsPrefs.messageNotificationVibrationType;
    /**
     * Same role as the message field, for the alert vibrate dialog.
     */
    private int selectedAlertVibrationPattern = SettingsPrefs.alertNotificationVibrationType;

    /**
     * Plays a sample pattern as the user taps options in either vibrate dialog.
     */
    private Vibration vibration;

    /**
     * Inflates the layout, creates Prefs and Vibration, wires the back arrow and the four setting
     * rows, then fills every label from Prefs before returning the view.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_settings_notifications, container, false);
        Context context = getContext();
        if (context != null) {
            prefs = new Prefs(context.getApplicationContext());
            vibration = new Vibration(getContext().getApplicationContext());
        }

        toolbar = view.findViewById(R.id.notificationsToolbar);
        ivBack = view.findViewById(R.id.ivBack);
        // The back arrow does not pop the fragment itself; it posts a SettingsTransactionEvent
        // carrying SETTINGS_BACK_TAG for its subscribers to act on.
        ivBack.setOnClickListener((v -> {
            EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.SETTINGS_BACK_TAG, false));
        }));

        tvMessageNotificationToneValue = view.findViewById(R.id.tvMessageNotificationToneValue);
        tvMessageNotificationVibrateValue = view.findViewById(R.id.tvMessageNotificationVibrateValue);

        tvAlertNotificationToneValue = view.findViewById(R.id.tvAlertNotificationToneValue);
        tvAlertNotificationVibrateValue = view.findViewById(R.id.tvAlertNotificationVibrateValue);

        LinearLayout llMessageNotificationTone = view.findViewById(R.id.llMessageNotificationTone);
        llMessageNotificationTone.setOnClickListener((v) -> {
            L.d(TAG, "Previously selected notification tone is: " + SettingsPrefs.messageNotificationTone);
            L.d(TAG, "Parsing tone: " + Uri.parse(SettingsPrefs.messageNotificationTone).toString());
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // The builder stays null when there is no fragment manager, and in that case no
                // picker is shown.
                RingtonePickerDialog.Builder dialog = null;
                if (getFragmentManager() != null) {
                    dialog = new RingtonePickerDialog.Builder(activity, getFragmentManager())
                            .setTitle(getString(R.string.notificationSettings_title_selectTone))
                            .setCurrentRingtoneUri(Uri.parse(SettingsPrefs.messageNotificationTone))
                            .displayDefaultRingtone(true)
                            .displaySilentRingtone(true)
                            .setPositiveButtonText(getString(R.string.general_text_ok))
                            .setCancelButtonText(getString(R.string.general_text_cancel))
                            .setPlaySampleWhileSelection(true)
                            .setListener((ringtoneName, ringtoneUri) -> {
                                // With no Prefs nothing is saved, but the label is still redrawn
                                // below from whatever Prefs held.
                                if (prefs != null) {
                                    // A null URI is treated as the silent choice: the tone is
                                    // stored as an empty string and the name as the silent label,
                                    // and getMessageNotificationTone maps the empty tone back to
                                    // silent.
                                    if (ringtoneUri == null) {
                                        prefs.saveString("messageNotificationTone", "");
                                        prefs.saveString("messageNotificationToneName", getString(R.string.notificationSettings_type_silent));
                                    } else {
                                        prefs.saveString("messageNotificationTone", ringtoneUri.toString());
                                        prefs.saveString("messageNotificationToneName", ringtoneName);
                                    }
                                    // The reload must come before the rebuild, because
                                    // rebuildNotificationChannel reads the tone and vibration type
                                    // from SettingsPrefs, not from Prefs; reversing the two would
                                    // build the channel with the previous tone.
                                    SettingsPrefs.reloadFromPrefs(prefs);
                                    rebuildNotificationChannel(NotificationHandler.NOTIFICATION_MESSAGES_CHANNEL_ID);
                                }
                                getMessageNotificationTone();
                            });
                }
                if (dialog != null) {
                    // Limits the picker to notification sounds before it is shown.
                    dialog.addRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
                    dialog.show();
                }
            }
        });

        LinearLayout llAlertNotificationTone = view.findViewById(R.id.llAlertNotificationTone);
        // Same flow as the message tone row, but it reads and writes the alert keys and rebuilds
        // the alert channel.
        llAlertNotificationTone.setOnClickListener((v) -> {
            L.d(TAG, "Previously selected notification tone is: " + SettingsPrefs.alertNotificationTone);
            L.d(TAG, "Parsing tone: " + Uri.parse(SettingsPrefs.alertNotificationTone).toString());
            FragmentActivity activity = getActivity();
            if (activity != null) {
                RingtonePickerDialog.Builder dialog = null;
                if (getFragmentManager() != null) {
                    dialog = new RingtonePickerDialog.Builder(activity, getFragmentManager())
                            .setTitle(getString(R.string.notificationSettings_title_selectTone))
                            .setCurrentRingtoneUri(Uri.parse(SettingsPrefs.alertNotificationTone))
                            .displayDefaultRingtone(true)
                            .displaySilentRingtone(true)
                            .setPositiveButtonText(getString(R.string.general_text_ok))
                            .setCancelButtonText(getString(R.string.general_text_cancel))
                            .setPlaySampleWhileSelection(true)
                            .setListener((ringtoneName, ringtoneUri) -> {
                                if (prefs != null) {
                                    if (ringtoneUri == null) {
                                        prefs.saveString("alertNotificationTone", "");
                                        prefs.saveString("alertNotificationToneName", getString(R.string.notificationSettings_type_silent));
                                    } else {
                                        prefs.saveString("alertNotificationTone", ringtoneUri.toString());
                                        prefs.saveString("alertNotificationToneName", ringtoneName);
                                    }
                                    SettingsPrefs.reloadFromPrefs(prefs);
                                    rebuildNotificationChannel(NotificationHandler.NOTIFICATION_ALERT_CHANNEL_ID);
                                }
                                getAlertNotificationTone();
                            });
                }
                if (dialog != null) {
                    dialog.addRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
                    dialog.show();
                }
            }
        });

        LinearLayout llMessageNotificationVibrate = view.findViewById(R.id.llMessageNotificationVibrate);
        llMessageNotificationVibrate.setOnClickListener((v) -> {
            // The item order fixes the stored values: 0 off, 1 default, 2 short, 3 long; the
            // switch below and the label methods use the same mapping, so reordering items here
            // changes what saved numbers mean.
            final CharSequence[] items = {
                    getText(R.string.general_text_off),
                    getText(R.string.general_text_default),
                    getText(R.string.notificationSettings_vibrate_short),
                    getText(R.string.notificationSettings_vibrate_long)
            };
            // The dialog is themed with AppTheme through a wrapper around the context captured at
            // the start of onCreateView.
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme));
            dialogBuilder.setTitle(getText(R.string.notificationSettings_text_notificationVibrate));

            // Preselects the value currently in effect; for example, a stored 2 opens the dialog
            // with the short item ticked.
            selectedMessageVibrationPattern = SettingsPrefs.messageNotificationVibrationType;

            // Tapping an item only records it and plays a sample, with index 0 (off) playing
            // nothing; nothing is saved until OK.
            dialogBuilder.setSingleChoiceItems(items, selectedMessageVibrationPattern, ((dialog, selectedValue) -> {
                selectedMessageVibrationPattern = selectedValue;
                switch (selectedValue) {
                    case 0:
                        break;
                    case 1:
                        vibration.vibrate(Vibration.VIBRATION_PATTERN_DEFAULT);
                        break;
                    case 2:
                        vibration.vibrate(Vibration.VIBRATION_PATTERN_SHORT);
                        break;
                    case 3:
                        vibration.vibrate(Vibration.VIBRATION_PATTERN_LONG);
                        break;
                }
            }));
            dialogBuilder.setPositiveButton(R.string.general_text_ok, ((dialog, which) -> {
                // Saves the pending index, redraws the label from Prefs, then reloads
                // SettingsPrefs before the rebuild so the channel gets the new vibration type. For
                // example, ticking long and pressing OK stores 3 and the label then reads long.
                prefs.saveInt("messageNotificationVibrationType", selectedMessageVibrationPattern);
                getMessageNotificationVibrationPattern();
                SettingsPrefs.reloadFromPrefs(prefs);
                rebuildNotificationChannel(NotificationHandler.NOTIFICATION_MESSAGES_CHANNEL_ID);
            }));
            // Cancel passes no listener, so the dialog just closes and the stored value stays as
            // it was.
            dialogBuilder.setNegativeButton(R.string.general_text_cancel, null);
            dialogBuilder.create().show();
        });

        LinearLayout llAlertNotificationVibrate = view.findViewById(R.id.llAlertNotificationVibrate);
        // Same flow as the message vibrate row, using the alert key, the alert field and the alert
        // channel.
        llAlertNotificationVibrate.setOnClickListener((v) -> {
            final CharSequence[] items = {
                    getText(R.string.general_text_off),
                    getText(R.string.general_text_default),
                    getText(R.string.notificationSettings_vibrate_short),
                    getText(R.string.notificationSettings_vibrate_long)
            };
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme));
            dialogBuilder.setTitle(getText(R.string.notificationSettings_text_notificationVibrate));

            selectedAlertVibrationPattern = SettingsPrefs.alertNotificationVibrationType;

            dialogBuilder.setSingleChoiceItems(items, selectedAlertVibrationPattern, ((dialog, selectedValue) -> {
                selectedAlertVibrationPattern = selectedValue;
                switch (selectedValue) {
                    case 0:
                        break;
                    case 1:
                        vibration.vibrate(Vibration.VIBRATION_PATTERN_DEFAULT);
                        break;
                    case 2:
                        vibration.vibrate(Vibration.VIBRATION_PATTERN_SHORT);
                        break;
                    case 3:
                        vibration.vibrate(Vibration.VIBRATION_PATTERN_LONG);
                        break;
                }
            }));
            dialogBuilder.setPositiveButton(R.string.general_text_ok, ((dialog, which) -> {
                prefs.saveInt("alertNotificationVibrationType", selectedAlertVibrationPattern);
                getAlertNotificationVibrationPattern();
                SettingsPrefs.reloadFromPrefs(prefs);
                rebuildNotificationChannel(NotificationHandler.NOTIFICATION_ALERT_CHANNEL_ID);
            }));
            dialogBuilder.setNegativeButton(R.string.general_text_cancel, null);
            dialogBuilder.create().show();
        });

        updateUIValuesFromPrefs();

        return view;
    }

    /**
     * Rebuilds one notification channel from the current SettingsPrefs tone and vibration type,
     * choosing the message or alert setup by comparing channelID with the two NotificationHandler
     * IDs; any other ID does nothing.
     */
    private void rebuildNotificationChannel(final String channelID) {
        // Notification channels exist only from Android 8.0 (API 26), so on older versions no
        // channel is touched here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelID.equals(NotificationHandler.NOTIFICATION_MESSAGES_CHANNEL_ID)) {
                NotificationHandler.getInstance(getContext()).initMessageChannel(true, prefs, getString(R.string.notificationChannel_messaging_label),
                        getString(R.string.notificationChannel_messaging_description), SettingsPrefs.messageNotificationTone,
                        SettingsPrefs.messageNotificationVibrationType);
            } else if (channelID.equals(NotificationHandler.NOTIFICATION_ALERT_CHANNEL_ID)) {
                NotificationHandler.getInstance(getContext()).initAlertChannel(true, prefs, getString(R.string.notificationChannel_alerts_label),
                        getString(R.string.notificationChannel_alerts_description), SettingsPrefs.alertNotificationTone,
                        SettingsPrefs.alertNotificationVibrationType);
            }
        }
    }

    /**
     * Fills all four value labels from Prefs; called once when the view is built, and each dialog
     * then refreshes only its own label.
     */
    private void updateUIValuesFromPrefs() {
        getMessageNotificationTone();
        getAlertNotificationTone();

        getMessageNotificationVibrationPattern();
        getAlertNotificationVibrationPattern();
    }

    /**
     * Shows the saved message vibration choice. If Prefs is null or the key was never saved, the
     * label keeps its layout text, and a stored value outside 0 to 3 also leaves it unchanged.
     */
    private void getMessageNotificationVibrationPattern() {
        if (prefs != null && prefs.contains("messageNotificationVibrationType")) {
            switch (prefs.getInt("messageNotificationVibrationType", 1)) {
                case 0:
                    tvMessageNotificationVibrateValue.setText(getString(R.string.general_text_off));
                    break;
                case 1:
                    tvMessageNotificationVibrateValue.setText(getString(R.string.general_text_default));
                    break;
                case 2:
                    tvMessageNotificationVibrateValue.setText(getString(R.string.notificationSettings_vibrate_short));
                    break;
                case 3:
                    tvMessageNotificationVibrateValue.setText(getString(R.string.notificationSettings_vibrate_long));
                    break;
            }
        }
    }

    /**
     * Same mapping as the message vibration label, for the alert key.
     */
    private void getAlertNotificationVibrationPattern() {
        if (prefs != null && prefs.contains("alertNotificationVibrationType")) {
            switch (prefs.getInt("alertNotificationVibrationType", 1)) {
                case 0:
                    tvAlertNotificationVibrateValue.setText(getString(R.string.general_text_off));
                    break;
                case 1:
                    tvAlertNotificationVibrateValue.setText(getString(R.string.general_text_default));
                    break;
                case 2:
                    tvAlertNotificationVibrateValue.setText(getString(R.string.notificationSettings_vibrate_short));
                    break;
                case 3:
                    tvAlertNotificationVibrateValue.setText(getString(R.string.notificationSettings_vibrate_long));
                    break;
            }
        }
    }

    /**
     * Chooses the message tone label in three cases: no Prefs or no saved key shows default, an
     * empty saved URI shows silent, and any other URI shows the saved name, or default if no name
     * was stored.
     */
    private void getMessageNotificationTone() {
        if (prefs != null && prefs.contains("messageNotificationTone")) {
            String tone = prefs.getString("messageNotificationTone", "");
            if (tone == null || tone.equals("")) {
                tvMessageNotificationToneValue.setText(getString(R.string.notificationSettings_type_silent));
            } else {
                tvMessageNotificationToneValue.setText(prefs.getString("messageNotificationToneName", getString(R.string.general_text_default)));
            }
        } else {
            tvMessageNotificationToneValue.setText(getText(R.string.general_text_default));
        }
    }

    /**
     * Same three cases as the message tone label, for the alert keys.
     */
    private void getAlertNotificationTone() {
        if (prefs != null && prefs.contains("alertNotificationTone")) {
            String tone = prefs.getString("alertNotificationTone", "");
            if (tone == null || tone.equals("")) {
                tvAlertNotificationToneValue.setText(getString(R.string.notificationSettings_type_silent));
            } else {
                tvAlertNotificationToneValue.setText(prefs.getString("alertNotificationToneName", getString(R.string.general_text_default)));
            }
        } else {
            tvAlertNotificationToneValue.setText(getText(R.string.general_text_default));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        L.i(TAG, "onResume");
    }

    /**
     * Registers with the default EventBus only if not already registered, since registering the
     * same subscriber twice throws, then styles the toolbar and back arrow for the current SOS
     * state.
     */
    @Override
    public void onStart() {
        super.onStart();
        L.i(TAG, "onStart");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[]{ivBack});
    }

    /**
     * Unregisters before super.onStop so no events reach the fragment while it is stopped; the
     * isRegistered check pairs with the one in onStart.
     */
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

    /**
     * Subscribers run on the posting thread by default, so the toolbar update is moved to the UI
     * thread; it is skipped when the fragment has no activity or the activity is finishing.
     */
    @Subscribe
    public void onSOSUpdatedEvent(SOSUpdatedEvent event) {
        L.i(TAG, "received SOSUpdatedEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[]{ivBack});
            });
        }
    }
}
