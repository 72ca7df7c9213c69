/*
 * Shows a weather forecast built from a JSON forecast cached in preferences, and refreshes it from
 * the device location. A refresh runs from requestWeatherData (one-minute cool-down and
 * connectivity check) through getLocationAndHandlePermissions (permission and GPS checks) to
 * getLocation. Its location callback either calls the REST client or, with no network, sends the
 * request through the device connected via BLEManager. Replies arrive as EventBus events, so the
 * fragment registers in onStart and unregisters in onStop, and each handler moves to the UI thread
 * to redraw from the cache or reset the spinner. isWaitingForLocation ties the steps of one
 * refresh together.
 */
package pritenia.zoleo.tabs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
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
import com.google.gson.Gson;
import com.kotlinpermissions.KotlinPermissions;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import locationprovider.davidserrano.com.LocationProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.ble.BLEManager;
import pritenia.ble.api.BLEApi;
import pritenia.core.DateTimeUtils;
import pritenia.core.Events.GPSModeChangedEvent;
import pritenia.core.Events.NetworkAvailabilityEvent;
import pritenia.core.Events.UserAlertEvent;
import pritenia.core.GPSUtils;
import pritenia.core.L;
import pritenia.core.LocaleUtils;
import pritenia.core.NetworkUtils;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.core.SystemUtils;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.event.WeatherForecastResponseEvent;
import pritenia.rest.service.model.WeatherResponse;
import pritenia.rest.service.model.WeatherUnit;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSUtils;
import pritenia.zoleo.WeatherUtils;
import pritenia.zoleo.ZoleoDetails;
import pritenia.zoleo.events.SBDActionProgressTerminatedEvent;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.WeatherDataUpdatedEvent;
import pritenia.zoleo.utils.AlertUtils;

public class WeatherFragment extends Fragment {

    private static final String TAG = WeatherFragment.class.getSimpleName();
    /**
     * Minimum gap in milliseconds (one minute) between weather requests; requestWeatherData adds
     * it to SettingsPrefs.weatherLastUpdate to decide whether a new request may start.
     */
    private static final long WEATHER_REPEAT_TIMEOUT = 60000;
    /**
     * Timeout in milliseconds (100 seconds) handed to the LocationProvider builder in getLocation
     * as its GPS timeout.
     */
    private static final long GPS_TIMEOUT = 100000;

    /**
     * Created in onCreateView only when a context is available; updateUI and
     * requestWeatherDataBySBD read it without a null check, so both rely on onCreateView having
     * run with a context.
     */
    private Prefs preferences;

    /**
     * Formats the last-checked time with a pattern that DateTimeUtils.getBestDatePattern derives
     * from "d/MM h:mma" for the default locale.
     */
    private SimpleDateFormat sdf;
    /**
     * Pattern with date, 24-hour time and a trailing time zone, built with Locale.US so its
     * symbols do not vary with the device language; updateUI passes it with sunrisesetDisplayDF to
     * each day's sunrise and sunset formatter.
     */
    private SimpleDateFormat sunrisesetReceivedDF;
    /**
     * Twelve-hour clock with an AM/PM marker in the default locale, used for the displayed sunrise
     * and sunset times.
     */
    private SimpleDateFormat sunrisesetDisplayDF;

    /**
     * Set true by requestWeatherData when a refresh starts and cleared by getLocation before it
     * requests a location, so a second trigger for the same refresh is ignored. A permission
     * denial or a pending GPS prompt leaves it true, which lets onGPSModeChangedEvent resume the
     * lookup later.
     */
    private boolean isWaitingForLocation;

    //region views
    private ProgressBar progressBar;
    /**
     * Refresh button; every place in this class that shows progressBar hides this button, and
     * every place that hides progressBar shows it again.
     */
    private ImageView ivRefresh;
    private Toolbar toolbar;
    /**
     * Shown instead of svWeather when no forecast is cached.
     */
    private TextView tvNoWeatherData;
    private NestedScrollView svWeather;
    private TextView tvLastChecked;
    private TextView tvCity;
    private TextView tvCurrentDescription;
    private TextView tvCurrentLowValue;
    private TextView tvCurrentHighValue;
    private TextView tvCurrentFeelsLikeValue;
    private TextView tvCurrentWind;
    private ImageView ivCurrentWindBearing;
    private TextView tvCurrentRain;
    private TextView tvCurrentUV;
    private TextView tvCurrentVisibility;
    private TextView tvDay1Title;
    private TextView tvDay2Title;
    private TextView tvDay3Title;
    private TextView tvDay4Title;
    private TextView tvDay1Temperature;
    private TextView tvDay2Temperature;
    private TextView tvDay3Temperature;
    private TextView tvDay4Temperature;
    private TextView tvDay1RainPercent;
    private TextView tvDay2RainPercent;
    private TextView tvDay3RainPercent;
    private TextView tvDay4RainPercent;
    private TextView tvPrecipIntensityDay1;
    private TextView tvPrecipIntensityDay2;
    private TextView tvPrecipIntensityDay3;
    private TextView tvPrecipIntensityDay4;
    private TextView tvSunsetDay1;
    private TextView tvSunsetDay2;
    private TextView tvSunsetDay3;
    private TextView tvSunsetDay4;
    private TextView tvSunriseDay1;
    private TextView tvSunriseDay2;
    private TextView tvSunriseDay3;
    private TextView tvSunriseDay4;
    private ImageView ivCurrentIcon;
    private ImageView ivDay1Icon;
    private ImageView ivDay2Icon;
    private ImageView ivDay3Icon;
    private ImageView ivDay4Icon;
    private ImageView ivRainIconDay1;
    private ImageView ivRainIconDay2;
    private ImageView ivRainIconDay3;
    private ImageView ivRainIconDay4;
    private RecyclerView rvHourlyForecast;
    /**
     * Refilled on every updateUI call with the hourly forecast and the current unit strings.
     */
    private HourlyWeatherAdapter hourlyWeatherAdapter;
    //endregion

