package pritenia.comms.sbd;

import java.util.HashMap;
import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;

/**
 * Mobile Originated (MO) weather request for a position; the answer comes back as a WeatherMT
 * (current, daily and hourly forecast, city) in the given language.
 */
public class WeatherMO {
    private static final String TAG = WeatherMO.class.getSimpleName();

    private final double latitude;
    private final double longitude;
    private final String language;

    public WeatherMO(double latitude, double longitude, String language) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.language = language;
    }

    /**
     * Position is sent as floats, like the other MO messages.
     */
    public Map<Integer, Object> toMap() {
        Map<Integer, Object> data = new HashMap<Integer, Object>();
        data.put(M2MField.MESSAGE_TYPE_SBD, M2MMessageType.WEATHER_MO);
        data.put(M2MField.LATITUDE, (float) latitude);
        data.put(M2MField.LONGITUDE, (float) longitude);
        data.put(M2MField.LANGUAGE, language);
        return data;
    }
}
