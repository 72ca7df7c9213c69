/*
 * Shows the IMEI from SettingsPrefs.getMyZoleoAuthedIMEI and the stored email and SMS values, and
 * lets the user unlink over the internet. A tap on unlink checks the network, asks for
 * confirmation, shows the progress bar and calls the REST client. onUnlinkResponseEvent then
 * restores the views. On HTTP 204 it also unlinks locally, broadcasts stop_bt_host and asks the
 * container for the parent screen. Navigation happens only through SettingsTransactionEvent posts,
 * and status bar, network, tab mode and Bluetooth events all redraw the same fields through
 * updateUI.
 */
package pritenia.zoleo.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.net.HttpURLConnection;

import pritenia.ble.BLEManager;
import pritenia.ble.events.BLEConnectedEvent;
import pritenia.core.Events.NetworkAvailabilityEvent;
import pritenia.core.Events.UserAlertEvent;
import pritenia.core.L;
import pritenia.core.NetworkUtils;
import pritenia.core.SettingsPrefs;
import pritenia.core.ViewUtils;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.event.UnlinkResponseEvent;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSUtils;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.SettingsTransactionEvent;
import pritenia.zoleo.events.StatusBarVisibilityChangedEvent;
import pritenia.zoleo.events.ToggleTabModeEvent;
import pritenia.zoleo.utils.AlertUtils;
import pritenia.zoleo.utils.ZoleoUtils;

public class SettingsFollowMeMessagingFragment extends Fragment {
	private static final String TAG = SettingsFollowMeMessagingFragment.class.getSimpleName();

	// Instantiate Views and Layouts
	private Toolbar toolbar;
	private ImageView ivBack;

	private TextView tvMyZoleoDeviceIMEIValue;
	private ConstraintLayout clMyLinkedZoleoDevice;
	private TextView tvMyZoleoUnlink;
	private TextView tvMyZoleoEmailAddressValue;
	private TextView tvMyZoleoSMSNumberValue;
	private ProgressBar progressBar;


	public SettingsFollowMeMessagingFragment() {
	}


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		L.i(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.fragment_settings_myzoleodevice, container, false);

		toolbar = view.findViewById(R.id.myZoleoDeviceToolbar);

