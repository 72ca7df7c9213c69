/*
 * Shows the SOS screen as one of three overlaid layouts (inactive, pending, active), chosen from
 * the shared SOS state in ZoleoDetails, and turns touch gestures into SOS control requests through
 * BLEApi. Holding the ring for five seconds runs a progress animation. When it completes, it sends
 * the start request and moves the state to PENDING; releasing early animates the ring back to zero
 * instead. The hold and release animations share one animator field, so starting either one
 * cancels the other. updateUI alone maps the state and the stored event timestamps onto the views,
 * and it runs on start, after local actions and on EventBus updates.
 */
package pritenia.zoleo.tabs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.ble.api.BLEApi;
import pritenia.core.DateTimeUtils;
import pritenia.core.L;
import pritenia.core.SettingsPrefs;
import pritenia.core.message.MessageType;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSState;
import pritenia.zoleo.SOSUtils;
import pritenia.zoleo.ZoleoDetails;
import pritenia.zoleo.events.ChatsTransactionEvent;
import pritenia.zoleo.events.DeviceInfoCompletedEvent;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.SettingsTransactionEvent;
import pritenia.zoleo.events.TabNavigationEvent;
import pritenia.zoleo.utils.AlertUtils;

public class SOSFragment extends Fragment {
    private static final String TAG = "SOSFragment";

    /**
     * Length of the pending countdown in milliseconds; integer division by 1000 gives the 11
     * seconds shown when the countdown starts.
     */
    private static final int SOS_PENDING_COUNTDOWN_TIME = 11000;
    private static final long SOS_CONTACT_REPEAT_TIMEOUT = 60000;

    private View iSOSInactive;
    private CircularProgressBar sosHoldProgress;
    private View iSOSActive;
    private View iSOSPending;
    private TextView tvSOSPendingCountDown;
    private TextView inactive_tvSOSLastUpdated;
    private TextView active_tvSOSLastUpdated;
    private ConstraintLayout inactive_sosContactsArea;
    private ConstraintLayout active_sosContactsArea;
    private ProgressBar sosInnerCircleProgress;
    private TextView tvActiveLabel;
    private Button active_btnCancelSOS;
    private TextView tvSOSList;
    /**
     * Shared by the hold and release animations on sosHoldProgress; each new one first reads this
     * animator's last value and then cancels it.
     */
    private ObjectAnimator anim;
    /**
     * Countdown animator for the pending layout, kept so cancelSOS can stop it and updateUI can
     * tell whether one is already running.
     */
    private ObjectAnimator animPending;
    private SimpleDateFormat sdf;
    private SimpleDateFormat sdfSOSLogEntry;
    /**
     * Last animated value of the ring, taken just before anim is replaced; a release uses it as
     * its start point so the ring reverses from wherever the hold stopped.
     */
    private float currentProgress = 0.0f;
    private Toolbar toolbar;

    public static SOSFragment newInstance() {
        return new SOSFragment();
    }

