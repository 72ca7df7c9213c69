/*
 * Drives a screen that gets Bluetooth, location permission and location services ready, scans for
 * nearby devices whose names pass ZoleoUtils.isZoleoBLEDeviceName, and then shows connection and
 * linking progress. updateUI is the central step. It reads the adapter state, the permission
 * result, the GPS state and whether BLEManager is connecting or connected, then picks one panel to
 * show (setup, no-devices guide, device list or auth screen) and starts a scan when every
 * condition holds. onStart registers the EventBus subscriptions and two broadcast receivers, and
 * onStop removes them again. Every subscriber pushes its UI work onto the main thread. State
 * shared across calls is the btState and locationPermDenied fields, the device list adapter, the
 * handler's delayed tasks, the BLEManager singleton and static SettingsPrefs values.
 */
package pritenia.zoleo.tabs;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.kotlinpermissions.KotlinPermissions;
import com.polidea.rxandroidble2.exceptions.BleScanException;

import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.ble.BLEManager;
import pritenia.ble.BTStateChangeReceiver;
import pritenia.ble.BTUtils;
import pritenia.ble.events.AuthMessageSentEvent;
import pritenia.ble.events.BLEConnectRequestEvent;
import pritenia.ble.events.BLEConnectedEvent;
import pritenia.ble.events.BLEDeviceFoundEvent;
import pritenia.ble.events.BLEDisconnectedExceptionEvent;
import pritenia.ble.events.BLEScanExceptionEvent;
import pritenia.ble.events.BLEScanStateChangedEvent;
import pritenia.ble.events.BLEStateChangedEvent;
import pritenia.core.Events.GPSModeChangedEvent;
import pritenia.core.Events.NetworkAvailabilityEvent;
import pritenia.core.GPSPermission;
import pritenia.core.GPSUtils;
import pritenia.core.L;
import pritenia.core.LocationModeChangedReceiver;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.core.SystemUtils;
import pritenia.core.ZoleoBatteryPowerState;
import pritenia.core.ZoleoSatelliteRSSIAndState;
import pritenia.zoleo.BLEService;
import pritenia.zoleo.R;
import pritenia.zoleo.ZoleoDetails;
import pritenia.zoleo.events.AuthTransportMethodUpdatedEvent;
import pritenia.zoleo.events.DeviceFWUpdatedEvent;
import pritenia.zoleo.events.InitiateBLEScanIfReadyEvent;
import pritenia.zoleo.events.ToggleTabModeEvent;
import pritenia.zoleo.events.UpdateStatusBarUIEvent;
import pritenia.zoleo.utils.AlertUtils;
import pritenia.zoleo.utils.ServiceUtils;
import pritenia.zoleo.utils.ZoleoUtils;

public class ZoleoFragment extends Fragment {
    static final String TAG = ZoleoFragment.class.getSimpleName();

    private ConstraintLayout clAuthScreen;
    private NestedScrollView svBLEDevices;
    private ScrollView svBLESetup, svBLENoDevices;
    private TextView tvNoBTSupport, tvFirmwareVersion, tvConnectingTo, tvLinkingStatus, tvSatelliteGuideDescription;
    private TextView tvAuthBatteryPercentValue;
    private RelativeLayout rlAuthBatteryInfo, rlAuthSignalInfo;
    private Button btnCancelBTConnection, btnLearnMore, btnRetry;
    private ImageView ivAuthBattery, ivAuthSatSignal, ivScan;
    private ProgressBar scanProgressBar, connectionProgressBar;

    private TextView tvBTStateDescription, tvLocationPermissionDescription, tvGPSStateDescription;
    private Button btnEnableBT, btnPermitLocation, btnEnableGPS, btnPermitLocationSettings;

    /**
     * Registered in onStart only on API 23 and later but unregistered on every onStop; the
     * try/catch there absorbs the exception unregisterReceiver throws when the receiver was never
     * registered.
     */
    private final BroadcastReceiver locationProviderChangedReceiver = new LocationModeChangedReceiver();
    private final BTStateChangeReceiver btStateChangeReceiver = new BTStateChangeReceiver();
    private DeviceListAdapter deviceListAdapter;
    /**
     * Last known adapter state; updateUI overwrites it from the adapter on each call and replaces
     * it with STATE_CONNECTING while BLEManager reports a connect in progress, so its switch
     * treats a running connect like Bluetooth being on.
     */
    private int btState = BluetoothAdapter.STATE_OFF;
    /**
     * Set to true only by the permission dialog's "forever denied" callback; it is passed to
     * GPSUtils.determineGPSPermission on every updateUI and canScan call.
     */
    private boolean locationPermDenied;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment;
     * every delayed task posted on it is removed in onStop.
     */
    private Handler handler = new Handler();

    public static ZoleoFragment newInstance() {
        return new ZoleoFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_zoleo, container, false);