		ivBack = view.findViewById(R.id.ivBack);
		// The back arrow posts the back command (99), and the container pops one level.
		ivBack.setOnClickListener(v -> EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.SETTINGS_BACK_TAG, false)));

		tvMyZoleoDeviceIMEIValue = view.findViewById(R.id.tvMyAccountNameValue);

		tvMyZoleoEmailAddressValue = view.findViewById(R.id.tvMyZoleoEmailAddressValue);
		tvMyZoleoSMSNumberValue = view.findViewById(R.id.tvMyZoleoSMSNumberValue);

		clMyLinkedZoleoDevice = view.findViewById(R.id.clMyLinkedZoleoDevice);

		progressBar = view.findViewById(R.id.progressBar);

		tvMyZoleoUnlink = view.findViewById(R.id.tvMyZoleoUnlink);
		tvMyZoleoUnlink.setOnClickListener(v -> {
			Context context = getContext();

			if (context != null) {
				// Unlinking needs the internet; with no connection, only an error dialog is shown
				// and nothing is sent.
				boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);

				if (networkAvailable) {
					AlertUtils.showOKCancelDialogWithAction(getContext(), getString(R.string.alert_title_followMeStopped), getString(R.string.myZoleoDeviceSettings_text_areYouSureUnlink),
							getString(R.string.general_text_yes), getString(R.string.general_text_no), () -> {
						// Runs only on Yes. Hiding the unlink text blocks a second tap until
						// onUnlinkResponseEvent shows it again and hides the progress bar.
						progressBar.setVisibility(View.VISIBLE);
						tvMyZoleoUnlink.setVisibility(View.INVISIBLE);

						L.d(TAG, "Unlinking via INTERNET");
						// The request uses SettingsPrefs.messagingAccountDeviceId, and its outcome
						// is handled in onUnlinkResponseEvent, not here.
						Api210RestClient.getInstance(context).unlink(SettingsPrefs.messagingAccountDeviceId);
					}, null);
				}  else {
					L.e(TAG, "Can't unlink via SBD");
					AlertUtils.showOKDialog(getContext(), getString(R.string.title_text_error), getString(R.string.general_text_noInternet));
				}
			}
		});

		return view;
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

		// When not linked, the screen asks the container for the parent and never registers, so
		// none of the handlers below run for it.
		if (!SettingsPrefs.isLinked()) {
			EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.SETTINGS_PARENT_TAG, false));
		} else {

			// Guarded because EventBus throws on a second register of the same subscriber.
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}

			updateUI();

			// The toolbar and back icon take the SOS mode look here at start, and again on each
			// SOSUpdatedEvent.
			SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[]{ivBack});
		}
	}

	@Override
	public void onStop() {
		L.i(TAG, "onStop");

		// Handlers stop with the fragment; onStart registers again only if the device is still
		// linked.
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

		if (context != null) {
			// The null check covers views not yet bound; the three text fields are set together.
			if (tvMyZoleoDeviceIMEIValue != null) {
				tvMyZoleoDeviceIMEIValue.setText(SettingsPrefs.getMyZoleoAuthedIMEI());
				tvMyZoleoEmailAddressValue.setText(SettingsPrefs.myZoleoEmail);
				tvMyZoleoSMSNumberValue.setText(SettingsPrefs.myZoleoSMS);
			}

			L.d(TAG, "Determining whether to display device settings: " +
					"\nConnected: \t" + BLEManager.getInstance(getContext()).isConnected() +
					"\nConnected IMEI: \t" + SettingsPrefs.getMyConnectedZoleoIMEI() +
					"\nAuthed IMEI: \t" + SettingsPrefs.getMyZoleoAuthedIMEI());
			// The bottom padding is ZoleoUtils.STATUSBAR_MARGIN_DP while linked and 0 otherwise.
			ViewUtils.setViewBottomPadding(context, (SettingsPrefs.isLinked()) ? ZoleoUtils.STATUSBAR_MARGIN_DP : 0, clMyLinkedZoleoDevice);
		}
	}

	@Subscribe
	public void onStatusBarVisibilityChangedEvent(StatusBarVisibilityChangedEvent event) {
		L.i(TAG, "received onStatusBarVisibilityChangedEvent: visibility: " + event.visibility);

		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(this::updateUI);
		}
	}

	@Subscribe
	public void onUnlinkResponseEvent(UnlinkResponseEvent event) {
		L.i(TAG, "received UnlinkResponseEvent: " + event.getCode() + ", imei: " + event.imei);

		Activity activity = getActivity();

		if (activity != null && !activity.isFinishing()) {
			// Restored whatever the result, so the user can tap unlink again after a failure.
			progressBar.setVisibility(View.GONE);
			tvMyZoleoUnlink.setVisibility(View.VISIBLE);

			// Only 204 No Content counts as success. Any other code shows a server-error alert and
			// leaves the local link in place.
			if (event.getCode() == HttpURLConnection.HTTP_NO_CONTENT) {
				// The order is: clear the local link, stop the Bluetooth host through the
				// broadcast, then send the container back to the parent screen.
				ZoleoUtils.unlink(getContext());

				L.d(TAG, "Sending stop bt connection broadcast");

				getActivity().sendBroadcast(new Intent("stop_bt_host"));

				EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.SETTINGS_PARENT_TAG, false));
			} else {
				EventBus.getDefault().post(new UserAlertEvent(getString(R.string.title_text_error), getString(R.string.general_text_errorCommunicatingWithServer)));
			}
		}
	}

	@Subscribe
	public void onNetworkAvailabilityEvent(NetworkAvailabilityEvent event) {
		L.i(TAG, "received NetworkAvailabilityEvent: " + event.available);

		Activity activity = getActivity();

		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(this::updateUI);
		}
	}

	@Subscribe
	public void onToggleTabModeEvent(ToggleTabModeEvent event) {
		L.i(TAG, "received ToggleTabModeEvent: " + event.tabMode);

		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(this::updateUI);
		}
	}

	@Subscribe
	public void onSOSUpdatedEvent(SOSUpdatedEvent event) {
		L.i(TAG, "received SOSUpdatedEvent");

		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			// Only the toolbar is redrawn here; the field values are left unchanged.
			activity.runOnUiThread(() -> SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[]{ivBack}));
		}
	}

	@Subscribe
	public void onBLEConnectedEvent(BLEConnectedEvent event) {
		L.i(TAG, "received BLEConnectedEvent: " + event.deviceMAC);

		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(this::updateUI);
		}
	}

}
