/*
 * Debounces requests to fetch incoming messages. Each call stores its timestamp in a shared
 * volatile field and sleeps one second on the calling thread. It then runs a fresh MTMessageSync
 * only if no later call has overwritten that field. The newest sync object is kept so dispose can
 * unregister it from the event bus.
 */
package pritenia.zoleo;

import android.content.Context;

import pritenia.core.L;

public class MessageSyncCheck {
    private final static String TAG = MessageSyncCheck.class.getSimpleName();
    private final static long MINIMUM_MTMESSAGE_SYNC_TIME = 1000;
    private static volatile long lastMTMessageSync;
    private static MTMessageSync messageSync;

    public static void performMTMessageSync(Context context, long timestamp) {
        // set the last time of request to the request timestamp
        lastMTMessageSync = timestamp;

        L.i(TAG, "performMTMessageSync, lastMTMessageSync: " + lastMTMessageSync + ", timestamp: " + timestamp);
        // sleep for a min time period and then process only if request was the last one
        try {
            L.d(TAG, "Sleeping for " + MINIMUM_MTMESSAGE_SYNC_TIME + "ms");
            Thread.sleep(MINIMUM_MTMESSAGE_SYNC_TIME);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        L.i(TAG, "performMTMessageSync, lastMTMessageSync: " + lastMTMessageSync + ", timestamp: " + timestamp);
        // For calls stamped 100 and 600, the first wakes to find 600 and skips, so only the second
        // syncs. Two calls with equal timestamps would both sync.
        if (timestamp == lastMTMessageSync) {
            L.d(TAG, "lastMTMessageSync = timestamp, Performing message sync");
            messageSync = new MTMessageSync(context);
            messageSync.getMTMessages(context);
        } else {
            L.d(TAG, "lastMTMessageSync != timestamp, newer request initiated, skipping mt sync");
        }
    }

    public static void dispose() {
        if(messageSync != null) {
            messageSync.unregisterEventBus();
        }
        messageSync = null;
    }
}
