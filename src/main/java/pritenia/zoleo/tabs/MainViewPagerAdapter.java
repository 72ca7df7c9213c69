/*
 * Supplies the main pager's fragments, choosing the set and the page count from MainTab.tabMode on
 * every call rather than storing it. The pager creates pages through getItem, and after a data-set
 * change it asks getItemPosition whether each existing page can stay. Only the chats fragment is
 * kept, because index 0 is chats in both modes; every other page is removed and rebuilt from the
 * current mode's mapping. tabMode must therefore already hold the new mode when the pager is
 * refreshed.
 */
package pritenia.zoleo.tabs;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import pritenia.core.L;

public class MainViewPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = MainViewPagerAdapter.class.getSimpleName();

    public MainViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position){

        // In connected mode the default branch sends unknown positions to chats, so this switch
        // always returns; the second switch runs only when the mode is anything else.
        if(MainTab.tabMode == TabMode.DEVICE_CONNECTED_AND_AUTHED) {
            switch (position) {
                case MainTab.CHATS_TAB:
                default:
                    L.v(TAG, "TabMode.DEVICE_CONNECTED_AND_AUTHED --> getItem[" + position + "] -> CHATS_TAB");
                    return ChatsContainerFragment.newInstance();

                case MainTab.WEATHER_TAB:
                    L.v(TAG, "TabMode.DEVICE_CONNECTED_AND_AUTHED --> getItem[" + position + "] -> WEATHER_TAB");
                    return WeatherFragment.newInstance();

                case MainTab.SOS_TAB:
                    L.v(TAG, "TabMode.DEVICE_CONNECTED_AND_AUTHED --> getItem[" + position + "] -> SOS_TAB");
                    return SOSFragment.newInstance();

                case MainTab.SETTINGS_TAB:
                    L.v(TAG, "TabMode.DEVICE_CONNECTED_AND_AUTHED --> getItem[" + position + "] -> SETTINGS_TAB");
                    return SettingsContainerFragment.newInstance();
            }
        }
        // Any mode other than connected and authed uses this three-tab mapping, and unknown
        // positions again fall back to chats.
        switch (position){
            case MainTab.CHATS_TAB_NOT_CONNECTED:
            default:
                L.v(TAG, "TabMode.DEVICE_NOT_CONNECTED --> getItem[" + position + "] -> CHATS_TAB_NOT_CONNECTED");
                return ChatsContainerFragment.newInstance();

            case MainTab.ZOLEO_TAB_NOT_CONNECTED:
                L.v(TAG, "TabMode.DEVICE_NOT_CONNECTED --> getItem[" + position + "] -> ZOLEO_TAB_NOT_CONNECTED");
                return ZoleoFragment.newInstance();

            case MainTab.SETTINGS_TAB_NOT_CONNECTED:
                L.v(TAG, "TabMode.DEVICE_NOT_CONNECTED --> getItem[" + position + "] -> SETTINGS_TAB_NOT_CONNECTED");
                return SettingsContainerFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        // Four pages when connected and authed, three otherwise, matching the index tables in
        // MainTab.
        return MainTab.tabMode == TabMode.DEVICE_CONNECTED_AND_AUTHED ? MainTab.TAB_COUNT_CONNECTED : MainTab.TAB_COUNT_NOT_CONNECTED;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        L.d(TAG, "Connected? : " + (MainTab.tabMode == TabMode.DEVICE_CONNECTED_AND_AUTHED));
        if (object instanceof ChatsContainerFragment) {
            L.v(TAG, "getItemPosition: ChatsContainerFragment -> MainTab.CHATS_TAB");
            return POSITION_UNCHANGED;
        } else if (object instanceof ZoleoFragment) {
            L.v(TAG, "getItemPosition: ZoleoFragment -> POSITION_NONE");
            return POSITION_NONE;
        } else if (object instanceof SettingsContainerFragment) {
            L.v(TAG, "getItemPosition: SettingsContainerFragment -> POSITION_NONE");
            return POSITION_NONE;
        } else if (object instanceof SOSFragment) {
            L.v(TAG, "getItemPosition: SOSFragment -> POSITION_NONE");
            return POSITION_NONE;
        } else if (object instanceof WeatherFragment) {
            L.v(TAG, "getItemPosition: WeatherFragment -> POSITION_NONE");
            return POSITION_NONE;
        } else {
            L.e(TAG, "Actually got here: POSITION_NONE");
            return POSITION_NONE;
        }
    }
}
