/*
 * Maps an LED brightness level to its configuration text: DIM gives "DIM", while DEFAULT and any
 * other value give "TONE2".
 */
package pritenia.zoleo;

public class LEDBrightness {

    public static final int DIM     = 0;
    public static final int DEFAULT = 1;

    public static String getLEDBrightnessConfigDescription (int brightness) {
        switch (brightness) {
            case DIM:
                return "DIM";
            case DEFAULT:
                return "TONE2";
            default:
                return "TONE2";
        }
    }
}
