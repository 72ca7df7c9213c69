/*
 * Decides whether to look up a caller's hashed contacts on the server and, if so, sends them
 * through the REST client in pages. A sync runs with a network available when a day has passed
 * since the stored last sync time, the contact hash differs from the stored one, or the caller
 * forces it. Skipping for being too early or offline posts a ContactSyncFailedEvent on the default
 * EventBus.
 */
package pritenia.zoleo;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pritenia.core.L;
import pritenia.core.NetworkUtils;
import pritenia.core.Prefs;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.zoleo.events.ContactSyncFailedEvent;

public class ContactSync {
    private static final String TAG = ContactSync.class.getSimpleName();
    public static final long MIN_CONTACT_REFRESH_PERIOD = 30 * 1000;

    private static final long CONTACT_SYNC_PERIOD = 24 * 60 * 60 * 1000; // once per day

    public static void syncCheck(boolean forceSync, Prefs prefs, Context context, String[] hashedContacts) {
        L.v(TAG, "Contact sync check");
        if (NetworkUtils.isNetworkAvailable(context)) {
            // With null prefs the check does nothing and posts no event.
            if (prefs != null) {
                long lastSyncTime = prefs.getLong("lastContactSyncTime", 0);
                L.i(TAG, "Last contact sync time: " + lastSyncTime);
                // The conditions short-circuit in order: once a day has passed, contactHashChanged
                // is not called, so the stored hash is not refreshed on that run.
                if ((System.currentTimeMillis() - lastSyncTime) > CONTACT_SYNC_PERIOD
                        || contactHashChanged(prefs, hashedContacts) || forceSync) {
                    L.i(TAG, "Enough time passed or hash changed, performing contact sync");
                    List<String> hashedContactList = Arrays.asList(hashedContacts);
                    List<String> hashedContactListPage = new ArrayList<>();

                    // Look up contacts in pages of 200
                    int index = 0;
                    while (index < hashedContactList.size()) {
                        int indexPrevious = index;
                        for (int i = 0; i < 200; i++) {
                            if (index < hashedContactList.size()) {
                                // i + indexPrevious equals index here, since index starts at
                                // indexPrevious and rises with i.
                                hashedContactListPage.add(hashedContactList.get(i + indexPrevious));
                            } else {
                                break;
                            }
                            index = index + 1;
                        }
                        Api210RestClient.getInstance(context).getContactsLookup(hashedContactListPage.toArray(new String[]{}));
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Restoring the interrupt flag lets the caller see the interrupt; the
                            // remaining pages are abandoned.
                            Thread.currentThread().interrupt();
                            break;
                        }
                        hashedContactListPage.clear();
                    }
                } else {
                    L.i(TAG, "Skipping contact sync, too early");
                    EventBus.getDefault().post(new ContactSyncFailedEvent());
                }
            }
        } else {
            L.i(TAG, "No internet available");
            EventBus.getDefault().post(new ContactSyncFailedEvent());
        }
    }

    private static boolean contactHashChanged(Prefs prefs, String[] hashedContacts) {
        long lastContactHash = prefs.getLong("contactHash", 0);
        // The int from Arrays.hashCode is widened to long for storage; the same hashes in another
        // order usually give a different value.
        long newContactHash = Arrays.hashCode(hashedContacts);
        L.i(TAG, "Checking contacts hash - storedContactHash: "
                + lastContactHash + " -> " + newContactHash);
        if (lastContactHash != newContactHash) {
            // Update stored hash value
            L.i(TAG, "CONTACT HASH CHANGED, requesting sync");
            // The new hash is saved before any lookup runs, so a later call sees no change even if
            // this sync fails.
            prefs.saveLong("contactHash", newContactHash);
            return true;
        }
        return false;
    }
}
