/*
 * Holds one hour of forecast data as Gson fills it from the key on each field, while the setters
 * store raw values directly. Only temperature, wind speed and visibility pass through WeatherUnit
 * on read; every other getter returns the value as stored.
 */
package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

/**
 * One forecast hour, stored like WeatherCurrentConditions: temperature in Celsius, visibility in
 * km, wind speed scaled by ten; the unit-taking getters convert on read. Precipitation intensity
 * and accumulation are in tenths, which HourlyWeatherAdapter divides out.
 */
public class WeatherHourlyForecast {
    @SerializedName("Icon")
    private String icon;

    /**
     * Primitive fields stay at 0 when their key is absent from the JSON, so a missing temperature
     * reads as 0 °C, not as unknown.
     */
    @SerializedName("Temperature")
    private int temperature;

    /**
     * Read from the WindSpeed10 key, which holds the speed times ten; the field name drops that
     * suffix.
     */
    @SerializedName("WindSpeed10")
    private int windSpeed;

    /**
     * The WindBearing key is stored and returned without any conversion.
     */
    @SerializedName("WindBearing")
    private int windDirection;

    @SerializedName("PrecipitationProbability")
    private int precipitationProbability;

    /**
     * Being a String, this stays null when the key is absent.
     */
    @SerializedName("PrecipitationType")
    private String precipitationType;

    @SerializedName("PrecipitationIntensity")
    private int precipitationIntensity;

    @SerializedName("PrecipitationAccumulation")
    private int precipitationAccumulation;

    @SerializedName("UVIndex")
    private int uvIndex;

    @SerializedName("Visibility")
    private int visibility;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * The stored Celsius value is converted for the unit string given.
     */
    public int getTemperature(String weatherUnit) {
        return WeatherUnit.getTemperatureByUnit(weatherUnit, temperature);
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public String getWindSpeed(String weatherUnit) {
        // The scale is divided out before the unit conversion. If WINDSPEED10_SCALE_FACTOR is an
        // int, Java integer division drops the fraction: 125 with a factor of 10 becomes 12.
        return WeatherUnit.getWindSpeedByUnit(weatherUnit, windSpeed / WeatherResponse.WINDSPEED10_SCALE_FACTOR);
    }

    public void setWindSpeed(int windSpeed) {
        this.windSpeed = windSpeed;
    }

    public int getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(int windDirection) {
        this.windDirection = windDirection;
    }

    public int getPrecipitationProbability() {
        return precipitationProbability;
    }

    public void setPrecipitationProbability(int precipitationProbability) {
        this.precipitationProbability = precipitationProbability;
    }

    public String getPrecipitationType() {
        return precipitationType;
    }

    public void setPrecipitationType(String precipitationType) {
        this.precipitationType = precipitationType;
    }

    public int getPrecipitationIntensity() {
        return precipitationIntensity;
    }

    public void setPrecipitationIntensity(int precipitationIntensity) {
        this.precipitationIntensity = precipitationIntensity;
    }

    public int getPrecipitationAccumulation() {
        return precipitationAccumulation;
    }

    public void setPrecipitationAccumulation(int precipitationAccumulation) {
        this.precipitationAccumulation = precipitationAccumulation;
    }

    public int getUvIndex() {
        return uvIndex;
    }

    public void setUvIndex(int uvIndex) {
        this.uvIndex = uvIndex;
    }

    public int getVisibility(String weatherUnit) {
        // The stored kilometres are converted for the unit string given.
        return WeatherUnit.getDistanceByUnit(weatherUnit, visibility);
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }
}
