/*
 * Top-level weather reply that Gson fills with daily forecasts, one current-conditions object,
 * hourly forecasts, a city and a country code. The arrays are stored and returned by reference, so
 * a caller that modifies one changes this object's data. A section missing from the JSON stays
 * null.
 */
package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

public class WeatherResponse {
    /**
     * Divisor for the raw "WindSpeed10" value in WeatherCurrentConditions.getWindSpeed. It is
     * package-visible and not final, so changing it alters every wind speed read afterwards. Gson
     * skips static fields by default, so it is never serialized.
     */
    static float WINDSPEED10_SCALE_FACTOR = 10.0f;

    @SerializedName("DailyForecast")
    private WeatherDailyForecast[] dailyForecast;

    @SerializedName("CurrentConditions")
    private WeatherCurrentConditions currentConditions;

    @SerializedName("HourlyForecast")
    private WeatherHourlyForecast[] hourlyForecast;

    @SerializedName("City")
    private String city;

    @SerializedName("CountryCode")
    private String countryCode;

    public WeatherResponse() {
    }

    public WeatherResponse(WeatherDailyForecast[] dailyForecast, WeatherCurrentConditions currentConditions, WeatherHourlyForecast[] hourlyForecast, String city, String countryCode) {
        this.dailyForecast = dailyForecast;
        this.currentConditions = currentConditions;
        this.hourlyForecast = hourlyForecast;
        this.city = city;
        this.countryCode = countryCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public WeatherDailyForecast[] getDailyForecast() {
        return dailyForecast;
    }

    public void setDailyForecast(WeatherDailyForecast[] dailyForecast) {
        this.dailyForecast = dailyForecast;
    }

    public WeatherCurrentConditions getCurrentConditions() {
        return currentConditions;
    }

    public void setCurrentConditions(WeatherCurrentConditions currentConditions) {
        this.currentConditions = currentConditions;
    }

    public WeatherHourlyForecast[] getHourlyForecast() {
        return hourlyForecast;
    }

    public void setHourlyForecast(WeatherHourlyForecast[] hourlyForecast) {
        this.hourlyForecast = hourlyForecast;
    }

    /**
     * Prints only the location, not any forecast contents.
     */
    public String toString() {
        return "city:\t" + city  + "\n" + "countryCode:\t" + countryCode;
    }
}