    public SOSFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_sos, container, false);

        // sdf formats the contacts last-updated time, and sdfSOSLogEntry adds the year for each
        // line of the SOS event list; both adapt their skeleton pattern to the default locale.
        sdf = new SimpleDateFormat(DateTimeUtils.getBestDatePattern(Locale.getDefault(), "d/MM h:mma"), Locale.getDefault());
        sdfSOSLogEntry = new SimpleDateFormat(DateTimeUtils.getBestDatePattern(Locale.getDefault(), "dd/MM/yyyy h:mma"), Locale.getDefault());

        toolbar = rootView.findViewById(R.id.toolbar);
        iSOSInactive = rootView.findViewById(R.id.iSOSInactive);
        iSOSPending = rootView.findViewById(R.id.iSOSPending);
        iSOSActive = rootView.findViewById(R.id.iSOSActive);
        sosHoldProgress = rootView.findViewById(R.id.sosHoldProgress);
        // The inactive and active layouts contain views with the same ids, so each lookup is
        // scoped to its own included layout rather than to rootView.
        tvSOSPendingCountDown = iSOSPending.findViewById(R.id.tvSOSPendingCountDown);
        inactive_tvSOSLastUpdated = iSOSInactive.findViewById(R.id.tvSOSLastUpdated);
        active_tvSOSLastUpdated = iSOSActive.findViewById(R.id.tvSOSLastUpdated);
        inactive_sosContactsArea = iSOSInactive.findViewById(R.id.sosContactsArea);
        active_sosContactsArea = iSOSActive.findViewById(R.id.sosContactsArea);
        sosInnerCircleProgress = iSOSPending.findViewById(R.id.sosInnerCircleProgress);
        ProgressBar sosOuterCircleProgress = iSOSPending.findViewById(R.id.sosOuterCircleProgress);
        // Sets each circular progress bar's width to its height so the rings are drawn square.
        ViewGroup.LayoutParams params = sosInnerCircleProgress.getLayoutParams();
        params.width = params.height;
        sosInnerCircleProgress.setLayoutParams(params);
        params = sosOuterCircleProgress.getLayoutParams();
        params.width = params.height;
        sosOuterCircleProgress.setLayoutParams(params);
        tvActiveLabel = iSOSActive.findViewById(R.id.tvActiveLabel);
        tvSOSList = iSOSActive.findViewById(R.id.tvSOSList);
        // The pending layout's cancel button shares the cancel handler with the active one.
        Button pending_btnCancelSOS = iSOSPending.findViewById(R.id.btnCancelSOS);
        active_btnCancelSOS = iSOSActive.findViewById(R.id.btnCancelSOS);
        Button btnGEOSChat = iSOSActive.findViewById(R.id.btnGEOSChat);
        btnGEOSChat.setOnClickListener(v -> openGEOSChat());

        // Confirmation is asked only while an SOS is ACTIVE or SENDING; in any other state, such
        // as PENDING during the countdown, the state is reset to INACTIVE locally and the cancel
        // request goes out at once.
        View.OnClickListener cancelSOS = v -> {
            if ((ZoleoDetails.getSosState() == SOSState.ACTIVE) || (ZoleoDetails.getSosState() == SOSState.SENDING)) {
                AlertUtils.showOKCancelDialogWithAction(getContext(), null, getString(R.string.sos_text_cancelSOS), getString(R.string.general_text_yes), getString(R.string.general_text_no), this::cancelSOS, null);
            } else {
                ZoleoDetails.setSosState(SOSState.INACTIVE);
                cancelSOS();
            }
        };

        pending_btnCancelSOS.setOnClickListener(cancelSOS);
        active_btnCancelSOS.setOnClickListener(cancelSOS);

        // The SOS settings page is requested before the tab switch, and the target tab depends on
        // whether a device is connected.
        View.OnClickListener sosContactsAreaClicked = v -> {
            EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.SOS_SETTINGS_TAG, true));
            if (MainTab.tabMode == TabMode.DEVICE_NOT_CONNECTED) {
                EventBus.getDefault().post(new TabNavigationEvent(MainTab.SETTINGS_TAB_NOT_CONNECTED));
            } else {
                EventBus.getDefault().post(new TabNavigationEvent(MainTab.SETTINGS_TAB));
            }
        };

        inactive_sosContactsArea.setOnClickListener(sosContactsAreaClicked);
        active_sosContactsArea.setOnClickListener(sosContactsAreaClicked);

        // Returning true consumes every touch event, so the view keeps receiving the gesture after
        // the press. A press starts a 5000 ms linear run from 0 to 100.
        sosHoldProgress.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS) {
                animateSOSHoldProgress(5000L, 0, 0, 100);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE) {
                // Release runs a 300 ms animation from the current value back to 0. This animator
                // has no listener, so it can never send the request.
                animateSOSCancelProgress(300L, 1, 0, 0);
            }
            return true;
        });
        return rootView;
    }

    /**
     * Opens a conversation with the GEOS operator contact in the chats container, then switches to
     * the chats tab.
     */
    private void openGEOSChat() {
        EventBus.getDefault().post(new ChatsTransactionEvent(ChatsContainerFragment.CONVERSATION_TAG, new ContactInfo(getString(R.string.geosRecipientAddress), "operator@geos.com", null, MessageType.GEOS)));
        EventBus.getDefault().post(new TabNavigationEvent(MainTab.CHATS_TAB));
    }

    /**
     * Sends control value 0, stops the pending countdown if one exists and redraws. The SOS state
     * itself is not changed here; it comes from ZoleoDetails, which the no-confirmation path sets
     * beforehand.
     */
    private void cancelSOS() {
        BLEApi.sosControlRequest(this.getContext(), 0);
        if (animPending != null) animPending.cancel();
        updateUI();
    }

    /**
     * repeatCount acts only as a switch for the start value: 0 starts at currentValue, and
     * anything else resumes from currentProgress. A press passes 0, so each hold starts at 0 and
     * needs the full msTime to reach targetValue.
     */
    public void animateSOSHoldProgress(long msTime, int repeatCount, int currentValue, int targetValue) {
        if (anim != null) {
            // The outgoing animator's value is saved before the cancel so the next animation can
            // continue from it.
            currentProgress = (float) anim.getAnimatedValue();
            anim.cancel();
        }

        anim = ObjectAnimator.ofFloat(sosHoldProgress, "progress", (repeatCount == 0) ? currentValue : currentProgress, targetValue);
        anim.setDuration(msTime);
        anim.setInterpolator(new LinearInterpolator());
        anim.addListener(new ObjectAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            // Cancelling an animator also delivers onAnimationEnd, so the fraction separates a
            // finished hold from one cut short. Example: releasing after 2000 of 5000 ms leaves
            // the fraction at 0.4, nothing is sent, and currentProgress becomes 40 for the release
            // animation.
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a fully completed hold starts the SOS
                if (((ObjectAnimator) animation).getAnimatedFraction() >= 1) {
                    // Sends control value 1 and moves to PENDING; updateUI then shows the pending
                    // layout and starts the countdown.
                    BLEApi.sosControlRequest(getContext(), 1);
                    ZoleoDetails.setSosState(SOSState.PENDING);
                    updateUI();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.start();
    }

    /**
     * Runs the ring from 100 to 0 over 11000 ms and rewrites the seconds label each frame as 11
     * minus 11 times the fraction, truncated: fraction 0 shows 11, 0.5 gives 5.5 and shows 5, and
     * the end shows 0. Nothing here changes the SOS state when it finishes.
     */
    private void animateSOSPendingProgress() {
        L.i(TAG, "Animating SOS Pending Progress");
        animPending = ObjectAnimator.ofInt(sosInnerCircleProgress, "progress", 100, 0);
        animPending.setDuration(SOS_PENDING_COUNTDOWN_TIME);
        animPending.setInterpolator(new LinearInterpolator());
        animPending.start();
        animPending.addUpdateListener(animation -> tvSOSPendingCountDown.setText(String.format(Locale.getDefault(), "%d", (int) (SOS_PENDING_COUNTDOWN_TIME / 1000 - (SOS_PENDING_COUNTDOWN_TIME / 1000 * animation.getAnimatedFraction())))));
    }

    /**
     * Reuses the hold animation's start-value rule without any listener. Because it replaces anim,
     * a release during a hold cancels that hold first, and that cancel keeps the start request
     * from being sent.
     */
    public void animateSOSCancelProgress(long msTime, int repeatCount, int currentValue, int targetValue) {
        if (anim != null) {
            currentProgress = (float) anim.getAnimatedValue();
            anim.cancel();
        }

        anim = ObjectAnimator.ofFloat(sosHoldProgress, "progress", (repeatCount == 0) ? currentValue : currentProgress, targetValue);
        anim.setDuration(msTime);
        anim.setInterpolator(new LinearInterpolator());
        anim.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is guarded so a repeated call does not register twice; the view is then
        // refreshed because the state may have changed while the fragment was stopped.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        updateUI();
    }

    private void updateUI() {
        // Skips the work when detached. getString on a detached fragment throws
        // IllegalStateException, which the catch below logs instead of crashing.
        if (isAdded()) {
            try {
                if (inactive_tvSOSLastUpdated != null) {
                    // A stored last-update time of 0 is shown as the current time instead of the
                    // epoch.
                    inactive_tvSOSLastUpdated.setText(String.format(getString(R.string.sos_text_contactsLastUpdated), sdf.format(new Date((SettingsPrefs.sosContactsLastUpdate == 0) ? System.currentTimeMillis() : SettingsPrefs.sosContactsLastUpdate))));
                    active_tvSOSLastUpdated.setText(String.format(getString(R.string.sos_text_contactsLastUpdated), sdf.format(new Date((SettingsPrefs.sosContactsLastUpdate == 0) ? System.currentTimeMillis() : SettingsPrefs.sosContactsLastUpdate))));
                }

                // Each state makes one of the three layouts visible. CANCELLING reuses the active
                // layout but hides its cancel button, and unknown states fall through to the
                // inactive layout.
                switch (ZoleoDetails.getSosState()) {
                    case SOSState.SENDING:
                        iSOSInactive.setVisibility(View.GONE);
                        iSOSPending.setVisibility(View.GONE);
                        iSOSActive.setVisibility(View.VISIBLE);
                        tvActiveLabel.setText(getString(R.string.sos_text_sendingHelpTipText));
                        active_btnCancelSOS.setVisibility(View.VISIBLE);
                        break;

                    case SOSState.ACTIVE:
                        iSOSInactive.setVisibility(View.GONE);
                        iSOSPending.setVisibility(View.GONE);
                        iSOSActive.setVisibility(View.VISIBLE);
                        tvActiveLabel.setText(getString(R.string.sos_text_activeHelpTipText));
                        active_btnCancelSOS.setVisibility(View.VISIBLE);
                        break;

                    case SOSState.CANCELLING:
                        iSOSInactive.setVisibility(View.GONE);
                        iSOSPending.setVisibility(View.GONE);
                        iSOSActive.setVisibility(View.VISIBLE);
                        tvActiveLabel.setText(getString(R.string.sos_text_cancellingHelpTipText));
                        active_btnCancelSOS.setVisibility(View.GONE);
                        break;

                    case SOSState.PENDING:
                        iSOSInactive.setVisibility(View.GONE);
                        iSOSPending.setVisibility(View.VISIBLE);
                        iSOSActive.setVisibility(View.GONE);
                        // The countdown starts only if none is running, so repeated updates during
                        // PENDING do not restart it from 11.
                        if ((animPending == null) || (!animPending.isRunning())) {
                            animateSOSPendingProgress();
                        }
                        break;

                    case SOSState.INACTIVE:
                    default:
                        iSOSInactive.setVisibility(View.VISIBLE);
                        iSOSPending.setVisibility(View.GONE);
                        iSOSActive.setVisibility(View.GONE);
                        break;
                }

                // The event list is rebuilt only for the states that show the active layout.
                // Timestamps of 0 are skipped, so only recorded events appear, in the fixed order
                // started, sending, activated, cancelling.
                if ((ZoleoDetails.getSosState() == SOSState.ACTIVE) || (ZoleoDetails.getSosState() == SOSState.SENDING) || (ZoleoDetails.getSosState() == SOSState.CANCELLING)) {
                    StringBuilder sb = new StringBuilder();
                    // Update extra UI
                    if (SettingsPrefs.sosPendingEventTimestamp != 0) {
                        sb.append(sdfSOSLogEntry.format(new Date(SettingsPrefs.sosPendingEventTimestamp)));
                        sb.append(": ");
                        sb.append(getString(R.string.sos_text_emergencyModeStarted));
                    }
                    if (SettingsPrefs.sosSendingEventTimestamp != 0) {
                        sb.append("\n");
                        sb.append(sdfSOSLogEntry.format(new Date(SettingsPrefs.sosSendingEventTimestamp)));
                        sb.append(": ");
                        sb.append(getString(R.string.sos_text_emergencyModeSending));
                    }
                    if (SettingsPrefs.sosActiveEventTimestamp != 0) {
                        sb.append("\n");
                        sb.append(sdfSOSLogEntry.format(new Date(SettingsPrefs.sosActiveEventTimestamp)));
                        sb.append(": ");
                        sb.append(getString(R.string.sos_text_emergencyModeActivated));
                    }
                    if (SettingsPrefs.sosCancellingEventTimestamp != 0) {
                        sb.append("\n");
                        sb.append(sdfSOSLogEntry.format(new Date(SettingsPrefs.sosCancellingEventTimestamp)));
                        sb.append(": ");
                        sb.append(getString(R.string.sos_text_emergencyModeCancelling));
                    }
                    tvSOSList.setText(sb.toString());
                }

                // The toolbar is refreshed in every state, with no icon array passed.
                SOSUtils.updateSOSModeToolbar(getContext(), toolbar, null);
            } catch (IllegalStateException e) {
                L.e(TAG, "IllegalStateException, no longer attached to context");
            }
        }
    }

    @Override
    public void onResume() {
        L.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onStop() {
        L.i(TAG, "onStop");
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        // Cancelling here ends any hold in progress; its fraction is below 1, so the listener
        // sends nothing.
        if (anim != null) anim.cancel();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        L.v(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * EventBus delivers on the posting thread by default, so the refresh is moved to the UI thread
     * and skipped when the activity is gone or finishing.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onDeviceInfoCompletedEvent(DeviceInfoCompletedEvent event) {
        L.i(TAG, "received SOSUpdatedEvent");
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing()) {
            activity.runOnUiThread(this::updateUI);
        }
    }

    /**
     * Same UI-thread refresh as the device-info handler, triggered here by SOS state changes.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onSOSUpdatedEvent(SOSUpdatedEvent event) {
        L.i(TAG, "received SOSUpdatedEvent");
        Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing()) {
            activity.runOnUiThread(this::updateUI);
        }
    }
}
