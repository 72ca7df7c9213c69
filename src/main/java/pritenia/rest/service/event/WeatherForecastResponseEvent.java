package pritenia.rest.service.event;

import pritenia.rest.core.base.BaseResponseEvent;
import pritenia.rest.service.model.WeatherResponse;

/**
 * Keeps the request's position and language, so a failed forecast can be asked for again over
 * the satellite. The tag says whether that fallback is allowed.
 */
public class WeatherForecastResponseEvent extends BaseResponseEvent<WeatherResponse> {
    private float latitude;
    private float longitude;
    private String language;

    public WeatherForecastResponseEvent(float latitude, float longitude, String language) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.language = language;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public String getLanguage() {
        return language;
    }
}
