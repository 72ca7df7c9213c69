/*
 * Integer reason codes for a fatal error, from zero for an unknown reason up to four, each one
 * distinct.
 */
package pritenia.zoleo;

public class FatalError {
    public static final int REASON_UNKNOWN = 0x00;
    public static final int REASON_DEVICE_TEMP_THRESHOLD_CROSSED = 0x01;
    public static final int REASON_CRITICAL_BATTERY_LEVEL = 0x02;
    public static final int REASON_INVALID_MANUFACTURING_DATA = 0x03;
    public static final int REASON_INTERNAL_INIT_FAILURE = 0x04;
}
