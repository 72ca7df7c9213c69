/*
 * Base64-encodes the device id and API key joined by a colon, on one line with no wrapping.
 */
package pritenia.rest;

import android.util.Base64;

public class AuthUtils {

    public static String getAuthorizationValue(String deviceId, String apiKey) {
        byte[] auth = (deviceId + ":" + apiKey).getBytes();
        return Base64.encodeToString(auth, Base64.NO_WRAP);
    }
}
