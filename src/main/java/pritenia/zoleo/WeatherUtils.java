/*
 * Keeps the weather data and weather icons the app shows in step with each other. The two
 * saveWeatherData overloads store a forecast, from the REST service or from a satellite message,
 * as JSON under "weatherData" together with a save timestamp, then have SettingsPrefs reload it.
 * sendWeatherRequestbySBD asks the connected device for a forecast, stamps the update time, and
 * uses up one of ZoleoDetails' outgoing slots. The remaining helpers turn numeric codes from
 * satellite messages into the condition and precipitation names, and those names into drawables
 * and compass or weekday labels.
 */
package pritenia.zoleo;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import pritenia.ble.BLEManager;
import pritenia.ble.api.BLEApi;
import pritenia.comms.sbd.WeatherMT;
import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.rest.service.model.WeatherResponse;

public class WeatherUtils {

    private static final String TAG = "WeatherUtils";
    public static final String PRECIP_TYPE_RAIN = "Rain";
    public static final String PRECIP_TYPE_SNOW = "Snow";
    public static final String PRECIP_TYPE_SLEET = "Sleet";
    public static final String PRECIP_TYPE_NONE = "None";

    private static final String CLEARDAY = "ClearDay";
    private static final String CLEARNIGHT = "ClearNight";
    private static final String RAIN = "Rain";
    private static final String SNOW = "Snow";
    private static final String SLEET = "Sleet";
    private static final String WIND = "Wind";
    private static final String FOG = "Fog";
    private static final String CLOUDY = "Cloudy";
    private static final String PARTLYCLOUDYDAY = "PartlyCloudyDay";
    private static final String PARTLYCLOUDYNIGHT = "PartlyCloudyNight";

    public final static String DARKSKY_ATTRIBUTION_URL = "https://darksky.net/poweredby/";

    public static final float DAILY_PRECIP_INTENSITY_DIVISION = 1;
    public static final float DAILY_PRECIP_ACCUMULATION_DIVISION = 10;
    public static final float HOURLY_PRECIP_INTENSITY_DIVISION = 10;
    public static final float HOURLY_PRECIP_ACCUMULATION_DIVISION = 10;

	/**
	 * Saves new weather data to the xml prefs
	 */
	public static void saveWeatherData(Prefs prefs, WeatherResponse weatherResponseModel) {
		// A null forecast is ignored, so the stored data and the update time stay as they were.
		if (weatherResponseModel != null) {
			L.i(TAG, "Saving weather data to xml prefs");
			prefs.saveString("weatherData", new Gson().toJson(weatherResponseModel));
			prefs.saveLong("weatherLastUpdate", System.currentTimeMillis());
			// Reloading after both keys are written keeps the copy held in memory the same as the
			// stored JSON.
			SettingsPrefs.reloadWeatherData(prefs);
		}
	}

    /**
     * Saves new weather data to the xml prefs
     */
    public static void saveWeatherData(Prefs prefs, WeatherMT weatherResponseModel) {
        if (weatherResponseModel != null) {
            L.i(TAG, "Saving weather data to xml prefs");
            // The satellite message is converted to the REST model first, so both overloads store
            // JSON of one shape.
            prefs.saveString("weatherData", new Gson().toJson(MessageConverter.convertSBDMTWeatherToRESTWeatherResponse(weatherResponseModel)));
            prefs.saveLong("weatherLastUpdate", System.currentTimeMillis());
            SettingsPrefs.reloadWeatherData(prefs);
        }
    }

	/**
	 * Converts decimal degrees to a rounded corresponding cardinal direction label.
	 * Example: 0.0 -> N
	 */
	public static String degToCompass(double deg) {
		//Round to the nearest 22.5
		double cardinalNumIndex = ((deg / 22.5) + 0.5);
		String[] arr = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
		// Adding 0.5 before the floor rounds to the nearest 16th of a circle. For example, 100
		// gives 4.44 + 0.5 = 4.94, which floors to 4, "E". Likewise 350 gives 16.06, which floors
		// to 16, and 16 % 16 wraps to 0, "N". The index is only in range for deg >= 0.
		return arr[(int) (Math.floor(cardinalNumIndex) % 16)];
	}

