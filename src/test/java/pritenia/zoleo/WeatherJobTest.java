/*
 * Drives MainActivity's weather tab under Robolectric using helpers inherited from JobTestBase.
 * Each test signs up, links a device and grants fine location before the tab is opened. fix()
 * feeds a GPS position to the shadow LocationManager. The first test tells the online forecast
 * from the satellite one by comparing the stored weatherData preference. The second destroys the
 * activity while the tab waits for a fix, then moves the clock past that wait.
 */
package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.zoleo.tabs.MainActivity;
import pritenia.zoleo.tabs.MainTab;

/**
 * The weather tab gets its forecast over the internet on start, refuses a refresh within a
 * minute, and after that gets one over satellite while offline.
 */
public class WeatherJobTest extends JobTestBase {

    /**
     * Builds a GPS Location stamped with the current wall-clock time and hands it to Robolectric's
     * shadow LocationManager, so the app's location listeners receive it, then calls idle().
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    @Test
    public void forecastComesOnlineThenOverSatelliteAfterTheCooldown() {
        signUp("+15555550104", "Dev");
        connectAndLinkDevice();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = launch(MainActivity.class);
        selectTab(main, MainTab.WEATHER_TAB);
        Prefs prefs = new Prefs(app);

        fix(45.5, -73.6);
        waitFor(() -> main.findViewById(R.id.svWeather).getVisibility() == View.VISIBLE);
        // The forecast saved by the online fetch; the satellite step below passes only once
        // weatherData no longer equals it.
        String online = prefs.getString("weatherData", "");

        click(main, R.id.ivRefresh);
        assertEquals(app.getString(R.string.weather_text_notEnoughTimeElapsed), dialogMessage());

        // Moving the stored last-update time back by 60000 ms makes the next refresh count a full
        // minute as elapsed without advancing any clock.
        SettingsPrefs.weatherLastUpdate -= 60000; // a minute on (the clock is the host's)
        setOnline(false);
        click(main, R.id.ivRefresh);
        // Given after the click and at other coordinates, so it reaches the refresh while that
        // refresh waits for a location.
        fix(-33.9, 151.2);
        // Passes once a different forecast has replaced the online one and the refresh icon is
        // visible again.
        waitFor(() -> !online.equals(prefs.getString("weatherData", ""))
                && main.findViewById(R.id.ivRefresh).getVisibility() == View.VISIBLE);
    }

    @Test
    public void locationTimeoutAfterLeavingTheTabIsReported() {
        signUp("+15555550105", "Dev");
        connectAndLinkDevice();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Built through an ActivityController instead of launch() so the test can drive the
        // lifecycle down to destroy.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        selectTab(main.get(), MainTab.WEATHER_TAB);
        // the tab waits for a fix, and the user leaves the app before the wait is over
        main.pause().stop().destroy();
        // 100000 ms is well past the location wait; the alert is expected even though the activity
        // is already destroyed.
        advance(100000);
        assertEquals(app.getString(R.string.general_text_failedToObtainLocation), lastAlert());
    }
}
