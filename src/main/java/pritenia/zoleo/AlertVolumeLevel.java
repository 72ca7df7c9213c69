/*
 * Integer codes for three alert volume levels: off, low, high.
 */
package pritenia.zoleo;

public class AlertVolumeLevel {
    public static final int OFF = 0x00;
    public static final int LOW = 0x01;
    public static final int HIGH = 0x02;
}
