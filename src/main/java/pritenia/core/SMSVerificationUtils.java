/*
 * Pulls the first run of six digits out of an SMS body, returning null when there is none.
 */
package pritenia.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSVerificationUtils {
    private static final String TAG = "SMSVerificationUtils";

    public static String extractCodeFromSMS(String message) {
        // Regex pattern to extract 6-digit code
        Pattern pattern = Pattern.compile("\\d{6}");
        Matcher matcher = pattern.matcher(message);
        // Also matches inside longer runs: "1234567" yields "123456".
        if (matcher.find()) {
            return matcher.group(0);
        }
        return null;
    }
}
