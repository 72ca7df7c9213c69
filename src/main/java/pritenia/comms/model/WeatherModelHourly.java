/*
 * Mutable bean for one hour of a forecast, holding ten int readings: icon, temperature, wind speed
 * and bearing, four precipitation values, UV index and visibility. Unlike the daily model it has
 * no index or time field, so nothing in the object itself says which hour it covers.
 */
package pritenia.comms.model;

public class WeatherModelHourly {
    private int hourlyIcon;
    private int hourlyTemperature;
    private int hourlyWindSpeed;
    private int hourlyWindBearing;
    /**
     * Probability is an int, so any fraction must already be scaled to a whole number before it is
     * set.
     */
    private int hourlyPrecipitationProbability;
    private int hourlyPrecipitationType;
    private int hourlyPrecipitationIntensity;
    private int hourlyPrecipitationAccumulation;
    private int hourlyUVIndex;
    private int hourlyVisibility;

    /**
     * All ten fields default to zero, which reads the same as a genuine zero reading.
     */
    public WeatherModelHourly() {}

    /**
     * Parameter order is icon, temperature, wind speed, bearing, four precipitation values, UV
     * index, then visibility; this reverses the visibility and UV order used by the
     * current-conditions constructor, and since both are int a mix-up compiles silently.
     */
    public WeatherModelHourly(int hourlyIcon, int hourlyTemperature, int hourlyWindSpeed,
                              int hourlyWindBearing, int hourlyPrecipitationProbability,
                              int hourlyPrecipitationType, int hourlyPrecipitationIntensity,
                              int hourlyPrecipitationAccumulation, int hourlyUVIndex, int hourlyVisibility) {
        this.hourlyIcon = hourlyIcon;
        this.hourlyTemperature = hourlyTemperature;
        this.hourlyWindSpeed = hourlyWindSpeed;
        this.hourlyWindBearing = hourlyWindBearing;
        this.hourlyPrecipitationProbability = hourlyPrecipitationProbability;
        this.hourlyPrecipitationType = hourlyPrecipitationType;
        this.hourlyPrecipitationIntensity = hourlyPrecipitationIntensity;
        this.hourlyPrecipitationAccumulation = hourlyPrecipitationAccumulation;
        this.hourlyUVIndex = hourlyUVIndex;
        this.hourlyVisibility = hourlyVisibility;
    }

    /**
     * Accessors neither copy nor validate; a negative probability or bearing is stored unchanged.
     */
    public int getHourlyIcon() { return hourlyIcon; }

    public void setHourlyIcon(int hourlyIcon) { this.hourlyIcon = hourlyIcon; }

    public int getHourlyTemperature() {
        return hourlyTemperature;
    }

    public void setHourlyTemperature(int hourlyTemperature) {
        this.hourlyTemperature = hourlyTemperature;
    }

    public int getHourlyWindSpeed() { return hourlyWindSpeed; }

    public void setHourlyWindSpeed(int hourlyWindSpeed) {
        this.hourlyWindSpeed = hourlyWindSpeed;
    }

    public int getHourlyWindBearing() { return hourlyWindBearing; }

    public void setHourlyWindBearing(int hourlyWindBearing) {
        this.hourlyWindBearing = hourlyWindBearing;
    }

    public int getHourlyPrecipitationProbability() { return hourlyPrecipitationProbability; }

    public void setHourlyPrecipitationProbability(int hourlyPrecipitationProbability) {
        this.hourlyPrecipitationProbability = hourlyPrecipitationProbability;
    }

    public int getHourlyPrecipitationType() { return hourlyPrecipitationType; }

    public void setHourlyPrecipitationType(int hourlyPrecipitationType) {
        this.hourlyPrecipitationType = hourlyPrecipitationType;
    }

    public int getHourlyPrecipitationIntensity() { return hourlyPrecipitationIntensity; }

    public void setHourlyPrecipitationIntensity(int hourlyPrecipitationIntensity) {
        this.hourlyPrecipitationIntensity = hourlyPrecipitationIntensity;
    }

    public int getHourlyPrecipitationAccumulation() { return hourlyPrecipitationAccumulation; }

    public void setHourlyPrecipitationAccumulation(int hourlyPrecipitationAccumulation) {
        this.hourlyPrecipitationAccumulation = hourlyPrecipitationAccumulation;
    }

    public int getHourlyUVIndex () { return hourlyUVIndex; }

    public void setHourlyUVIndex(int hourlyUVIndex) { this.hourlyUVIndex = hourlyUVIndex; }

    public int getHourlyVisibility () { return hourlyVisibility; }

    public void setHourlyVisibility(int hourlyVisibility) { this.hourlyVisibility = hourlyVisibility; }
}
