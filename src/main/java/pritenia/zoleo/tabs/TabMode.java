/*
 * Two int constants name the tab modes: device connected and authed, or not connected.
 */
package pritenia.zoleo.tabs;

public class TabMode {
    public static final int DEVICE_CONNECTED_AND_AUTHED = 1;
    public static final int DEVICE_NOT_CONNECTED = 2;
}
