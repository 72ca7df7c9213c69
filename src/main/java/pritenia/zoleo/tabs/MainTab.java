/*
 * Holds tab state as static fields: the selected tab index and the current tab mode. It also
 * defines two index tables, four tabs when the device is connected and authed and three when it is
 * not. isTabSelected and getTabDescription read an index against the table for the current mode,
 * so the same number can mean different tabs.
 */
package pritenia.zoleo.tabs;

import pritenia.core.L;

public class MainTab {

    private static final String TAG = MainTab.class.getSimpleName();

    public static int currentTab;
    // 1: device connected and authed, 2: device not connected
    public static int tabMode = TabMode.DEVICE_NOT_CONNECTED;

    public static final int TAB_COUNT_NOT_CONNECTED = 3;
    public static final int TAB_COUNT_CONNECTED = 4;

    public static final int CHATS_TAB = 0;
    public static final int WEATHER_TAB = 1;
    public static final int SOS_TAB = 2;
    public static final int SETTINGS_TAB = 3;
    public static final int CHATS_TAB_NOT_CONNECTED = 0;
    public static final int ZOLEO_TAB_NOT_CONNECTED = 1;
    public static final int SETTINGS_TAB_NOT_CONNECTED = 2;

    /**
     * True only when currentTab matches the index given for the active mode; a tabMode equal to
     * neither constant always gives false.
     */
    public static boolean isTabSelected(int tabConnected, int tabNotConnected){
        L.d(TAG, "Checking if tab active, current = " + currentTab + ", checking for connected: " + tabConnected + ", and notConnected: " + tabNotConnected);
        return (MainTab.tabMode == TabMode.DEVICE_CONNECTED_AND_AUTHED && MainTab.currentTab == tabConnected)
                || (MainTab.tabMode == TabMode.DEVICE_NOT_CONNECTED && MainTab.currentTab == tabNotConnected);
    }

    /**
     * Positions 0 to 2 are named by mode; for example, 1 is "WEATHER_TAB" when connected. Position
     * 3 is always "SETTINGS_TAB", and other values give "UNKNOWN".
     */
    public static String getTabDescription(int position){
        switch (position) {
            case 0:
                return tabMode == TabMode.DEVICE_NOT_CONNECTED ? "CHATS_TAB_NOT_CONNECTED" : "CHATS_TAB";
            case 1:
                return tabMode == TabMode.DEVICE_NOT_CONNECTED ? "ZOLEO_TAB_NOT_CONNECTED" : "WEATHER_TAB";
            case 2:
                return tabMode == TabMode.DEVICE_NOT_CONNECTED ? "SETTINGS_TAB_NOT_CONNECTED" : "SOS_TAB";
            case 3:
                return "SETTINGS_TAB";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Any mode other than not-connected is named as connected.
     */
    public static String getTabModeDescription(int mode){
        return (mode == TabMode.DEVICE_NOT_CONNECTED) ? "DEVICE_NOT_CONNECTED" : "DEVICE_CONNECTED_AND_AUTHED";
    }
}
