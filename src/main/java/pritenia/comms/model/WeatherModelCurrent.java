/*
 * Mutable bean holding current weather conditions as an icon code, a summary string and six
 * integer readings. The no-argument constructor leaves every int at zero and the summary null,
 * while the full constructor assigns all eight fields in declaration order.
 */
package pritenia.comms.model;

public class WeatherModelCurrent {

    //Current Conditions
    private int currentIcon;
    /**
     * The only non-int field, and so the only one that can be null.
     */
    private String currentSummary;
    private int currentTemperature;
    private int currentApparentTemperature;
    private int currentWindSpeed;
    private int currentWindBearing;
    private int currentVisibility;
    private int currentUVIndex;

    /**
     * Lets the object be built empty and filled through setters; a zero left this way looks the
     * same as a real zero reading.
     */
    public WeatherModelCurrent(){

    }

    /**
     * Argument order matches field order; swapping two int arguments compiles silently because
     * every parameter except the summary is an int.
     */
    public WeatherModelCurrent(int currentIcon, String currentSummary, int currentTemperature, int currentApparentTemperature, int currentWindSpeed, int currentWindBearing, int currentVisibility, int currentUVIndex) {
        this.currentIcon = currentIcon;
        this.currentSummary = currentSummary;
        this.currentTemperature = currentTemperature;
        this.currentApparentTemperature = currentApparentTemperature;
        this.currentWindSpeed = currentWindSpeed;
        this.currentWindBearing = currentWindBearing;
        this.currentVisibility = currentVisibility;
        this.currentUVIndex = currentUVIndex;
    }

    /**
     * Accessors read and write fields directly with no validation, so any int, including a
     * negative one, is stored as given.
     */
    public int getCurrentIcon() { return currentIcon; }

    public void setCurrentIcon(int currentIcon) { this.currentIcon = currentIcon; }

    public String getCurrentSummary() {
        return currentSummary;
    }

    public void setCurrentSummary(String currentSummary) { this.currentSummary = currentSummary; }

    public int getCurrentTemperature() {
        return currentTemperature;
    }

    public void setCurrentTemperature(int currentTemperature) {
        this.currentTemperature = currentTemperature;
    }

    public int getCurrentApparentTemperature() {
        return currentApparentTemperature;
    }

    public void setCurrentApparentTemperature(int currentApparentTemperature) {
        this.currentApparentTemperature = currentApparentTemperature;
    }

    public int getCurrentWindSpeed() {
        return currentWindSpeed;
    }

    public void setCurrentWindSpeed(int currentWindSpeed) {
        this.currentWindSpeed = currentWindSpeed;
    }

    public int getCurrentWindBearing() { return currentWindBearing; }

    public void setCurrentWindBearing(int currentWindBearing) { this.currentWindBearing = currentWindBearing; }

    public int getCurrentVisibility() {
        return currentVisibility;
    }

    public void setCurrentVisibility(int currentVisibility) {  this.currentVisibility = currentVisibility; }

    public int getCurrentUVIndex() { return currentUVIndex; }

    public void setCurrentUVIndex(int currentUVIndex) { this.currentUVIndex = currentUVIndex; }

}
