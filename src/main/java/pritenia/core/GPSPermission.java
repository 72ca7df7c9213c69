/*
 * Int codes for GPS permission states; GPSUtils.determineGPSPermission always returns one of these
 * three values.
 */
package pritenia.core;

/**
 * Possible permission states for GPS.
 */
public class GPSPermission
{
    public static final int GPS_PERMISSION_GRANTED = 0;
    public static final int GPS_PERMISSION_DENIED = 1;
    public static final int GPS_PERMISSION_PERMANENTLY_DENIED = 2;
}
