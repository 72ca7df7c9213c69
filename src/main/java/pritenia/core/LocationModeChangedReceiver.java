/*
 * Turns the system broadcast for a changed location mode into a GPSModeChangedEvent on the default
 * EventBus, so subscribers need no receiver of their own.
 */
package pritenia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.greenrobot.eventbus.EventBus;

import pritenia.core.Events.GPSModeChangedEvent;

/**
 * Registered for LocationManager.MODE_CHANGED_ACTION; tells the listeners on EventBus.
 */
public class LocationModeChangedReceiver extends BroadcastReceiver {

    private static final String TAG = LocationModeChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored. The event carries no mode, so subscribers read the current
        // state if they need it.
        if (LocationManager.MODE_CHANGED_ACTION.equals(intent.getAction())) {
            L.i(TAG, "Location mode changed");
            EventBus.getDefault().post(new GPSModeChangedEvent());
        }
    }
}