        svBLESetup = v.findViewById(R.id.svBLESetup);
        svBLENoDevices = v.findViewById(R.id.svBLENoDevices);
        tvNoBTSupport = v.findViewById(R.id.tvNoBTSupport);
        tvFirmwareVersion = v.findViewById(R.id.tvFirmwareVersion);
        scanProgressBar = v.findViewById(R.id.progressBar);
        connectionProgressBar = v.findViewById(R.id.connectionProgressBar);
        tvConnectingTo = v.findViewById(R.id.tvConnectingTo);
        btnCancelBTConnection = v.findViewById(R.id.btnCancelBTConnection);
        btnLearnMore = v.findViewById(R.id.btnLearnMore);
        rlAuthBatteryInfo = v.findViewById(R.id.rlAuthBatteryInfo);
        rlAuthSignalInfo = v.findViewById(R.id.rlAuthSignalInfo);
        tvAuthBatteryPercentValue = v.findViewById(R.id.tvAuthBatteryPercentValue);
        tvLinkingStatus = v.findViewById(R.id.tvLinkingStatus);
        tvSatelliteGuideDescription = v.findViewById(R.id.tvSatelliteGuideDescription);
        ivAuthBattery = v.findViewById(R.id.ivAuthBattery);
        ivAuthSatSignal = v.findViewById(R.id.ivAuthSatSignal);
        btnRetry = v.findViewById(R.id.btnRetry);

        ivScan = v.findViewById(R.id.ivScan);
        // Tapping the scan icon empties the list and re-runs updateUI, which can start a fresh
        // scan when all conditions hold and no scan is already running.
        ivScan.setOnClickListener(view -> {
            deviceListAdapter.clear();
            updateUI();
        });

        btnEnableBT = v.findViewById(R.id.btnEnableBT);
        btnPermitLocation = v.findViewById(R.id.btnPermitLocation);
        btnEnableGPS = v.findViewById(R.id.btnEnableGPS);
        btnPermitLocationSettings = v.findViewById(R.id.btnPermitLocationSettings);
        tvBTStateDescription = v.findViewById(R.id.tvBTStateDescription);
        tvLocationPermissionDescription = v.findViewById(R.id.tvLocationPermissionDescription);
        tvGPSStateDescription = v.findViewById(R.id.tvGPSStateDescription);

        btnLearnMore.setOnClickListener((view) -> {
            SystemUtils.openLink(getString(R.string.zoleo_text_learnMoreURL), getContext());
        });