    private LocationProvider locationProvider;

    /**
     * Returns a fresh fragment; no arguments bundle is set, and all state is built in onCreateView
     * and onStart.
     */
    public static WeatherFragment newInstance() {
        return new WeatherFragment();
    }

    /**
     * Inflates the layout, binds the views, wires the refresh and attribution click handlers and
     * builds the date formatters; it requests no data, leaving the first refresh and the first
     * draw to onStart.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        L.i(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_weather, container, false);

        if (getContext() != null) {
            preferences = new Prefs(getContext());
        }
        sdf = new SimpleDateFormat(DateTimeUtils.getBestDatePattern(Locale.getDefault(),"d/MM h:mma") ,Locale.getDefault());

        toolbar = v.findViewById(R.id.toolbar);

        progressBar = v.findViewById(R.id.progressBar);
        ivRefresh = v.findViewById(R.id.ivRefresh);
        // A manual tap is not silent, so a cool-down refusal shows a dialog, and it passes true so
        // a failed REST reply may be retried through the device.
        ivRefresh.setOnClickListener(clickedView -> requestWeatherData(false, true));
        tvNoWeatherData = v.findViewById(R.id.tvNoWeatherData);
        svWeather = v.findViewById(R.id.svWeather);
        tvLastChecked = v.findViewById(R.id.tvLastChecked);
        tvCity = v.findViewById(R.id.tvCity);
        tvCurrentDescription = v.findViewById(R.id.tvCurrentDescription);
        tvCurrentLowValue = v.findViewById(R.id.tvCurrentLowValue);
        tvCurrentHighValue = v.findViewById(R.id.tvCurrentHighValue);
        tvCurrentFeelsLikeValue = v.findViewById(R.id.tvCurrentFeelsLikeValue);
        tvCurrentWind = v.findViewById(R.id.tvCurrentWind);
        ivCurrentWindBearing = v.findViewById(R.id.ivCurrentWindBearing);
        tvCurrentRain = v.findViewById(R.id.tvCurrentRain);
        tvCurrentUV = v.findViewById(R.id.tvCurrentUV);
        tvCurrentVisibility = v.findViewById(R.id.tvCurrentVisibility);
        tvDay1Title = v.findViewById(R.id.tvDay1Title);
        tvDay2Title = v.findViewById(R.id.tvDay2Title);
        tvDay3Title = v.findViewById(R.id.tvDay3Title);
        tvDay4Title = v.findViewById(R.id.tvDay4Title);
        tvDay1Temperature = v.findViewById(R.id.tvDay1Temperature);
        tvDay2Temperature = v.findViewById(R.id.tvDay2Temperature);
        tvDay3Temperature = v.findViewById(R.id.tvDay3Temperature);
        tvDay4Temperature = v.findViewById(R.id.tvDay4Temperature);
        tvDay1RainPercent = v.findViewById(R.id.tvDay1RainPercent);
        tvDay2RainPercent = v.findViewById(R.id.tvDay2RainPercent);
        tvDay3RainPercent = v.findViewById(R.id.tvDay3RainPercent);
        tvDay4RainPercent = v.findViewById(R.id.tvDay4RainPercent);
        tvPrecipIntensityDay1 = v.findViewById(R.id.tvPrecipIntensityDay1);
        tvPrecipIntensityDay2 = v.findViewById(R.id.tvPrecipIntensityDay2);
        tvPrecipIntensityDay3 = v.findViewById(R.id.tvPrecipIntensityDay3);
        tvPrecipIntensityDay4 = v.findViewById(R.id.tvPrecipIntensityDay4);
        tvSunsetDay1 = v.findViewById(R.id.tvSunsetDay1);
        tvSunsetDay2 = v.findViewById(R.id.tvSunsetDay2);
        tvSunsetDay3 = v.findViewById(R.id.tvSunsetDay3);
        tvSunsetDay4 = v.findViewById(R.id.tvSunsetDay4);
        tvSunriseDay1 = v.findViewById(R.id.tvSunriseDay1);
        tvSunriseDay2 = v.findViewById(R.id.tvSunriseDay2);
        tvSunriseDay3 = v.findViewById(R.id.tvSunriseDay3);
        tvSunriseDay4 = v.findViewById(R.id.tvSunriseDay4);
        ivCurrentIcon = v.findViewById(R.id.ivCurrentIcon);
        ivDay1Icon = v.findViewById(R.id.ivDay1Icon);
        ivDay2Icon = v.findViewById(R.id.ivDay2Icon);
        ivDay3Icon = v.findViewById(R.id.ivDay3Icon);
        ivDay4Icon = v.findViewById(R.id.ivDay4Icon);
        ivRainIconDay1 = v.findViewById(R.id.ivRainIconDay1);
        ivRainIconDay2 = v.findViewById(R.id.ivRainIconDay2);
        ivRainIconDay3 = v.findViewById(R.id.ivRainIconDay3);
        ivRainIconDay4 = v.findViewById(R.id.ivRainIconDay4);
        rvHourlyForecast = v.findViewById(R.id.rvHourlyForecast);

        TextView tvPoweredByDarkSky = v.findViewById(R.id.tvPoweredByDarkSky);
        // Opening the link can throw when no app handles it; the exception is only recorded, so
        // the tap does nothing instead of crashing.
        tvPoweredByDarkSky.setOnClickListener(clickedView -> {
            try {
                SystemUtils.openLink("https://darksky.net/poweredby/", getContext());
            } catch (Exception e) {
                L.e(TAG, "No browser installed, " + e.getMessage());
                e.printStackTrace();
            }
        });

        // Horizontal and not reversed, so the hourly items run left to right in the order the
        // adapter holds them.
        rvHourlyForecast.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        hourlyWeatherAdapter = new HourlyWeatherAdapter(getContext());
        rvHourlyForecast.setAdapter(hourlyWeatherAdapter);

        sunrisesetReceivedDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
        sunrisesetDisplayDF = new SimpleDateFormat("hh:mma", Locale.getDefault());

        return v;
    }

    /**
     * Entry point for every refresh. silent suppresses only the cool-down dialog; the
     * no-connectivity dialog is shown either way. canFallbackToSBD travels through the location
     * lookup into the REST call, and onWeatherForecastResponseEvent reads it back to decide on a
     * device retry.
     */
    private void requestWeatherData(boolean silent, boolean canFallbackToSBD) {
        // Example: a last update at 1,000,000 ms and a request at 1,030,000 ms gives 1,030,000 <
        // 1,060,000, so the request is refused; from 1,060,000 ms on it proceeds. In this class
        // weatherLastUpdate is written only after a device request is sent.
        if (System.currentTimeMillis() >= SettingsPrefs.weatherLastUpdate + WEATHER_REPEAT_TIMEOUT) {
            // Either path can carry the request: the REST client needs the network, and
            // getLocation's callback switches to the device when there is none.
            if (NetworkUtils.isNetworkAvailable(getContext()) || BLEManager.getInstance(getContext()).isConnected()) {
                // Must be set before the permission and GPS steps, because getLocation returns at
                // once unless this flag is true.
                isWaitingForLocation = true;
                getLocationAndHandlePermissions(canFallbackToSBD);
            } else {
                AlertUtils.showOKDialog(getContext(), getString(R.string.title_text_error), getString(R.string.general_text_noInternetTryZOLEO));
            }
        } else {
            if (!silent) {
                L.e(TAG, "Weather cool down still active, ignoring refresh request");
                AlertUtils.showOKDialog(getContext(), getString(R.string.title_text_error), getString(R.string.weather_text_notEnoughTimeElapsed));
            }
        }
    }

