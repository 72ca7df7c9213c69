/*
 * Mutable bean for one day of a forecast: a day number, icon code, low and high temperatures,
 * sunrise and sunset values and four precipitation readings, all int. Both constructors exist so
 * it can be filled at once or field by field, and nothing checks ranges or the ordering between
 * values.
 */
package pritenia.comms.model;

public class WeatherModelDaily {
    /**
     * The only field identifying which day an instance describes; duplicates across instances are
     * not prevented here.
     */
    private int dayNumber;
    private int dailyIcon;
    /**
     * Low and high are independent fields; nothing enforces that low does not exceed high.
     */
    private int dailyTemperatureLow;
    private int dailyTemperatureHigh;
    /**
     * Sunrise and sunset are plain ints, so their unit is set by whoever fills them, not by this
     * class.
     */
    private int dailySunrise;
    private int dailySunset;
    /**
     * Probability is an int, so any fraction must already be scaled to a whole number before it is
     * stored.
     */
    private int dailyPrecipitationProbability;
    private int dailyPrecipitationType;
    private int dailyPrecipitationIntensity;
    private int dailyPrecipitationAccumulation;

    /**
     * Leaves all ten fields at zero, which is indistinguishable from a genuine zero reading.
     */
    public WeatherModelDaily(){

    }

    /**
     * Ten int parameters in declaration order; the compiler cannot catch a swapped pair such as
     * low and high.
     */
    public WeatherModelDaily(int dayNumber, int dailyIcon, int dailyTemperatureLow, int dailyTemperatureHigh, int dailySunrise, int dailySunset, int dailyPrecipitationProbability, int dailyPrecipitationType, int dailyPrecipitationIntensity, int dailyPrecipitationAccumulation) {
        this.dayNumber = dayNumber;
        this.dailyIcon = dailyIcon;
        this.dailyTemperatureLow = dailyTemperatureLow;
        this.dailyTemperatureHigh = dailyTemperatureHigh;
        this.dailySunrise = dailySunrise;
        this.dailySunset = dailySunset;
        this.dailyPrecipitationProbability = dailyPrecipitationProbability;
        this.dailyPrecipitationType = dailyPrecipitationType;
        this.dailyPrecipitationIntensity = dailyPrecipitationIntensity;
        this.dailyPrecipitationAccumulation = dailyPrecipitationAccumulation;
    }

    /**
     * Getters and setters pass values straight through without checks.
     */
    public int getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(int dayNumber) {
        this.dayNumber = dayNumber;
    }

    public int getDailyIcon() {
        return dailyIcon;
    }

    public void setDailyIcon(int dailyIcon) {
        this.dailyIcon = dailyIcon;
    }

    public int getDailyTemperatureLow() {
        return dailyTemperatureLow;
    }

    public void setDailyTemperatureLow(int dailyTemperatureLow) {
        this.dailyTemperatureLow = dailyTemperatureLow;
    }

    public int getDailyTemperatureHigh() {
        return dailyTemperatureHigh;
    }

    public void setDailyTemperatureHigh(int dailyTemperatureHigh) {
        this.dailyTemperatureHigh = dailyTemperatureHigh;
    }

    public int getDailySunrise() {
        return dailySunrise;
    }

    public void setDailySunrise(int dailySunrise) {
        this.dailySunrise = dailySunrise;
    }

    public int getDailySunset() {
        return dailySunset;
    }

    public void setDailySunset(int dailySunset) {
        this.dailySunset = dailySunset;
    }

    public int getDailyPrecipitationProbability() {
        return dailyPrecipitationProbability;
    }

    public void setDailyPrecipitationProbability(int dailyPrecipitationProbability) {
        this.dailyPrecipitationProbability = dailyPrecipitationProbability;
    }

    public int getDailyPrecipitationType() {
        return dailyPrecipitationType;
    }

    public void setDailyPrecipitationType(int dailyPrecipitationType) {
        this.dailyPrecipitationType = dailyPrecipitationType;
    }

    public int getDailyPrecipitationIntensity() {
        return dailyPrecipitationIntensity;
    }

    public void setDailyPrecipitationIntensity(int dailyPrecipitationIntensity) {
        this.dailyPrecipitationIntensity = dailyPrecipitationIntensity;
    }

    public int getDailyPrecipitationAccumulation() {
        return dailyPrecipitationAccumulation;
    }

    public void setDailyPrecipitationAccumulation(int dailyPrecipitationAccumulation) {
        this.dailyPrecipitationAccumulation = dailyPrecipitationAccumulation;
    }
}
