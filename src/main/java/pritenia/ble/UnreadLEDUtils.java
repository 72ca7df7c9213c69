package pritenia.ble;

/**
 * Holds two shared static flags, clearUnreadLEDRequested and bulkMTReceived, with no logic.
 */
public class UnreadLEDUtils {

    public static boolean clearUnreadLEDRequested;
    public static boolean bulkMTReceived;
}