    /**
     * Resolves the permission and GPS preconditions before getLocation. Every branch that reaches
     * getLocation has confirmed both; otherwise the user is asked, and the lookup waits for a
     * later trigger such as a GPS mode change or another refresh.
     */
    private void getLocationAndHandlePermissions(boolean canFallbackToSBD) {
        Activity activity = getActivity();
        // A detached fragment drops the request here without any message, and isWaitingForLocation
        // stays set.
        if (activity != null) {
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                L.i(TAG, "Location Permission already allowed, checking if GPS is on");
                if (GPSUtils.checkGPSIsActive(activity.getApplicationContext())) {
                    L.i(TAG, "GPS already on, getting location");
                    getLocation(canFallbackToSBD);
                } else {
                    L.i(TAG, "GPS off, asking to turn on");
                    askToTurnOnGPS(activity.getApplicationContext());
                }
            } else {
                L.i(TAG, "Don't have location permission, requesting now");
                // The permission result comes back asynchronously through these callbacks; the
                // accepted path repeats the GPS check because granting the permission does not
                // switch location on.
                KotlinPermissions.with(this.getActivity())
                        .permissions(Manifest.permission.ACCESS_FINE_LOCATION)
                        .onAccepted(list -> {
                            L.i(TAG, "Location accepted");
                            if (GPSUtils.checkGPSIsActive(activity.getApplicationContext())) {
                                getLocation(canFallbackToSBD);
                            } else {
                                askToTurnOnGPS(activity.getApplicationContext());
                            }
                        })
                        .onDenied(list -> L.i(TAG, "Location denied"))
                        .onForeverDenied(list -> {
                            // A permanent denial can no longer be prompted for, so the dialog's
                            // positive action opens the system settings screen; cancelling does
                            // nothing.
                            L.i(TAG, "Forever Denied");
                            AlertUtils.showOKCancelDialogWithAction(activity, getString(R.string.permission_text_locationPermissionRequired),
                                    getString(R.string.permission_text_locationPermanentlyDenied), getString(R.string.permission_text_openSettings),
                                    getString(R.string.general_text_cancel), () -> SystemUtils.openSettings(activity.getApplicationContext()), null);
                        }).ask();
            }
        }
    }

    /**
     * Asks the platform location settings service whether a low-power location request can be met
     * and, if the user must change settings, shows the system resolution dialog. It fetches no
     * location itself; once location is on, a GPS mode change event can resume the pending lookup.
     */
    private void askToTurnOnGPS(Context context) {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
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
                }).addOnConnectionFailedListener(connectionResult -> L.d(TAG, "google API client connection failed"))
                .build();
        // Each call builds its own client, and the settings callback below disconnects it once the
        // result is in.
        googleApiClient.connect();
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(locationSettingsResult -> {
            // The callback can arrive after the fragment has detached; with no activity no dialog
            // can be started, but the client is still disconnected below.
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    // Settings already allow the request, so there is nothing to resolve.
                    case LocationSettingsStatusCodes.SUCCESS:
                        //ignore
                        break;

                    // startResolutionForResult shows the system dialog on the activity with
                    // request code 1000; the result goes to the activity and is not handled in
                    // this class.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(fragmentActivity, 1000);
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

    /**
     * Sends a weather MO message through the connected device.
     * @return true when the message was sent
     */
    private boolean requestWeatherDataBySBD(Context context, double lat, double lon, String lang) {
        // Stays false when no device is connected or the send throws;
        // onWeatherForecastResponseEvent keeps the spinner running only when this returns true.
        boolean sbdRequested = false;
        BLEManager bleManager = BLEManager.getInstance(context);
        if (bleManager.isConnected()) {
            try {
                // The send comes first, so a throw skips the timestamp, the slot decrement and the
                // true result.
                BLEApi.sendWeatherMOMessage(context.getApplicationContext(), bleManager.getNextBLEMessageId(preferences), lat, lon, lang);
                // Stamping the time in memory and in preferences under "weatherLastUpdate" starts
                // the cool-down checked in requestWeatherData. Example: sent at 500,000 ms, the
                // next refresh is allowed from 560,000 ms.
                SettingsPrefs.weatherLastUpdate = System.currentTimeMillis();
                preferences.saveLong("weatherLastUpdate", SettingsPrefs.weatherLastUpdate);
                //decrease available slot
                ZoleoDetails.setAvailableSlots(ZoleoDetails.getAvailableSlots() - 1);
                L.d(TAG, "MO message sending weather, decreasing available slots: " + ZoleoDetails.getAvailableSlots());
                sbdRequested = true;
            } catch (IllegalStateException e) {
                L.e(TAG, "Not attached to activity, getstring failed -> " + e.getMessage());
                e.printStackTrace();
            }
        }
        return sbdRequested;
    }

    /**
     * Starts one location lookup for a pending refresh. The fix arrives in locationCallback, which
     * sends the forecast request; the screen stays in the loading state until a result event or
     * locationServicesNotEnabled swaps the button back.
     */
    private void getLocation(boolean canFallbackToSBD) {
        L.d(TAG, "getLocation, isWaitingForLocation: " + isWaitingForLocation);
        if (isWaitingForLocation) {
            // Cleared before anything else so that a second trigger for the same refresh, such as
            // a GPS mode change event arriving while this lookup runs, returns immediately.
            isWaitingForLocation = false;
            Activity activity = getActivity();
            if (activity != null) {
                // isAdded guards the view changes and the getString calls made later, since
                // getString throws IllegalStateException on a detached fragment.
                if (isAdded()) {
                    // The loading state begins here; locationServicesNotEnabled,
                    // onWeatherForecastResponseEvent, onWeatherDataUpdatedEvent and
                    // onSBDActionProgressTerminatedEvent swap it back.
                    ivRefresh.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    LocationProvider.LocationCallback locationCallback = new LocationProvider.LocationCallback() {
                        @Override
                        public void onNewLocationAvailable(float lat, float lon) {
                            L.d(TAG, "Location received: " + lat + ", " + lon);
                            // Network is checked again when the fix arrives because the lookup can
                            // take up to GPS_TIMEOUT, and connectivity may have changed since
                            // requestWeatherData ran.
                            if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
                                if (isAdded()) {
                                    try {
                                        // The reply comes later as a WeatherForecastResponseEvent;
                                        // onWeatherForecastResponseEvent reads the fallback flag
                                        // back from that event's tag.
                                        Api210RestClient.getInstance(activity.getApplicationContext()).getWeatherForecast(SettingsPrefs.messagingAccountDeviceId, getString(R.string.language), lat, lon, canFallbackToSBD);
                                    } catch (IllegalStateException e) {
                                        L.e(TAG, "Illegal state exception, not attached to context, giving up");
                                    }
                                }
                            } else {
                                //no network, try through the connected device
                                if (isAdded()) {
                                    requestWeatherDataBySBD(activity, lat, lon, getString(R.string.language));
                                }
                            }
                        }

                        @Override
                        public void locationServicesNotEnabled() {
                            L.d(TAG, "locationServicesNotEnabled");
                            // The error is reported by posting UserAlertEvent, and the refresh
                            // button is restored because no request will follow this failure.
                            EventBus.getDefault().post(new UserAlertEvent(activity.getString(R.string.title_text_error), activity.getString(R.string.general_text_failedToObtainLocation)));
                            L.e(TAG, "Failed to get location");
                            ivRefresh.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void updateLocationInBackground(float lat, float lng) {
                            // Background location updates trigger no forecast request; only
                            // onNewLocationAvailable sends one.
                            L.d(TAG, "updateLocationInBackground");
                        }

                        @Override
                        public void networkListenerInitialised() {
                            L.d(TAG, "networkListenerInitialised");
                        }

                        @Override
                        public void locationRequestStopped() {
                            L.d(TAG, "locationRequestStopped");
                        }
                    };
                    // A new provider is built for every lookup that passes the guard and stored in
                    // the field, replacing any earlier one.
                    locationProvider = new LocationProvider.Builder()
                            .setContext(getContext())
                            .setListener(locationCallback)
                            .setLoggingEnabled(true)
                            .setGPSTimeout(GPS_TIMEOUT)
                            .create();
                    locationProvider.requestLocation();
                } else {
                    L.e(TAG, "Not added to fragment");
                }
            } else {
                L.e(TAG, "getLocation - Activity is null");
            }
        }
    }

    /**
     * Registers for events, draws the cached forecast, resets a leftover spinner and then tries a
     * silent refresh, in that order.
     */
    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when a subscriber that is already registered registers again, so
        // registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Draws the cached forecast right away so the screen is filled before any refresh
        // completes.
        updateUI();
        // Events posted while stopped were not delivered, so a spinner left over from before the
        // stop is reset here, before the refresh below may show it again.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            ivRefresh.setVisibility(View.VISIBLE);
        }
        // The automatic refresh runs only when network and permission already exist, so it never
        // prompts for permission; it is silent and passes false, so a failed REST reply is not
        // retried through the device.
        if (NetworkUtils.isNetworkAvailable(getContext()) && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            requestWeatherData(true, false);
        }
        // Brings the toolbar in line with the current SOS state on every start, passing the
        // refresh icon along with it.
        SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[]{ivRefresh});
    }

    @Override
    public void onResume() {
        super.onResume();
        L.i(TAG, "onResume");
    }

    /**
     * Unregistering here pairs with the registration in onStart, so the event handlers run only
     * while the fragment is started.
     */
    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        L.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        L.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Rebuilds every weather view from the JSON stored under "weatherData"; an empty string means
     * nothing is cached and shows the placeholder instead. It touches views, so it must run on the
     * UI thread, which is why the event handlers post it with runOnUiThread.
     */
    private void updateUI() {
        String savedWeatherData = preferences.getString("weatherData", "");
        if (!savedWeatherData.equals("")) {
            tvNoWeatherData.setVisibility(View.GONE);
            svWeather.setVisibility(View.VISIBLE);

            // Parsed on every call with no parsed copy kept, so the preferences string is the only
            // source of the displayed data.
            WeatherResponse weatherResponse = new Gson().fromJson(savedWeatherData, WeatherResponse.class);
            // Unit strings are chosen from the default locale on every call and passed to each
            // unit-aware getter below and to the hourly adapter.
            String tempUnit = LocaleUtils.getTemperatureUnit(Locale.getDefault());
            String distanceUnit = LocaleUtils.getDistanceUnit(Locale.getDefault());
            String speedUnit = LocaleUtils.getSpeedUnit(Locale.getDefault());
            String rainUnit = LocaleUtils.getRainUnit(Locale.getDefault());
            String snowUnit = LocaleUtils.getSnowUnit(Locale.getDefault());

            // The last-checked time shows SettingsPrefs.weatherLastUpdate, the same value the
            // cool-down in requestWeatherData reads.
            tvLastChecked.setText(String.format(getString(R.string.weather_text_lastChecked), sdf.format(new Date(SettingsPrefs.weatherLastUpdate))));
            if (weatherResponse.getCity() != null && !weatherResponse.getCity().equals("")) {
                tvCity.setText(weatherResponse.getCity());
            } else {
                tvCity.setText(getText(R.string.weather_text_unknownCity));
            }
            tvCurrentDescription.setText(String.format(Locale.getDefault(), "%s %d\u00BA%s", weatherResponse.getCurrentConditions().getSummary(), weatherResponse.getCurrentConditions().getTemperature(tempUnit), tempUnit));
            // dailyForecast[0] supplies today's low, high and rain chance, while indices 1 to 4
            // fill the four day columns, so the cached response needs at least five daily entries.
            tvCurrentLowValue.setText(String.format("%s\u00BA%s", String.valueOf(weatherResponse.getDailyForecast()[0].getTemperatureLow(tempUnit)), tempUnit));
            tvCurrentHighValue.setText(String.format("%s\u00BA%s", String.valueOf(weatherResponse.getDailyForecast()[0].getTemperatureHigh(tempUnit)), tempUnit));
            tvCurrentFeelsLikeValue.setText(String.format(Locale.getDefault(), "%s\u00BA%s", weatherResponse.getCurrentConditions().getApparentTemperature(tempUnit), tempUnit));
            tvCurrentWind.setText(String.format(Locale.getDefault(), "%s %s", WeatherUtils.degToCompass(weatherResponse.getCurrentConditions().getWindBearing()), String.valueOf(weatherResponse.getCurrentConditions().getWindSpeed(speedUnit))));
            // The arrow is turned to the bearing plus a half turn, kept in range by the modulo.
            // Example: a bearing of 350 gives (350 + 180) % 360 = 170 degrees; a bearing of 90
            // gives 270.
            ivCurrentWindBearing.setRotation((weatherResponse.getCurrentConditions().getWindBearing()+ 180)%360);
            tvCurrentRain.setText(String.format("%s%s", weatherResponse.getDailyForecast()[0].getPrecipitationProbability(), "%"));
            tvCurrentRain.setCompoundDrawablesRelativeWithIntrinsicBounds(WeatherUtils.getRainIconByPrecipType(getContext(), weatherResponse.getDailyForecast()[0].getPrecipitationType()), null, null, null);
            tvCurrentUV.setText(String.valueOf(weatherResponse.getCurrentConditions().getUvIndex()));
            tvCurrentVisibility.setText(String.format(Locale.getDefault(), "%d %s", weatherResponse.getCurrentConditions().getVisibility(distanceUnit), distanceUnit));
            // Calendar day numbers run from SUNDAY = 1 to SATURDAY = 7, matching the indices of
            // DateFormatSymbols.getWeekdays(), whose element 0 is unused.
            int currentDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            // Day 1 is always labelled with the localized "tomorrow" text; days 2 to 4 use weekday
            // names computed from today's day number.
            tvDay1Title.setText(getString(R.string.weather_text_tomorrow).toUpperCase(Locale.getDefault()));
            tvDay2Title.setText(new DateFormatSymbols().getWeekdays()[WeatherUtils.getFutureDayOfWeek(currentDayOfWeek, 2)].toUpperCase(Locale.getDefault()));
            tvDay3Title.setText(new DateFormatSymbols().getWeekdays()[WeatherUtils.getFutureDayOfWeek(currentDayOfWeek, 3)].toUpperCase(Locale.getDefault()));
            tvDay4Title.setText(new DateFormatSymbols().getWeekdays()[WeatherUtils.getFutureDayOfWeek(currentDayOfWeek, 4)].toUpperCase(Locale.getDefault()));
            tvDay1Temperature.setText(String.format(Locale.getDefault(), "%s\u00BA%s %s\u00BA%s", weatherResponse.getDailyForecast()[1].getTemperatureLow(tempUnit), tempUnit, weatherResponse.getDailyForecast()[1].getTemperatureHigh(tempUnit), tempUnit));
            tvDay2Temperature.setText(String.format(Locale.getDefault(), "%s\u00BA%s %s\u00BA%s", weatherResponse.getDailyForecast()[2].getTemperatureLow(tempUnit), tempUnit, weatherResponse.getDailyForecast()[2].getTemperatureHigh(tempUnit), tempUnit));
            tvDay3Temperature.setText(String.format(Locale.getDefault(), "%s\u00BA%s %s\u00BA%s", weatherResponse.getDailyForecast()[3].getTemperatureLow(tempUnit), tempUnit, weatherResponse.getDailyForecast()[3].getTemperatureHigh(tempUnit), tempUnit));
            tvDay4Temperature.setText(String.format(Locale.getDefault(), "%s\u00BA%s %s\u00BA%s", weatherResponse.getDailyForecast()[4].getTemperatureLow(tempUnit), tempUnit, weatherResponse.getDailyForecast()[4].getTemperatureHigh(tempUnit), tempUnit));
            tvDay1RainPercent.setText(String.format(Locale.getDefault(), "%s%s", weatherResponse.getDailyForecast()[1].getPrecipitationProbability(), "%"));
            tvDay2RainPercent.setText(String.format(Locale.getDefault(), "%s%s", weatherResponse.getDailyForecast()[2].getPrecipitationProbability(), "%"));
            tvDay3RainPercent.setText(String.format(Locale.getDefault(), "%s%s", weatherResponse.getDailyForecast()[3].getPrecipitationProbability(), "%"));
            tvDay4RainPercent.setText(String.format(Locale.getDefault(), "%s%s", weatherResponse.getDailyForecast()[4].getPrecipitationProbability(), "%"));
            // None and Rain show intensity in rainUnit; Sleet and Snow show accumulation in
            // snowUnit divided by 10. Example: a converted accumulation of 25 displays as "2.5"
            // followed by snowUnit. Any other type leaves the label's previous text unchanged. The
            // same rule repeats for days 2 to 4.
            switch (weatherResponse.getDailyForecast()[1].getPrecipitationType()) {
                case "None":
                case "Rain":
                    // Dividing by 1.0 yields a double, which the %.1f conversion requires.
                    tvPrecipIntensityDay1.setText(String.format(Locale.getDefault(), "%.1f %s", WeatherUnit.getRainMeasurementByUnit(rainUnit, weatherResponse.getDailyForecast()[1].getPrecipitationIntensity()) / 1.0, rainUnit));
                    break;
                case "Sleet":
                case "Snow":
                    tvPrecipIntensityDay1.setText(String.format(Locale.getDefault(), "%.1f %s", WeatherUnit.getSnowMeasurementByUnit(snowUnit, weatherResponse.getDailyForecast()[1].getPrecipitationAccumulation()) / 10.0, snowUnit));
                    break;
            }
            switch (weatherResponse.getDailyForecast()[2].getPrecipitationType()) {
                case "None":
                case "Rain":
                    tvPrecipIntensityDay2.setText(String.format(Locale.getDefault(), "%.1f %s", WeatherUnit.getRainMeasurementByUnit(rainUnit, weatherResponse.getDailyForecast()[2].getPrecipitationIntensity()) / 1.0, rainUnit));
                    break;
                case "Sleet":
                case "Snow":
                    tvPrecipIntensityDay2.setText(String.format(Locale.getDefault(), "%.1f %s", WeatherUnit.getSnowMeasurementByUnit(snowUnit, weatherResponse.getDailyForecast()[2].getPrecipitationAccumulation()) / 10.0, snowUnit));
                    break;
            }
            switch (weatherResponse.getDailyForecast()[3].getPrecipitationType()) {
                case "None":
                case "Rain":
                    tvPrecipIntensityDay3.setText(String.format(Locale.getDefault(), "%.1f %s", WeatherUnit.getRainMeasurementByUnit(rainUnit, weatherResponse.getDailyForecast()[3].getPrecipitationIntensity()) / 1.0, rainUnit));
                    break;
                case "Sleet":
                case "Snow":
                    tvPrecipIntensityDay3.setText(String.format(Locale.getDefault(), "%.1f %s", WeatherUnit.getSnowMeasurementByUnit(snowUnit, weatherResponse.getDailyForecast()[3].getPrecipitationAccumulation()) / 10.0, snowUnit));
                    break;
            }
            switch (weatherResponse.getDailyForecast()[4].getPrecipitationType()) {
                case "None":
                case "Rain":
                    tvPrecipIntensityDay4.setText(String.format(Locale.getDefault(), "%.1f %s", WeatherUnit.getRainMeasurementByUnit(rainUnit, weatherResponse.getDailyForecast()[4].getPrecipitationIntensity()) / 1.0, rainUnit));
                    break;
                case "Sleet":
                case "Snow":
                    tvPrecipIntensityDay4.setText(String.format(Locale.getDefault(), "%.1f %s", WeatherUnit.getSnowMeasurementByUnit(snowUnit, weatherResponse.getDailyForecast()[4].getPrecipitationAccumulation()) / 10.0, snowUnit));
                    break;
            }
            // Each day's precipitation icon comes from the same type string that selects the
            // switch branch above.
            ivRainIconDay1.setImageDrawable(WeatherUtils.getRainIconByPrecipType(getContext(), weatherResponse.getDailyForecast()[1].getPrecipitationType()));
            ivRainIconDay2.setImageDrawable(WeatherUtils.getRainIconByPrecipType(getContext(), weatherResponse.getDailyForecast()[2].getPrecipitationType()));
            ivRainIconDay3.setImageDrawable(WeatherUtils.getRainIconByPrecipType(getContext(), weatherResponse.getDailyForecast()[3].getPrecipitationType()));
            ivRainIconDay4.setImageDrawable(WeatherUtils.getRainIconByPrecipType(getContext(), weatherResponse.getDailyForecast()[4].getPrecipitationType()));
            // Each day formats its own sunrise and sunset strings using the received and display
            // formatters built in onCreateView.
            tvSunriseDay1.setText(weatherResponse.getDailyForecast()[1].getSunriseTimeFormatted(sunrisesetReceivedDF, sunrisesetDisplayDF));
            tvSunriseDay2.setText(weatherResponse.getDailyForecast()[2].getSunriseTimeFormatted(sunrisesetReceivedDF, sunrisesetDisplayDF));
            tvSunriseDay3.setText(weatherResponse.getDailyForecast()[3].getSunriseTimeFormatted(sunrisesetReceivedDF, sunrisesetDisplayDF));
            tvSunriseDay4.setText(weatherResponse.getDailyForecast()[4].getSunriseTimeFormatted(sunrisesetReceivedDF, sunrisesetDisplayDF));
            tvSunsetDay1.setText(weatherResponse.getDailyForecast()[1].getSunsetTimeFormatted(sunrisesetReceivedDF, sunrisesetDisplayDF));
            tvSunsetDay2.setText(weatherResponse.getDailyForecast()[2].getSunsetTimeFormatted(sunrisesetReceivedDF, sunrisesetDisplayDF));
            tvSunsetDay3.setText(weatherResponse.getDailyForecast()[3].getSunsetTimeFormatted(sunrisesetReceivedDF, sunrisesetDisplayDF));
            tvSunsetDay4.setText(weatherResponse.getDailyForecast()[4].getSunsetTimeFormatted(sunrisesetReceivedDF, sunrisesetDisplayDF));

            // Icon codes from the current conditions and days 1 to 4 go through
            // WeatherUtils.getIconFromCondition to a resource id set with setImageResource.
            ivCurrentIcon.setImageResource(WeatherUtils.getIconFromCondition(weatherResponse.getCurrentConditions().getIcon()));
            ivDay1Icon.setImageResource(WeatherUtils.getIconFromCondition(weatherResponse.getDailyForecast()[1].getIcon()));
            ivDay2Icon.setImageResource(WeatherUtils.getIconFromCondition(weatherResponse.getDailyForecast()[2].getIcon()));
            ivDay3Icon.setImageResource(WeatherUtils.getIconFromCondition(weatherResponse.getDailyForecast()[3].getIcon()));
            ivDay4Icon.setImageResource(WeatherUtils.getIconFromCondition(weatherResponse.getDailyForecast()[4].getIcon()));

            // The hourly list gets the same unit strings, so its cells use the units shown above.
            hourlyWeatherAdapter.updateData(weatherResponse.getHourlyForecast(), tempUnit, distanceUnit, speedUnit, rainUnit, snowUnit);
        } else {
            // With no cache the forecast area is hidden, leaving only the no-data message.
            tvNoWeatherData.setVisibility(View.VISIBLE);
            svWeather.setVisibility(View.GONE);
        }
    }

    /**
     * When connectivity returns, a silent refresh is tried if location permission is already
     * granted; the cool-down still applies, and the silent flag keeps a cool-down refusal from
     * showing a dialog.
     */
    @Subscribe
    public void onNetworkAvailabilityEvent(NetworkAvailabilityEvent event) {
        L.i(TAG, "received NetworkAvailabilityEvent: " + event.available);
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (event.available) {
                if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    requestWeatherData(true, false);
                }
            }
        }
    }

    /**
     * Handles the REST forecast reply. An uncancelled HTTP 200 reply with a body is cached and
     * drawn; any other reply may be retried through the device when the request allowed it.
     */
    @Subscribe
    public void onWeatherForecastResponseEvent(WeatherForecastResponseEvent event) {
        L.i(TAG, "received WeatherForecastResponseEvent");
        Activity activity = getActivity();
        boolean sbdRequested = false;
        if (!event.isCanceled() && event.getCode() == HttpsURLConnection.HTTP_OK && event.getResponse() != null) {
            // Saving must come before drawing because updateUI reads only from preferences, not
            // from the event.
            WeatherUtils.saveWeatherData(preferences, event.getResponse());
            if (activity != null && !activity.isFinishing()) {
                // An EventBus @Subscribe method with no thread mode runs on the posting thread, so
                // view work is moved to the UI thread.
                activity.runOnUiThread(this::updateUI);
            }
        } else {
            if (activity != null && !activity.isFinishing()) {
                Object attachment = event.getTag();
                // The tag must be a Boolean; a missing tag or one of another type skips the
                // fallback and only records the value.
                if (attachment != null && attachment.getClass().equals(Boolean.class)) {
                    boolean canFallbackToSBD = (boolean) attachment;
                    if (canFallbackToSBD) {
                        // The retry uses the coordinates and language carried back in the event,
                        // because the location callback that made the request has already
                        // finished.
                        sbdRequested = requestWeatherDataBySBD(activity, event.getLatitude(), event.getLongitude(), event.getLanguage());
                    }
                } else {
                    L.d(TAG, "Unable to determine the canFallbackToSBD flag. value: " + attachment);
                }
            }
        }
        // When a device request was sent the spinner stays on; onWeatherDataUpdatedEvent or
        // onSBDActionProgressTerminatedEvent turns it off later.
        if (activity != null && !activity.isFinishing() && !sbdRequested) {
            activity.runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                ivRefresh.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Ends the loading state and redraws; updateUI reads the cache, so the new data must already
     * be saved in preferences when this event is posted.
     */
    @Subscribe
    public void onWeatherDataUpdatedEvent(WeatherDataUpdatedEvent event) {
        L.i(TAG, "received WeatherDataUpdatedEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                ivRefresh.setVisibility(View.VISIBLE);
                updateUI();
            });
        }
    }

    /**
     * Only restores the refresh button; the cached forecast is not redrawn.
     */
    @Subscribe
    public void onSBDActionProgressTerminatedEvent(SBDActionProgressTerminatedEvent event) {
        L.i(TAG, "received SBDActionProgressTerminatedEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                ivRefresh.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Resumes a lookup that was waiting for location to be switched on. It passes false, so a
     * failed REST reply from this path is never retried through the device.
     */
    @Subscribe
    public void onGPSModeChangedEvent(GPSModeChangedEvent event) {
        L.i(TAG, "GPSModeChangedEvent received");
        Activity activity = getActivity();
        // After a lookup has started this does nothing, because getLocation has already cleared
        // isWaitingForLocation.
        if (activity != null && !activity.isFinishing() && isWaitingForLocation) {
            activity.runOnUiThread(() -> getLocation(false));
        }
    }

    /**
     * Keeps the toolbar and refresh icon in step with SOS state changes while the fragment is
     * started.
     */
    @Subscribe
    public void onSOSUpdatedEvent(SOSUpdatedEvent event) {
        L.i(TAG, "received SOSUpdatedEvent");
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> SOSUtils.updateSOSModeToolbar(getContext(), toolbar, new ImageView[]{ivRefresh}));
        }
    }
}
