/*
 * Debounces network-change broadcasts: the first broadcast starts a 5-second wait, and any
 * broadcast arriving during that wait is dropped. After the wait, if the network is up, MO message
 * sync and version report sync run on a new thread, and a NetworkAvailabilityEvent with the result
 * is posted either way.
 */
package pritenia.zoleo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import org.greenrobot.eventbus.EventBus;

import pritenia.core.Events.NetworkAvailabilityEvent;
import pritenia.core.L;
import pritenia.core.NetworkUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkChangeReceiver.class.getSimpleName();
    /**
     * Static, so the flag is shared by every instance of this receiver.
     */
    private static boolean running = false;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        L.d(TAG, "Received notification about network status: running: " + running);

        if (!running) {
            running = true;
            L.i(TAG, "Waiting 5 seconds to check internet connectivity");
            // A Handler made without a looper uses the looper of the thread calling onReceive.
            new Handler().postDelayed(() -> {
                L.i(TAG, "Checking network connectivity");
                if (NetworkUtils.isNetworkAvailable(context)) {
                    // The syncs run off the handler's thread, and the availability event is posted
                    // without waiting for them.
                    new Thread(() -> {
                        L.v(TAG, "Network is available, performing MOMessageSync");
                        new MOMessageSync(context).getMOMessages(context);
                        VersionReportSync.sync(context);
                    }).start();
                    EventBus.getDefault().post(new NetworkAvailabilityEvent(true));
                } else {
                    EventBus.getDefault().post(new NetworkAvailabilityEvent(false));
                }
                // Cleared only after the check, so a broadcast arriving after this point starts a
                // new wait.
                running = false;
            }, 5000);

        } else {
            L.v(TAG, "Skipping, already running");
        }
    }
}