	/**
	 * gets the weather icon from the drawable folder based on the condition
	 */
	public static int getIconFromCondition(String condition) {
		// Switching on a null string throws NullPointerException. Names that are not listed,
		// including the "" that getIconNameFromInt returns for unknown codes, give 0 rather than a
		// drawable id.
		switch(condition)
		{
			case CLEARDAY:
				return R.drawable.forecast_clear_day_sunny_white;
			case CLEARNIGHT:
				return R.drawable.forecast_clear_night;
			case RAIN:
				return R.drawable.forecast_cloud;
			case SNOW:
				return R.drawable.forecast_snow;
			case SLEET:
				return R.drawable.forecast_sleet_rain_ice;
			case WIND:
				return R.drawable.forecast_wind;
			case FOG:
				return R.drawable.forecast_fog;
			case CLOUDY:
				return R.drawable.forecast_cloudy;
			case PARTLYCLOUDYDAY:
				return R.drawable.forecast_partly_cloudy;
			case PARTLYCLOUDYNIGHT:
				return R.drawable.forecast_partly_cloudy_night;
			default:
				return 0;
		}
	}

	/**
	 * Returns the day of the week that lies daysAhead days after todayWeekDay, in the range 1-7.
	 */
	public static int getFutureDayOfWeek(int todayWeekDay, int daysAhead) {
		// Expects a 1-7 day number. For example, 6 + 3 = 9 gives 9 % 7 = 2, while 5 + 2 = 7 gives
		// 0 and becomes 7 below.
		int day = (todayWeekDay + daysAhead) % 7;
		//Treat index 0 as 7, the last day in the week
		if (day == 0) {
			day = 7;
		}
		return day;
	}

    /**
     * Returns the precipitation icon matching the given precipitation type.
     */
	public static Drawable getRainIconByPrecipType(Context context, String precipType) {
		if (context != null) {
			// A null context returns null before this switch is reached. A null precipType with a
			// non-null context throws here.
			switch(precipType) {
				case PRECIP_TYPE_SNOW:
					return ContextCompat.getDrawable(context, R.drawable.forecast_snow);
				case PRECIP_TYPE_SLEET:
					return ContextCompat.getDrawable(context, R.drawable.forecast_sleet_rain_ice);
				case PRECIP_TYPE_RAIN:
				case PRECIP_TYPE_NONE:
				default:
					// Rain, None and any unrecognised type all share the rain icon.
					return ContextCompat.getDrawable(context, R.drawable.rain_black);
			}
		}
		return null;
	}

	/**
	 * Sends the request only while the BLE device is connected and returns true. Otherwise it
	 * sends nothing, records no update time, leaves the slot count unchanged and returns false.
	 */
	public static boolean sendWeatherRequestbySBD(Context context, double latitude, double longitude, String language) {
		BLEManager bleManager = BLEManager.getInstance(context);
		if (bleManager.isConnected()) {
			Prefs prefs = new Prefs(context);
			BLEApi.sendWeatherMOMessage(context, bleManager.getNextBLEMessageId(prefs), latitude, longitude, language);
			// The in-memory and stored update times are given the same value, so both record when
			// the request was sent.
			SettingsPrefs.weatherLastUpdate = System.currentTimeMillis();
			prefs.saveLong("weatherLastUpdate", SettingsPrefs.weatherLastUpdate);
			//The sent MO takes up a slot on the device until it is processed,
			// so decrease the number of available slots
			ZoleoDetails.setAvailableSlots(ZoleoDetails.getAvailableSlots() - 1);
			L.d(TAG, "MO message sending weather, decreasing available slots: " + ZoleoDetails.getAvailableSlots());
			return true;
		}
		return false;
	}

	public static String getIconNameFromInt(int icon) {
		// Codes outside 1-10 return the empty string.
		String iconName = "";
		switch (icon) {
			case 1: {
				iconName = CLEARDAY;
				break;
			}
			case 2: {
				iconName = CLEARNIGHT;
				break;
			}
			case 3: {
				iconName = RAIN;
				break;
			}
			case 4: {
				iconName = SNOW;
				break;
			}
			case 5: {
				iconName = SLEET;
				break;
			}
			case 6: {
				iconName = WIND;
				break;
			}
			case 7: {
				iconName = FOG;
				break;
			}
			case 8: {
				iconName = CLOUDY;
				break;
			}
			case 9: {
				iconName = PARTLYCLOUDYDAY;
				break;
			}
			case 10: {
				iconName = PARTLYCLOUDYNIGHT;
				break;
			}
		}

		return iconName;
	}

	public static String getPrecipitationTypeFromInt(int precipType) {
		// Starts as None, so codes outside 0-3 also come back as None.
		String precipitationType = PRECIP_TYPE_NONE;
		switch (precipType) {
			case 1: {
				precipitationType = PRECIP_TYPE_RAIN;
				break;
			}
			case 2: {
				precipitationType = PRECIP_TYPE_SNOW;
				break;
			}
			case 3: {
				precipitationType = PRECIP_TYPE_SLEET;
				break;
			}
			case 0: {
				precipitationType = PRECIP_TYPE_NONE;
				break;
			}
		}
		return precipitationType;
	}
}
