/*
 * Holds one integer receipt code, UNKNOWN_SENDER, for app-to-app messages.
 */
package pritenia.zoleo;

public class AppToAppReceipt {
    public static final int UNKNOWN_SENDER = 1;
}
