/*
 * Tests SecurePreferences on the Robolectric application. A value put under one key string reads
 * back through a new instance built with that same key string. The shared preferences file it
 * writes shows neither the value nor its name in its text. clear drops the secure entry, while a
 * string saved through Prefs stays.
 */
package pritenia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valueRoundTripsAndNothingIsStoredInPlainText() throws Exception {
        new SecurePreferences(context, "ZoleoPrefs", "key-1", true).put("keyAuthToken", "api-key-123");

        assertEquals("api-key-123", new SecurePreferences(context, "ZoleoPrefs", "key-1", true).getString("keyAuthToken"));
        // The same name read through an instance built with another key string gives null, so the
        // stored entry depends on the key string.
        assertNull(new SecurePreferences(context, "ZoleoPrefs", "key-2", true).getString("keyAuthToken"));
        String stored = context.getSharedPreferences("ZoleoPrefs", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains("api-key-123"));
        assertFalse(stored.contains("keyAuthToken"));
    }

    @Test
    public void clearRemovesOnlyTheSecureValues() throws Exception {
        SecurePreferences securePreferences = new SecurePreferences(context, "ZoleoPrefs", "key-1", true);
        securePreferences.put("keyAuthToken", "api-key-123");
        new Prefs(context).saveString("alertNotificationTone", "tone");

        securePreferences.clear();

        assertNull(securePreferences.getString("keyAuthToken"));
        assertEquals("tone", new Prefs(context).getString("alertNotificationTone", ""));
    }
}
