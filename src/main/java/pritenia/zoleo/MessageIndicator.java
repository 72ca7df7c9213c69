/*
 * Defines three indicator tone codes, 0 to 2, and turns a code into its name for display or
 * logging.
 */
package pritenia.zoleo;

public class MessageIndicator {
    public final static int TONE1 = 0;
    public final static int TONE2 = 1;
    public final static int TONE3 = 2;

    public static String getIndicatorModeDescription(int indicatorMode) {
        String returnString;
        switch(indicatorMode) {
            case TONE1:
                returnString = "TONE1";
                break;
            case TONE3:
                returnString = "TONE3";
                break;
            // TONE2 shares the default branch, so an unknown code such as 7 or -1 is described as
            // TONE2.
            case TONE2:
            default:
                returnString = "TONE2";
                break;
        }
        return returnString;
    }

}
