package pritenia.core;

import java.util.Locale;

/**
 * The locale to use in conjunction with the unit format for numbers in the weather model.
 * Countries with Imperial: US, LR, MM
 * Imperial (miles, in, °F, mph)
 */
public class LocaleUtils
{
    /**
     * Only unit labels; nothing in this class converts values.
     */
    public final static String IMPERIAL_TEMP = "F";
    public final static String METRIC_TEMP = "C";
    public final static String IMPERIAL_DISTANCE = "mi";
    public final static String METRIC_DISTANCE = "km";
    public final static String IMPERIAL_SPEED = "mph";
    public final static String METRIC_SPEED = "km/h";
    public final static String IMPERIAL_RAIN = "in";
    public final static String METRIC_RAIN = "mm";
    /**
     * Imperial rain and snow share "in", but metric differs: rain in mm, snow in cm.
     */
    public final static String IMPERIAL_SNOW = "in";
    public final static String METRIC_SNOW = "cm";

    /**
     * Gets the temperature unit from the user's locale.
     * F = Fahrenheit
     * C = Celsius
     * @param locale The locale to get the measurement unit.
     * @return The temperature unit.
     */
    public static String getTemperatureUnit( Locale locale )
    {
        // Decided by country only; language is ignored, and an empty country such as
        // Locale.ENGLISH falls to metric.
        String countryCode = locale.getCountry();
        if ( "US".equals(countryCode) ) // United States uses Fahrenheit
        {
            return IMPERIAL_TEMP;
        }
        else if ( "LR".equals(countryCode) ) // Liberia uses Fahrenheit
        {
            return IMPERIAL_TEMP;
        }
        else if ( "MM".equals(countryCode) ) // Burma uses Fahrenheit
        {
            return IMPERIAL_TEMP;
        }
        else // Rest of the world uses Celsius
        {
            return METRIC_TEMP;
        }
    }

    /**
     * Gets the distance unit from the user's locale.
     * @param locale The locale to get the measurement unit.
     * @return The distance unit.
     */
    public static String getDistanceUnit( Locale locale )
    {
        // Same three countries as the temperature check; keep all five methods in step when
        // changing the list.
        String countryCode = locale.getCountry();
        if ( "US".equals(countryCode) ) // United States uses miles
        {
            return IMPERIAL_DISTANCE;
        }
        else if ( "LR".equals(countryCode) ) // Liberia uses miles
        {
            return IMPERIAL_DISTANCE;
        }
        else if ( "MM".equals(countryCode) ) // Burma uses miles
        {
            return IMPERIAL_DISTANCE;
        }
        else // Rest of the world uses km
        {
            return METRIC_DISTANCE;
        }
    }

    /**
     * Gets the speed unit from the user's locale.
     * @param locale The locale to get the measurement unit.
     * @return The speed unit.
     */
    public static String getSpeedUnit( Locale locale )
    {
        // Locale stores country codes in uppercase, so exact comparison against "US" is enough.
        String countryCode = locale.getCountry();
        if ( "US".equals(countryCode) ) // United States uses mph
        {
            return IMPERIAL_SPEED;
        }
        else if ( "LR".equals(countryCode) ) // Liberia uses mph
        {
            return IMPERIAL_SPEED;
        }
        else if ( "MM".equals(countryCode) ) // Burma uses mph
        {
            return IMPERIAL_SPEED;
        }
        else // Rest of the world uses km/h
        {
            return METRIC_SPEED;
        }
    }

    /**
     * Gets the rain unit from the user's locale.
     * @param locale The locale to get the measurement unit.
     * @return The rain unit.
     */
    public static String getRainUnit( Locale locale )
    {
        String countryCode = locale.getCountry();
        if ( "US".equals(countryCode) ) // United States uses inches
        {
            return IMPERIAL_RAIN;
        }
        else if ( "LR".equals(countryCode) ) // Liberia uses inches
        {
            return IMPERIAL_RAIN;
        }
        else if ( "MM".equals(countryCode) ) // Burma uses inches
        {
            return IMPERIAL_RAIN;
        }
        else // Rest of the world uses millimetres
        {
            return METRIC_RAIN;
        }
    }

    /**
     * Gets the snow unit from the user's locale.
     * @param locale The locale to get the measurement unit.
     * @return The snow unit.
     */
    public static String getSnowUnit( Locale locale )
    {
        String countryCode = locale.getCountry();
        if ( "US".equals(countryCode) ) // United States uses inches
        {
            return IMPERIAL_SNOW;
        }
        else if ( "LR".equals(countryCode) ) // Liberia uses inches
        {
            return IMPERIAL_SNOW;
        }
        else if ( "MM".equals(countryCode) ) // Burma uses inches
        {
            return IMPERIAL_SNOW;
        }
        else // Rest of the world uses centimetres
        {
            return METRIC_SNOW;
        }
    }

}
