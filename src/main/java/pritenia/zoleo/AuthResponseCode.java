/*
 * Authentication response codes: zero is success, and one through four each name a distinct
 * failure.
 */
package pritenia.zoleo;

public class AuthResponseCode {
    public static final int SUCCESSFUL = 0x00;
    public static final int DEVICE_NOT_FOUND = 0x01;
    public static final int DEVICE_SUSPENDED = 0x02;
    public static final int DECRYPTION_FAILED = 0x03;
    public static final int DEVICE_MISMATCH = 0x04;
}
