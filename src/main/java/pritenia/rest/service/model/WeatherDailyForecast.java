/*
 * Holds one day's forecast as Gson fills it. The low and high temperatures are converted through
 * WeatherUnit when read. Sunrise and sunset arrive as text, and the formatted getters re-render
 * them with two caller-supplied SimpleDateFormat objects, one to parse and one to output. Those
 * getters return "-" for an absent, empty or unparseable time instead of throwing. Precipitation
 * values are returned as stored.
 */
package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WeatherDailyForecast {
    @SerializedName("Icon")
    private String icon;

    @SerializedName("Summary")
    private String summary;

    @SerializedName("TemperatureLow")
    private int temperatureLow;

    @SerializedName("TemperatureHigh")
    private int temperatureHigh;

    @SerializedName("SunriseTime")
    private String sunriseTime;

    @SerializedName("SunsetTime")
    private String sunsetTime;

    @SerializedName("PrecipitationProbability")
    private int precipitationProbability;

    @SerializedName("PrecipitationType")
    private String precipitationType;

    @SerializedName("PrecipitationIntensity")
    private int precipitationIntensity;

    /**
     * The full constructor does not set this field, so it stays 0 unless JSON or
     * setPrecipitationAccumulation supplies it; any int key missing from JSON likewise stays 0.
     */
    @SerializedName("PrecipitationAccumulation")
    private int precipitationAccumulation;

    public WeatherDailyForecast() {
    }

    public WeatherDailyForecast(String icon, String summary, int temperatureLow, int temperatureHigh, String sunriseTime, String sunsetTime, int precipitationProbability, String precipitationType, int precipitationIntensity) {
        this.icon = icon;
        this.summary = summary;
        this.temperatureLow = temperatureLow;
        this.temperatureHigh = temperatureHigh;
        this.sunriseTime = sunriseTime;
        this.sunsetTime = sunsetTime;
        this.precipitationProbability = precipitationProbability;
        this.precipitationType = precipitationType;
        this.precipitationIntensity = precipitationIntensity;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Follows the same exact-match unit rules as the current conditions; "F" truncates toward
     * zero, so a stored 21 becomes 69 (from 69.8).
     */
    public int getTemperatureLow(String weatherUnit) {
        return WeatherUnit.getTemperatureByUnit(weatherUnit, temperatureLow);
    }

    public void setTemperatureLow(int temperatureLow) {
        this.temperatureLow = temperatureLow;
    }

    public int getTemperatureHigh(String weatherUnit) {
        return WeatherUnit.getTemperatureByUnit(weatherUnit, temperatureHigh);
    }

    public void setTemperatureHigh(int temperatureHigh) {
        this.temperatureHigh = temperatureHigh;
    }

    public String getSunriseTime() {
        return sunriseTime;
    }

    public void setSunriseTime(String sunriseTime) {
        this.sunriseTime = sunriseTime;
    }

    public String getSunsetTime() {
        return sunsetTime;
    }

    public void setSunsetTime(String sunsetTime) {
        this.sunsetTime = sunsetTime;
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

    /**
     * The first formatter must match the pattern of the incoming text, and the second one decides
     * the output. For example, parsing "06:30" with "HH:mm" and formatting with "h:mm a" gives
     * "6:30 AM" in an English locale. SimpleDateFormat keeps internal state, so formatters shared
     * across threads need outside coordination.
     */
    public String getSunriseTimeFormatted(SimpleDateFormat simpleDateFormatter, SimpleDateFormat finalDateFormatter) {
        if (sunriseTime == null || sunriseTime.equals("")) {
            return "-";
        }

        Date today = null;
        try {
            // Parsing starts at the beginning of the text and may ignore trailing characters; text
            // that does not match throws ParseException.
            today = simpleDateFormatter.parse(sunriseTime);
            if (today != null) {
                return finalDateFormatter.format(today);
            }
        } catch (ParseException e) {
            // The error is printed to standard error and swallowed, so control falls through to
            // the "-" result.
            e.printStackTrace();
        }

        return "-";
    }

    /**
     * Same flow as the sunrise version, applied to sunsetTime; change the two together to keep
     * their results consistent.
     */
    public String getSunsetTimeFormatted(SimpleDateFormat simpleDateFormatter, SimpleDateFormat finalDateFormatter) {
        if (sunsetTime == null || sunsetTime.equals("")) {
            return "-";
        }

        Date today = null;
        try {
            today = simpleDateFormatter.parse(sunsetTime);
            if (today != null)
                return finalDateFormatter.format(today);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "-";
    }
}
