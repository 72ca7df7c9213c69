/*
 * Stores current weather values as Gson fills them from JSON and converts them only when read. The
 * temperature, apparent temperature and visibility getters take a unit string and delegate to
 * WeatherUnit. Wind speed is also divided by the scale factor in WeatherResponse before it is
 * formatted.
 */
package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

public class WeatherCurrentConditions {
    @SerializedName("Temperature")
    private int temperature;

    @SerializedName("Icon")
    private String icon;

    @SerializedName("ApparentTemperature")
    private int apparentTemperature;

    /**
     * Kept as the raw value received under "WindSpeed10"; only getWindSpeed divides it by the
     * scale factor.
     */
    @SerializedName("WindSpeed10")
    private int windSpeed;

    @SerializedName("WindBearing")
    private int windBearing;

    @SerializedName("Visibility")
    private int visibility;

    @SerializedName("UVIndex")
    private int uvIndex;

    @SerializedName("Summary")
    private String summary;

    public WeatherCurrentConditions() {
    }

    public WeatherCurrentConditions(int temperature, String icon, int apparentTemperature, int windSpeed, int windBearing, int visibility, int uvIndex, String summary) {
        this.temperature = temperature;
        this.icon = icon;
        this.apparentTemperature = apparentTemperature;
        this.windSpeed = windSpeed;
        this.windBearing = windBearing;
        this.visibility = visibility;
        this.uvIndex = uvIndex;
        this.summary = summary;
    }

    /**
     * The unit must be exactly "C" or "F"; any other string returns the stored number unchanged,
     * and a null unit throws from the switch.
     */
    public int getTemperature(String weatherUnit) {
        return WeatherUnit.getTemperatureByUnit(weatherUnit, temperature);
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getApparentTemperature(String weatherUnit) {
        return WeatherUnit.getTemperatureByUnit(weatherUnit, apparentTemperature);
    }

    public void setApparentTemperature(int apparentTemperature) {
        this.apparentTemperature = apparentTemperature;
    }

    public void setWindSpeed(int windSpeed) {
        this.windSpeed = windSpeed;
    }

    public int getWindBearing() {
        return windBearing;
    }

    public void setWindBearing(int windBearing) {
        this.windBearing = windBearing;
    }

    public int getVisibility(String weatherUnit) {
        return WeatherUnit.getDistanceByUnit(weatherUnit, visibility);
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public int getUvIndex() {
        return uvIndex;
    }

    public void setUvIndex(int uvIndex) {
        this.uvIndex = uvIndex;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Dividing the int by the float factor keeps the fraction. For example, a raw 55 becomes 5.5,
     * which yields "20 km/h" (19.8 rounded) or "12 mph". This getter returns text with the unit
     * attached, unlike the int getters.
     */
    public String getWindSpeed(String weatherUnit) {
        return WeatherUnit.getWindSpeedByUnit(weatherUnit, windSpeed / WeatherResponse.WINDSPEED10_SCALE_FACTOR);
    }
}
