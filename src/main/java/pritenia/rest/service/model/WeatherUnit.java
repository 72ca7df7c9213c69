/*
 * Provides static unit conversions chosen by exact, case-sensitive unit strings. An unrecognised
 * string returns the metric value, and a null string throws NullPointerException from the switch.
 * Integer results are truncated, while wind speed is rounded and returned as text.
 */
package pritenia.rest.service.model;

import java.util.Locale;

public class WeatherUnit {


    public static String getWindSpeedByUnit(String unit, float windSpeed) {
        switch (unit) {
            case "km/h":
                // The default locale controls how the number is rendered, so its digits can differ
                // between devices.
                return String.format(Locale.getDefault(), "%d %s", Math.round(windSpeed * 3.6f), unit);
            case "mph":
                return String.format(Locale.getDefault(), "%d %s", Math.round(windSpeed * 2.236936f), unit);
            default:
                // An unknown unit is converted as km/h, but the given unit string is still printed
                // after the number.
                return String.format(Locale.getDefault(), "%d %s", Math.round(windSpeed * 3.6f), unit);
        }
    }

    public static int getTemperatureByUnit(String unit, int temperature) {
        switch (unit) {
            case "C":
                return temperature;
            case "F":
                // The (int) cast truncates toward zero: 21 becomes 69 (from 69.8), and -21 becomes
                // -5 (from -5.8).
                return (int) convertCelciusToFahrenheit(temperature);
            default:
                return temperature;
        }
    }

    public static double getRainMeasurementByUnit(String unit, int rainMeasurement) {
        switch (unit) {
            case "mm":
                return rainMeasurement;
            case "in":
                return convertMMToInches(rainMeasurement);
            default:
                return rainMeasurement;
        }
    }

    public static double getSnowMeasurementByUnit(String unit, int snowMeasurement) {
        switch (unit) {
            case "mm":
                return snowMeasurement;
            case "in":
                // Divides by 2.54, so an input of 254 gives 100.0.
                return convertCMToInches(snowMeasurement);
            default:
                return snowMeasurement;
        }
    }

    public static int getDistanceByUnit(String unit, int distance) {
        switch (unit) {
            case "km":
                return distance;
            case "mi":
                // 10 gives 6.21371, which is truncated to 6.
                return (int) convertKMToMiles(distance);
            default:
                return distance;
        }
    }

    private static float convertFahrenheitToCelcius(float fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    private static float convertCelciusToFahrenheit(float celsius) {
        return (celsius * 9 / 5) + 32;
    }

    private static double convertMMToInches(int mm) {
        return mm / 25.4;
    }

    private static double convertCMToInches(int cm) {
        return cm / 2.54;
    }

    private static double convertKMToMiles(double km) {
        return km * 0.621371;
    }

    private static double convertMilesToKM(double miles) {
        return miles * 1.60934;
    }
}