        // If enableBT throws SecurityException, the button is shown again and the user is told to
        // turn Bluetooth on in system settings; otherwise the button is hidden and a later state
        // change refreshes the UI.
        btnEnableBT.setOnClickListener((view) -> {
            try {
                BTUtils.enableBT(true);
                btnEnableBT.setVisibility(View.GONE);
            } catch (SecurityException e) {
                e.printStackTrace();
                btnEnableBT.setVisibility(View.VISIBLE);
                AlertUtils.showOKDialog(getContext(), getString(R.string.title_text_error), "Unable to turn on BT, please enable it manually through your system settings");
            }
        });
        btnPermitLocation.setOnClickListener((view) -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Both the accepted and the plain denied callbacks reset locationPermDenied to
                // false; only onForeverDenied sets it to true, which makes updateUI offer the
                // system settings button instead of asking again.
                KotlinPermissions.with(activity)
                        .permissions(Manifest.permission.ACCESS_COARSE_LOCATION)
                        .onAccepted(permissionsResult -> {
                            // Permission accepted
                            locationPermDenied = false;
                            updateUI();
                        })
                        .onDenied(permissionsResult -> {
                            // Permission denied
                            locationPermDenied = false;
                            updateUI();
                        })
                        .onForeverDenied(permissionsResult -> {
                            // Permission denied and set not to ask again
                            locationPermDenied = true;
                            updateUI();
                            // The context is captured while the fragment is attached, so the
                            // dialog's settings action does not depend on getContext() later; the
                            // action still skips the call when it is null.
                            Context context = getContext();
                            AlertUtils.showOKCancelDialogWithAction(getContext(),
                                    getString(R.string.permission_text_locationPermissionRequired),
                                    getString(R.string.permission_text_locationPermanentlyDenied),
                                    getString(R.string.permission_text_openSettings),
                                    getString(R.string.general_text_cancel),
                                    () -> {
                                        if (context != null) {
                                            SystemUtils.openSettings(context);
                                        }
                                    },
                                    null);
                        })
                        .ask();
            }
        });
        btnPermitLocationSettings.setOnClickListener((view) -> {
            if (getContext() != null) {
                SystemUtils.openSettings(getContext());
            }
        });
        btnRetry.setOnClickListener((view) -> {
            // Retry swaps the retry button back to the spinner, resends the auth message and
            // refreshes the linking text for the active auth method.
            connectionProgressBar.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.GONE);
            ZoleoUtils.sendAuthMO(getContext(), 0);
            updateAuthTransportText();
        });
        btnEnableGPS.setOnClickListener((view) -> {
            // Builds a one-shot location settings check for a low-power request;
            // setAlwaysShow(true) marks location as required for the resolution dialog Play
            // services may show.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            Context context = getContext();
            if (context != null) {
                final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(@Nullable Bundle bundle) {
                                L.d(TAG, "google API client connected");
                            }

                            @Override
                            public void onConnectionSuspended(int cause) {
                                L.d(TAG, "google API client connection suspended");
                            }
                        })
                        .addOnConnectionFailedListener(connectionResult -> {
                            L.d(TAG, "google API client connection failed");
                        })
                        .build();
                // connect() is asynchronous; the settings check is queued right after it, and the
                // client is disconnected in the result callback only if it reports being
                // connected.
                googleApiClient.connect();

                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(locationSettingsResult -> {
                    final Status status = locationSettingsResult.getStatus();
                    // Only SUCCESS and RESOLUTION_REQUIRED are handled; any other status code
                    // falls through with nothing but the client disconnect.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS: {
                            L.i(TAG, "Location settings result success");
                            // All location settings are satisfied. The client can initialize location requests here.
                            break;
                        }
                        // The system dialog is started on the host activity with request code
                        // 1000; this fragment does not read that result and is refreshed through
                        // GPSModeChangedEvent instead.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                            try {
                                // Show the dialog by calling startResolutionForResult()
                                status.startResolutionForResult(getActivity(), 1000);
                            } catch (IntentSender.SendIntentException e) {
                                L.s(TAG, "GPS Start resolution failed", e);
                            }
                            break;
                        }
                    }
                    if (googleApiClient.isConnected()) {
                        googleApiClient.disconnect();
                    }
                });
            }
        });

        // Cancelling disconnects, sends the "stop_bt_host" broadcast and clears the remembered MAC
        // address both in the static SettingsPrefs field and in saved prefs, so
        // onBLEDeviceFoundEvent no longer matches a found device and will not reconnect to it on
        // its own.
        btnCancelBTConnection.setOnClickListener((view) -> {
            L.d(TAG, "Connection cancelled by user");
            Activity activity = getActivity();
            if (activity != null) {
                BLEManager.getInstance(getContext()).disconnect();
                activity.sendBroadcast(new Intent("stop_bt_host"));
                Prefs prefs = new Prefs(activity.getApplicationContext());
                SettingsPrefs.lastBTMacAddress = "";
                prefs.saveString("lastBTMacAddress", "");
                // updateUI is deferred 2000 ms, so connection state is read after the disconnect
                // has had that long; onStop removes this task if it runs first.
                handler.postDelayed(() -> {
                    L.v(TAG, "Re-scanning after connection cancelled by user");
                    updateUI();
                }, 2000);
            }
        });

        svBLEDevices = v.findViewById(R.id.svBLEDevices);
        clAuthScreen = v.findViewById(R.id.clAuthScreen);

        RecyclerView devicesList = v.findViewById(R.id.rvDevices);
        devicesList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is built here, so handlers that touch deviceListAdapter before onCreateView
        // would find it null; checkForNoDevices guards against that case.
        deviceListAdapter = new DeviceListAdapter(getContext());
        devicesList.setAdapter(deviceListAdapter);

        return v;
    }

    /**
     * Maps the active auth method to linking text: 2 gets the satellite text and shows the
     * satellite guide, 1 gets the internet text, and 0 gets the generic request text; any other
     * value leaves the text and guide as they were.
     */
    private void updateAuthTransportText() {
        L.v(TAG, "updateAuthTransportText() ActiveAuthMethod -> " + ZoleoDetails.getActiveAuthMethod());
        if (ZoleoDetails.getActiveAuthMethod() == 2) {
            L.v(TAG, "updateAuthTransportText() setting text to via satellite");
            tvLinkingStatus.setText(getString(R.string.authentication_text_sendingLinkRequest));
            tvSatelliteGuideDescription.setVisibility(View.VISIBLE);
        } else if (ZoleoDetails.getActiveAuthMethod() == 1) {
            L.v(TAG, "updateAuthTransportText() setting text to via internet");
            tvLinkingStatus.setText(getString(R.string.authentication_text_sendingLinkRequestViaInternet));
            tvSatelliteGuideDescription.setVisibility(View.GONE);
        } else if (ZoleoDetails.getActiveAuthMethod() == 0) {
            L.v(TAG, "updateAuthTransportText() setting text to via any - determining best");
            tvLinkingStatus.setText(getString(R.string.authentication_text_sendingFollowMeRequest));
            tvSatelliteGuideDescription.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        L.v(TAG, "onStart");

        // Checked first because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        Context context = getContext();
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                L.d(TAG, "Marshmallow+ detected, registering gps state change receiver");
                context.registerReceiver(locationProviderChangedReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
            }
            L.i(TAG, "Registering BT State change receiver");
            IntentFilter btStateChangeIntentFilter = new IntentFilter();
            btStateChangeIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Connection state broadcasts go to the same receiver as adapter on/off changes.
            btStateChangeIntentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            context.registerReceiver(btStateChangeReceiver, btStateChangeIntentFilter);
        }

        // Runs after registration, so the screen shows the current state and later changes arrive
        // through the receivers and events.
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        L.v(TAG, "onResume");
    }

    @Override
    public void onStop() {
        L.v(TAG, "onStop");

        // Mirrors onStart. Subscribers, receivers, any running scan and every pending handler task
        // are all dropped, so no delayed reconnect or rescan fires while the fragment is stopped.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        Context context = getContext();
        if (context != null) {
            try {
                context.unregisterReceiver(locationProviderChangedReceiver);
            } catch (Exception e) {
                e.printStackTrace();
                L.e(TAG, "Failed to unregister location receiver");
            }
            try {
                context.unregisterReceiver(btStateChangeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
                L.e(TAG, "Failed to unregister bt receiver");
            }

            BLEManager.getInstance(context).stopScanning("ZoleoFragment->onStop");
        }

        if (handler != null) {
            // A null token removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        L.v(TAG, "onDestroy");

        super.onDestroy();
    }

    private void updateUI() {
        final FragmentActivity activity = getActivity();
        L.i(TAG, "updateUI called, activity attached? " + (activity == null));
        // Events can arrive after detach; without an activity the views are not touched.
        if (activity == null) {
            return;
        }

        boolean bleReady = false, gpsReady = false;
        int locationPermission;

        // Without an adapter only the "no Bluetooth" message shows and the method returns before
        // reading permission, GPS or connection state.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            L.i(TAG, "BT not supported");
            tvNoBTSupport.setVisibility(View.VISIBLE);
            svBLESetup.setVisibility(View.GONE);
            svBLENoDevices.setVisibility(View.GONE);
            svBLEDevices.setVisibility(View.GONE);
            return;
        } else {
            L.i(TAG, "BT Supported");
        }

        // Location permission UI updates
        locationPermission = GPSUtils.determineGPSPermission(getContext(), locationPermDenied);
        // GRANTED hides all permission prompts, DENIED offers the in-app request button and
        // PERMANENTLY_DENIED offers the system settings button with its explanation.
        switch (locationPermission) {
            case GPSPermission.GPS_PERMISSION_GRANTED:
                btnPermitLocation.setVisibility(View.GONE);
                btnPermitLocationSettings.setVisibility(View.GONE);
                tvLocationPermissionDescription.setVisibility(View.GONE);
                break;
            case GPSPermission.GPS_PERMISSION_DENIED:
                btnPermitLocation.setVisibility(View.VISIBLE);
                btnPermitLocationSettings.setVisibility(View.GONE);
                tvLocationPermissionDescription.setText(R.string.zoleo_text_locationDenied);
                break;
            case GPSPermission.GPS_PERMISSION_PERMANENTLY_DENIED:
                btnPermitLocation.setVisibility(View.GONE);
                btnPermitLocationSettings.setVisibility(View.VISIBLE);
                tvLocationPermissionDescription.setVisibility(View.VISIBLE);
                tvLocationPermissionDescription.setText(R.string.zoleo_text_locationPermanentlyDenied);
                break;
        }

        // BluetoothAdapter.getState only returns OFF, TURNING_ON, ON or TURNING_OFF; CONNECTING
        // and CONNECTED reach the switch below only through the override that follows.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            btState = BluetoothAdapter.getDefaultAdapter().getState();
        }

        if (BLEManager.getInstance(getContext()).isConnecting()) {
            btState = BluetoothAdapter.STATE_CONNECTING;
        }

        switch (btState) {
            // Off or turning off stops any scan, drops the connection and offers the enable
            // button; turning on only shows a message; bleReady becomes true only for on,
            // connecting or connected.
            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_OFF:
                stopScanAndDisconnect();
                btnEnableBT.setVisibility(View.VISIBLE);
                tvBTStateDescription.setVisibility(View.VISIBLE);
                tvBTStateDescription.setText(R.string.zoleo_text_bluetoothIsOff);
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                btnEnableBT.setVisibility(View.GONE);
                tvBTStateDescription.setVisibility(View.VISIBLE);
                tvBTStateDescription.setText(R.string.zoleo_text_bluetoothIsTurningOn);
                break;
            case BluetoothAdapter.STATE_ON:
            case BluetoothAdapter.STATE_CONNECTING:
            case BluetoothAdapter.STATE_CONNECTED:
                btnEnableBT.setVisibility(View.GONE);
                tvBTStateDescription.setVisibility(View.GONE);
                bleReady = true;
                break;
        }

        Context context = getContext();
        if (context != null) {
            // gpsReady stays false when the context is null, which routes the call to the "not
            // ready" branch below.
            if (GPSUtils.checkGPSIsActive(context)) {
                btnEnableGPS.setVisibility(View.GONE);
                tvGPSStateDescription.setVisibility(View.GONE);
                gpsReady = true;
            } else {
                btnEnableGPS.setVisibility(View.VISIBLE);
                tvGPSStateDescription.setVisibility(View.VISIBLE);
                tvGPSStateDescription.setText(R.string.zoleo_text_gpsIsOff);
            }
        }

        // Example: Bluetooth on, GPS on, permission granted, not connecting and not connected. All
        // panels are hidden, checkForNoDevices then shows either the guide or the list depending
        // on the adapter count, and a scan starts unless one is running. While connecting or
        // connected, the auth screen is shown instead.
        if (bleReady && gpsReady && locationPermission == GPSPermission.GPS_PERMISSION_GRANTED) {
            updateScanUI();
            if (btState != BluetoothAdapter.STATE_CONNECTING
                    && !BLEManager.getInstance(getContext()).isConnected()) {

                // The auth screen is hidden and every panel cleared first, so checkForNoDevices
                // leaves exactly one of the guide or the list visible.
                showConnectingProgress(false, null);

                // Do scan
                svBLEDevices.setVisibility(View.GONE);
                svBLENoDevices.setVisibility(View.GONE);
                svBLESetup.setVisibility(View.GONE);

                checkForNoDevices();

                L.i(TAG, "BLECharacteristic GPS and location permission ready. Calling scan. btEnabled: " + BTUtils.isBTEnabled() + ", BTState: " + btState);
                if (!BLEManager.getInstance(getContext()).isScanning()) {
                    performBTScan("UpdateUI()");
                } else {
                    L.d(TAG, "Already scanning so skipping performBTScan()");
                }
            } else {
                L.d(TAG, "Currently connecting so displaying progress");
                showConnectingProgress(true, BLEManager.getInstance(getContext()).getConnectingOrConnectedDeviceName());
                svBLEDevices.setVisibility(View.GONE);
                svBLESetup.setVisibility(View.GONE);
                svBLENoDevices.setVisibility(View.GONE);
            }
        } else {
            L.i(TAG, "Condition not satisfied. Unable to scan: bleReady: " + bleReady + ", BTState: " + btState + ", gpsReady: " + gpsReady + ", locationPermission: " + locationPermission);
            updateScanUI();

            // Even when a readiness check fails, a connect in progress still shows the auth screen
            // rather than the setup panel.
            if (btState == BluetoothAdapter.STATE_CONNECTING) {
                showConnectingProgress(true, BLEManager.getInstance(getContext()).getConnectingOrConnectedDeviceName());
                svBLESetup.setVisibility(View.GONE);
            } else {
                showConnectingProgress(false, null);
                svBLESetup.setVisibility(View.VISIBLE);
            }

            svBLEDevices.setVisibility(View.GONE);
            svBLENoDevices.setVisibility(View.GONE);
        }
    }

    /**
     * Three states: no scanning possible hides both controls (INVISIBLE keeps the icon's layout
     * space), an active scan shows the spinner, and idle shows the tap-to-scan icon. The early
     * return covers calls after detach or before the views exist.
     */
    private void updateScanUI() {
        L.v(TAG, "updateScanUI()");
        Activity activity = getActivity();
        if (!isAdded() || activity == null
                || activity.isFinishing()
                || ivScan == null) {
            return;
        }
        if (!canScan()) {
            scanProgressBar.setVisibility(View.GONE);
            ivScan.setVisibility(View.INVISIBLE);
        } else if (BLEManager.getInstance(getContext()).isScanning()) {
            scanProgressBar.setVisibility(View.VISIBLE);
            ivScan.setVisibility(View.INVISIBLE);
        } else {
            ivScan.setVisibility(View.VISIBLE);
            scanProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the same readiness that updateUI checks, without touching any view or the btState
     * field, and adds one rule: a live connection returns false even when everything else is
     * ready.
     */
    private boolean canScan() {
        L.d(TAG, "Checking if we can scan");
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            L.e(TAG, "Can't scan, no bt adapter");
            return false;
        }
        if (BLEManager.getInstance(getContext()).isConnected()) {
            L.e(TAG, "Can't scan, currently connected");
            return false;
        }
        boolean btSupported = BluetoothAdapter.getDefaultAdapter() != null;

        // This local shadows the btState field, so this check never changes the state updateUI
        // keeps.
        int btState = BluetoothAdapter.getDefaultAdapter().getState();

        if (BLEManager.getInstance(getContext()).isConnecting()) {
            btState = BluetoothAdapter.STATE_CONNECTING;
        }

        boolean btOn = false;
        switch (btState) {
            case BluetoothAdapter.STATE_CONNECTED:
            case BluetoothAdapter.STATE_CONNECTING:
            case BluetoothAdapter.STATE_ON:
                btOn = true;
        }

        boolean gpsOn = false;
        Context context = getContext();
        if (context != null) {
            if (GPSUtils.checkGPSIsActive(context)) {
                gpsOn = true;
            }
        }

        // Permission uses the same locationPermDenied flag as updateUI, so both agree on denied
        // versus permanently denied.
        boolean gpsPermitted = GPSUtils
                .determineGPSPermission(getContext(), locationPermDenied) == GPSPermission.GPS_PERMISSION_GRANTED;

        L.i(TAG, "canScan: "
                + "btSupported -> " + btSupported
                + ", btOn -> " + btOn
                + ", gpsOn -> " + gpsOn
                + ", gpsPermitted -> " + gpsPermitted);

        return (btSupported && btOn && gpsOn && gpsPermitted);
    }

    /**
     * When shown, the label combines the connecting string with the given name, or BLEManager's
     * device name when the name is null. Scan controls and auth details are refreshed before the
     * auth screen becomes visible.
     */
    private void showConnectingProgress(boolean show, String name) {
        if (show) {
            L.d(TAG, "Showing connecting progress to: " + name);

            tvConnectingTo.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.authentication_text_connectedToIMEI), name != null ? name : BLEManager.getInstance(getContext()).getConnectingOrConnectedDeviceName()));
            updateScanUI();
            updateAuthUI();

            clAuthScreen.setVisibility(View.VISIBLE);
        } else {
            clAuthScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while connected or before the adapter exists. Otherwise it hides the auth
     * screen and shows the guide for an empty list or the device list when it has at least one
     * entry.
     */
    private void checkForNoDevices() {
        L.v(TAG, "checkForNoDevices()");

        if (!BLEManager.getInstance(getContext()).isConnected()) {
            if (deviceListAdapter != null) {
                if (deviceListAdapter.getItemCount() == 0) {
                    L.v(TAG, deviceListAdapter.getItemCount() + " no devices, showing zoleo guide");
                    svBLENoDevices.setVisibility(View.VISIBLE);
                    showConnectingProgress(false, null);
                    svBLEDevices.setVisibility(View.GONE);
                } else {
                    L.v(TAG, deviceListAdapter.getItemCount() + " devices exist, showing imei label");
                    svBLENoDevices.setVisibility(View.GONE);
                    showConnectingProgress(false, null);
                    svBLEDevices.setVisibility(View.VISIBLE);
                }
            }
        } else {
            L.v(TAG, "Connected, so ignoring UI update");
        }
    }

    /**
     * Called only from updateUI when the adapter is off or turning off, so a scan or connection
     * does not outlive Bluetooth.
     */
    private void stopScanAndDisconnect() {
        L.d(TAG, "BT off, cleanupServiceDeviceState and stop scanning");

        BLEManager.getInstance(getContext()).stopScanning("ZoleoFragment->stopScanAndDisconnect");
        BLEManager.getInstance(getContext()).disconnect();
    }

    /**
     * Scans only when the current tab is ZOLEO_TAB_NOT_CONNECTED, or when a non-empty MAC is
     * remembered and nothing is connected. Example: remembered MAC "" on another tab gives no
     * scan. When a scan does start, the list is emptied and the guide shown first so stale entries
     * do not appear. The scan controls refresh in either case.
     */
    private void performBTScan(String requestedBy) {
        L.v(TAG, "performBTScan() requested from : " + requestedBy);
        Context context = getContext();
        if (context != null) {
            if (MainTab.currentTab == MainTab.ZOLEO_TAB_NOT_CONNECTED
                    || (SettingsPrefs.lastBTMacAddress != null
                    && !"".equals(SettingsPrefs.lastBTMacAddress)
                    && !BLEManager.getInstance(context).isConnected())) {
                L.d(TAG, "performBTScan() - lastBTMacAddress: " + SettingsPrefs.lastBTMacAddress);
                if (!BLEManager.getInstance(getContext()).isScanning()) {
                    deviceListAdapter.clear();
                    checkForNoDevices();
                    BLEManager.getInstance(getContext()).scan("performBTScan", false);
                }
                updateScanUI();
            }
        }
    }

    /**
     * Fills the auth screen from ZoleoDetails. A battery level of -1 hides the percentage and
     * icon. The icon bucket follows the level, for example 25 gives battery_ind_2, unless the
     * device is charging. The linking-or-retry decision follows. getString on a detached fragment
     * throws IllegalStateException, which the catch absorbs.
     */
    private void updateAuthUI() {
        L.v(TAG, "updateAuthUI() ActiveAuthMethod -> " + ZoleoDetails.getActiveAuthMethod());
        try {
            if (!this.isAdded()) {
                return;
            }
            // A null view field means onCreateView has not run yet, so there is nothing to fill.
            if (rlAuthBatteryInfo == null) {
                L.e(TAG, "Fragment not added, UpdateAuthUi skipped");
                return;
            }

            if (ZoleoDetails.getBatteryLevel() != -1) {
                tvAuthBatteryPercentValue.setText(String.format("%s%%", ZoleoDetails.getBatteryLevel()));
                tvAuthBatteryPercentValue.setVisibility(View.VISIBLE);
                ivAuthBattery.setVisibility(View.VISIBLE);
            } else {
                tvAuthBatteryPercentValue.setVisibility(View.INVISIBLE);
                ivAuthBattery.setVisibility(View.INVISIBLE);
            }

            // Charging state 3 shows the charging icon
            if (ZoleoDetails.getBatteryPowerState().getBatteryChargingState() != ZoleoBatteryPowerState.CHARGE_IS_CHARGING) {
                if (ZoleoDetails.getBatteryLevel() <= 10) {
                    ivAuthBattery.setImageResource(R.drawable.battery_ind_1);
                } else if (ZoleoDetails.getBatteryLevel() <= 30) {
                    ivAuthBattery.setImageResource(R.drawable.battery_ind_2);
                } else if (ZoleoDetails.getBatteryLevel() <= 60) {
                    ivAuthBattery.setImageResource(R.drawable.battery_ind_3);
                } else if (ZoleoDetails.getBatteryLevel() <= 90) {
                    ivAuthBattery.setImageResource(R.drawable.battery_ind_4);
                } else {
                    ivAuthBattery.setImageResource(R.drawable.battery_ind_5);
                }
            } else {
                ivAuthBattery.setImageResource(R.drawable.battery_ind_chg);
            }

            // The linking UI shows when the satellite modem is on or the auth method is not 2;
            // only method 2 with the modem not on can reach the retry path.
            if (ZoleoDetails.getSatelliteConnectionStatus() == ZoleoSatelliteRSSIAndState.SATELLITE_MODEM_ON
                    || (ZoleoDetails.getActiveAuthMethod() != 2)) {
                setAuthUILinking();
            } else {
                L.v(TAG, "SettingsPrefs.isLinked(): " + SettingsPrefs.isLinked());
                L.v(TAG, "SettingsPrefs.authMOBLEMessageId: " + Arrays.toString(SettingsPrefs.authMOBLEMessageId));

                // Show retry once more than 20 seconds have passed since the BLE connect
                if (BLEManager.getInstance(getContext()).getConnectTime() != 0 && (System.currentTimeMillis() - BLEManager.getInstance(getContext()).getConnectTime()) > 20000L) {
                    L.d(TAG, "Modem off and over retry prevention time frame so displaying retry");
                    L.d(TAG, "Connect time: " + BLEManager.getInstance(getContext()).getConnectTime() + ", now: " + System.currentTimeMillis());
                    btnRetry.setVisibility(View.VISIBLE);
                    connectionProgressBar.setVisibility(View.GONE);
                    tvLinkingStatus.setText(getString(R.string.authentication_text_linkFailed));

                } else {
                    L.d(TAG, "Modem off but still within auth retry prevention time frame so ignoring");
                    L.d(TAG, "Connect time: " + BLEManager.getInstance(getContext()).getConnectTime() + ", now: " + System.currentTimeMillis());
                    setAuthUILinking();
                }

                rlAuthSignalInfo.setVisibility(View.GONE);
            }

            tvFirmwareVersion.setText(SettingsPrefs.zoleoFWVersion);
        } catch (IllegalStateException e) {
            L.e(TAG, "IllegalStateException!" + e.getMessage());
        }
    }

    /**
     * Shows the spinner and signal info and hides retry. "Waiting for response" applies only when
     * the pending auth accession number equals the sent one on method 2; the null check keeps the
     * Integer from unboxing null.
     */
    private void setAuthUILinking() {
        rlAuthSignalInfo.setVisibility(View.VISIBLE);
        btnRetry.setVisibility(View.GONE);
        connectionProgressBar.setVisibility(View.VISIBLE);

        if (SettingsPrefs.authMOAccessionNumber != null
                && SettingsPrefs.authMOAccessionNumber.intValue() == SettingsPrefs.authMOSentAccessionNumber
                && ZoleoDetails.getActiveAuthMethod() == 2) {
            tvLinkingStatus.setText(getString(R.string.authentication_text_waitingForLinkResponse));
            tvSatelliteGuideDescription.setVisibility(View.VISIBLE);
        } else {
            updateAuthTransportText();
        }

        // RSSI 1 and 2 map to their own icons, 3 to 5 share the top icon, and any other value,
        // including 0, negatives or anything above 5, shows the empty signal icon.
        switch (ZoleoDetails.getSatelliteRSSI()) {
            case 1:
                ivAuthSatSignal.setImageResource(R.drawable.signal_ind_1);
                break;
            case 2:
                ivAuthSatSignal.setImageResource(R.drawable.signal_ind_2);
                break;
            case 3:
            case 4:
            case 5:
                ivAuthSatSignal.setImageResource(R.drawable.signal_ind_3);
                break;
            default:
                ivAuthSatSignal.setImageResource(R.drawable.signal_ind_0);
                break;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onGPSModeChangedEvent(GPSModeChangedEvent event) {
        L.i(TAG, "GPSModeChangedEvent received");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(this::updateUI);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onBTStateChangedEvent(BLEStateChangedEvent event) {
        // updateUI reads the adapter state again, so the value stored here is overwritten when it
        // runs unless a connect is in progress.
        L.i(TAG, "received BLEStateChangedEvent: " + event.state);
        btState = event.state;
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(this::updateUI);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onBLEDeviceFoundEvent(final BLEDeviceFoundEvent event) {
        // Devices with no name or a non-matching name are dropped before any UI work.
        if (event.bleDevice.getName() == null || !ZoleoUtils.isZoleoBLEDeviceName(event.bleDevice.getName())) {
            return;
        }
        L.i(TAG, "Received BLEDeviceFoundEvent: " + event.bleDevice.getName() + " [" + event.bleDevice.getMacAddress() + "] - " + event.bleDevice.getRssi());
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                // Adding to the list runs on the UI thread, and checkForNoDevices then swaps the
                // guide for the list on the first device found.
                deviceListAdapter.add(event.bleDevice);
                checkForNoDevices();

                // Auto-connects only to the remembered MAC address, and only when BLEService is
                // not running and BLEManager is neither connected nor connecting. The auth flag is
                // cleared before the connect starts.
                if (event.bleDevice.getMacAddress().equals(SettingsPrefs.lastBTMacAddress)) {
                    if (!ServiceUtils.isServiceRunning(getContext(), BLEService.class)) {
                        L.d(TAG, "Address matches and ble service is not running, checking if can connect");
                        if (!BLEManager.getInstance(getContext()).isConnectedOrConnecting()) {
                            L.d(TAG, "Not connecting or connected, so requesting connect");
                            ZoleoDetails.setDeviceAuth(false);
                            BLEManager.getInstance(activity.getApplicationContext()).connect(event.bleDevice.getMacAddress(), false, "ZoleoFragment -> BLEDeviceFoundEvent");
                            updateUI();
                        } else {
                            L.e(TAG, "Already connected or connecting, skipping connect request for ble device found");
                        }
                    }
                }
            });
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onInitiateBLEScanIfReadyEvent(InitiateBLEScanIfReadyEvent event) {
        L.i(TAG, "received InitiateBLEScanIfReadyEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Only rebuilds the list and re-runs updateUI when BLEManager is neither connected nor
            // connecting; otherwise the request is ignored.
            if (!BLEManager.getInstance(activity.getApplicationContext()).isConnectedOrConnecting()) {
                activity.runOnUiThread(() -> {
                    deviceListAdapter.clear();
                    checkForNoDevices();
                    updateUI();
                });
            } else {
                L.d(TAG, "Connected or connecting so skipping ble scan request");
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onBLEScanStateChangedEvent(final BLEScanStateChangedEvent event) {
        L.i(TAG, "received BLEScanStateChangedEvent: " + event.scanState);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Only the scan icon and spinner need refreshing when the scan state changes.
            activity.runOnUiThread(this::updateScanUI);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onBLEConnectRequestEvent(BLEConnectRequestEvent event) {
        L.i(TAG, "received BLEConnectRequestEvent: " + event.device.getName());
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // The connect time is stamped before the UI work is queued; updateAuthUI uses it to
            // time the 20 second window before offering retry.
            BLEManager.getInstance(activity.getApplicationContext()).setConnectTime(System.currentTimeMillis());

            activity.runOnUiThread(() -> {
                L.d(TAG, "Cancelling scans due to connection");
                // The scan is stopped before the connect begins, and the auth screen replaces the
                // setup and device list panels.
                BLEManager.getInstance(getContext()).stopScanning("ZoleoFragment->BLEConnectRequestEvent");
                showConnectingProgress(true, event.device.getName());
                svBLESetup.setVisibility(View.GONE);
                svBLEDevices.setVisibility(View.GONE);
                updateScanUI();
                ZoleoDetails.setDeviceAuth(false);
                BLEManager.getInstance(activity.getApplicationContext()).connect(event.device.getMacAddress(), false, "ZoleoFragment -> BLEConnectRequestEvent");

            });
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onBLEConnectedEvent(BLEConnectedEvent event) {
        L.i(TAG, "received BLEConnectedEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(this::updateUI);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onBLEDisconnectedExceptionEvent(BLEDisconnectedExceptionEvent event) {
        L.i(TAG, "received BLEDisconnectedExceptionEvent: " + event.deviceMAC + ", already connected -> "
                + event.isBleAlreadyConnectedError + ", event.isBleGatt133Error -> " + event.isBleGatt133Error);

        // ivScan is only set in onCreateView, so a null value means no views exist yet to update.
        if (ivScan == null) {
            /* View not created yet */
            return;
        }

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {

            // None of this handling runs while BLEService is running.
            if (!ServiceUtils.isServiceRunning(getContext(), BLEService.class)) {
                // A GATT 133 error waits 5000 ms, then disconnects and reconnects to the MAC
                // carried by the event.
                if (event.isBleGatt133Error) {
                    handler.postDelayed(() -> {
                        L.e(TAG, "Disconnecting failed GATT133 connection: " + event.deviceMAC);
                        BLEManager.getInstance(getContext()).disconnect();
                        L.e(TAG, "Attempting to reconnect for failed GATT133 connection: " + event.deviceMAC);
                        BLEManager.getInstance(getContext()).connect(event.deviceMAC, false, "onBLEDisconnectedExceptionEvent");
                    }, 5000);

                } else if (event.isBleAlreadyConnectedError) {
                    L.v(TAG, "Handling BLEAlreadyConnectedError, disconnecting and trying again in 3000ms");
                    // An already-connected error disconnects right away, then reconnects after
                    // 3000 ms to the remembered MAC address (not the event's), but only if the
                    // adapter is on by then.
                    BLEManager.getInstance(getContext()).disconnect();
                    handler.postDelayed(() -> {
                        L.d(TAG, "Connecting to: " + SettingsPrefs.lastBTMacAddress);
                        if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                            L.d(TAG, "Performing auto connect and wait 1");
                            BLEManager.getInstance(getContext()).connect(SettingsPrefs.lastBTMacAddress, false, "ZoleoFragment -> BLEAlreadyConnectedException");
                        }
                    }, 3000);
                } else {
                    // Any other disconnect falls back to a fresh scan when canScan's conditions
                    // all hold.
                    activity.runOnUiThread(() -> {
                        if (canScan()) {
                            performBTScan("onBLEDisconnectedExceptionEvent");
                        } else {
                            L.d(TAG, "Skipping scan because conditions are not met");
                        }
                    });
                }
            } else {
                L.d(TAG, "Service running so ignoring BLEDisconnectedExceptionEvent");
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onUpdateStatusBarUIEvent(UpdateStatusBarUIEvent event) {
        L.i(TAG, "received UpdateStatusBarUIEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Status bar updates only refresh the auth screen details, not the scan or setup
            // panels.
            activity.runOnUiThread(this::updateAuthUI);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onAuthMessageSentEvent(AuthMessageSentEvent event) {
        L.i(TAG, "received UpdateStatusBarUIEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // A sent auth message refreshes the auth screen so the linking text can move to
            // "waiting for response".
            activity.runOnUiThread(this::updateAuthUI);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onToggleTabModeEvent(ToggleTabModeEvent event) {
        L.i(TAG, "received ToggleTabModeEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // A tab mode change can change performBTScan's gate, so the whole screen is
            // re-evaluated.
            activity.runOnUiThread(this::updateUI);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onDeviceFWUpdatedEvent(DeviceFWUpdatedEvent event) {
        L.i(TAG, "received DeviceFWUpdatedEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Refreshes the auth screen, which also sets the firmware label from
            // SettingsPrefs.zoleoFWVersion.
            activity.runOnUiThread(this::updateAuthUI);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onAuthTransportMethodUpdatedEvent(AuthTransportMethodUpdatedEvent event) {
        L.i(TAG, "received AuthTransportMethodUpdatedEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Refreshes the auth screen so the linking text follows the new auth method.
            activity.runOnUiThread(this::updateAuthUI);
        }
    }

    @Subscribe
    public void onBLEScanExceptionEvent(BLEScanExceptionEvent event) {
        L.i(TAG, "received BLEScanExceptionEvent: " + event.reason);
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Only scan throttling and application registration failures are handled. The scan is
        // stopped and restarted 3000 ms later with the second scan argument set to true, while
        // performBTScan passes false; other reasons are only logged.
        if (event.reason == BleScanException.UNDOCUMENTED_SCAN_THROTTLE
                || event.reason == BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
            L.e(TAG, "Stopping scan");
            BLEManager.getInstance(activity.getApplicationContext()).stopScanning("ZoleoFragment->BLEScanException.UndocumentedScanThrottle");
            L.e(TAG, "Scan timeout, re-scanning in 3000 ms");
            if (handler != null) {
                handler.postDelayed(() -> {
                    L.e(TAG, "Re-scan triggered after 3000ms");
                    BLEManager.getInstance(activity.getApplicationContext()).scan("Scan Throttle Zoleo Fragment", true);
                }, 3000L);
            }
        }
    }

    @Subscribe
    public void onNetworkAvailabilityEvent(NetworkAvailabilityEvent event) {
        L.i(TAG, "received NetworkAvailabilityEvent: available -> " + event.available);
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // With auth method 2 active and a network available, the auth message is resent with the
        // same argument the Retry button uses.
        if (ZoleoDetails.getActiveAuthMethod() == 2 && event.available) {
            L.d(TAG, "Internet is available and current auth transport method is SBD, switching to Internet - will re-check availability");
            ZoleoUtils.sendAuthMO(getContext(), 0);
        }
    }
}
