/*
 * Integer codes 0 to 4 for the device power modes, with a method that turns a code into its name
 * for display or logging.
 */
package pritenia.zoleo;

public class PowerMode {
    public static final int MANUAL = 0;
    public static final int PERIODIC_12 = 1;
    public static final int PERIODIC_24 = 2;
    public static final int PERIODIC_60 = 3;
    public static final int ALWAYS_ON = 4;

    public static String getPowerModeDescription(int inPowerMode) {
        switch (inPowerMode) {
            case MANUAL:
                return "MANUAL";
            case PERIODIC_12:
                return "PERIODIC_12";
            case PERIODIC_24:
                return "PERIODIC_24";
            case PERIODIC_60:
                return "PERIODIC_60";
            case ALWAYS_ON:
                return "ALWAYS_ON";
            // A code outside 0 to 4 returns "MANUAL", the same as 0, so the text cannot tell an
            // unknown code from MANUAL.
            default:
                return "MANUAL";
        }
    }
}
