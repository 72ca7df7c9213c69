/*
 * Wraps one private SharedPreferences file with typed getters and savers. Each save opens its own
 * editor and commits with apply, so the change is visible in memory at once while the disk write
 * happens in the background.
 */
package pritenia.core;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    /**
     * Changing this name would point to a new, empty file and leave the saved values behind.
     */
    public final static String PREFS_FILE_NAME = "ZoleoPrefs";

    private final SharedPreferences prefs;

    public Prefs(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void saveLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void saveInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void saveString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public boolean contains (String key) {
        return prefs.contains(key);
    }

    /**
     * Removes only the listed account keys, in one batch. Anything else survives, such as the
     * channel ID suffixes saved by the notification code.
     */
    public void clearAccountPrefs () {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            //clear the account related prefs.

            editor.remove("lastBTMacAddress");
            editor.remove("eulaAccepted");
            editor.remove("deviceId");

            editor.remove("lastContactSyncTime");

            editor.remove("registeredPrefix");

            editor.remove("myAccountName");
            editor.remove("myAccountPhoneNumber");


            editor.remove("tipsShown");

            editor.apply();
        }
    }

    /**
     * Gives the same answer as contains, but returns false rather than throwing if prefs were
     * null.
     */
    public boolean hasKey(String key) {
        boolean hasValue = false;
        if (prefs != null) {
            hasValue = prefs.contains(key);
        }
        return hasValue;
    }
}
