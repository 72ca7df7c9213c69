// Stands in for the LocationProvider library (locationprovider.davidserrano.com, not served by any
// registry): asks LocationManager's GPS and network providers for a fix. The first GPS fix is the
// answer; network fixes are passed on while GPS is still awaited and one is the answer when there
// is no GPS provider, or when the GPS timeout passes without a GPS fix. Without enabled providers,
// or when the timeout passes with no fix at all, it reports that location services are not on.
package locationprovider.davidserrano.com;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LocationProvider {
    private static final String TAG = LocationProvider.class.getSimpleName();

    public interface LocationCallback {
        void onNewLocationAvailable(float lat, float lon);

        void locationServicesNotEnabled();

        void updateLocationInBackground(float lat, float lon);

        void networkListenerInitialised();

        void locationRequestStopped();
    }

    private final Context context;
    private final LocationCallback callback;
    private final long gpsTimeout;
    private final boolean loggingEnabled;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private Location networkFix;
    private boolean gpsAwaited;

    private final LocationListener gpsListener = new Listener(true);
    private final LocationListener networkListener = new Listener(false);
    private final Runnable timeout = this::onTimeout;

    private LocationProvider(Builder builder) {
        context = builder.context;
        callback = builder.callback;
        gpsTimeout = builder.gpsTimeout;
        loggingEnabled = builder.loggingEnabled;
    }

    public void requestLocation() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        log("Requesting location, gps: " + gps + ", network: " + network);
        if (!gps && !network) {
            callback.locationServicesNotEnabled();
            return;
        }
        try {
            gpsAwaited = gps;
            if (gps) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener, Looper.getMainLooper());
                handler.postDelayed(timeout, gpsTimeout);
            }
            if (network) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener, Looper.getMainLooper());
                callback.networkListenerInitialised();
            }
        } catch (SecurityException e) {
            log("No location permission: " + e.getMessage());
            stop();
            callback.locationServicesNotEnabled();
        }
    }

    private void onTimeout() {
        log("GPS timeout");
        Location fix = networkFix;
        stop();
        if (fix != null) callback.onNewLocationAvailable((float) fix.getLatitude(), (float) fix.getLongitude());
        else callback.locationServicesNotEnabled();
    }

    private void stop() {
        handler.removeCallbacks(timeout);
        locationManager.removeUpdates(gpsListener);
        locationManager.removeUpdates(networkListener);
        networkFix = null;
        callback.locationRequestStopped();
    }

    private void log(String message) {
        if (loggingEnabled) Log.d(TAG, message);
    }

    private class Listener implements LocationListener {
        private final boolean gps;

        Listener(boolean gps) {
            this.gps = gps;
        }

        @Override
        public void onLocationChanged(Location location) {
            log((gps ? "GPS" : "Network") + " fix: " + location.getLatitude() + ", " + location.getLongitude());
            if (gps || !gpsAwaited) {
                stop();
                callback.onNewLocationAvailable((float) location.getLatitude(), (float) location.getLongitude());
            } else {
                networkFix = location;
                callback.updateLocationInBackground((float) location.getLatitude(), (float) location.getLongitude());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    public static class Builder {
        private Context context;
        private LocationCallback callback;
        private long gpsTimeout;
        private boolean loggingEnabled;

        public Builder setContext(Context ctx) { context = ctx; return this; }

        public Builder setListener(LocationCallback locationCallback) { callback = locationCallback; return this; }

        /** How long, in milliseconds, a GPS fix is awaited. */
        public Builder setGPSTimeout(long millis) { gpsTimeout = millis; return this; }

        public Builder setLoggingEnabled(boolean enabled) { loggingEnabled = enabled; return this; }

        public LocationProvider create() { return new LocationProvider(this); }
    }
}
