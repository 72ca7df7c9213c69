/*
 * Listens for Bluetooth adapter broadcasts, logs each power or connection-state change, and passes
 * the raw state code to subscribers by posting a BLEStateChangedEvent on the default EventBus.
 * Both broadcast kinds post the same event type, so subscribers get power codes and connection
 * codes through one channel and must tell them apart by value.
 */
package pritenia.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

import pritenia.ble.events.BLEStateChangedEvent;
import pritenia.core.L;

public class BTStateChangeReceiver extends BroadcastReceiver {
    private static final String TAG = BTStateChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        L.d(TAG, "Action " + action + " received");
        // Intents without an action are ignored, since switching on a null string would throw a
        // NullPointerException.
        if (action == null) return;

        switch (action) {

            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // A missing extra yields -1, which matches none of the log branches but is still
                // posted, so subscribers may receive -1.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                if (state == BluetoothAdapter.STATE_OFF)
                    L.d(TAG, "Bluetooth is off");
                else if (state == BluetoothAdapter.STATE_TURNING_OFF)
                    L.d(TAG, "Bluetooth is turning off");
                else if (state == BluetoothAdapter.STATE_ON)
                    L.d(TAG, "Bluetooth is on");
                else if (state == BluetoothAdapter.STATE_TURNING_ON)
                    L.d(TAG, "Bluetooth is turning on");

                EventBus.getDefault().post(new BLEStateChangedEvent(state));

                break;

            case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                // Here a missing extra defaults to STATE_DISCONNECTED rather than -1.
                final int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);

                switch (connectionState) {
                    case BluetoothAdapter.STATE_CONNECTED:
                        L.d(TAG, "Bluetooth is connected");
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTED:
                        L.d(TAG, "Bluetooth is disconnected");
                        break;
                    case BluetoothAdapter.STATE_CONNECTING:
                        L.d(TAG, "Bluetooth is connecting");
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTING:
                        L.d(TAG, "Bluetooth is disconnecting");
                        break;
                }

                EventBus.getDefault().post(new BLEStateChangedEvent(connectionState));
                break;
            // Any other action is ignored and posts nothing.
            default:
                break;
        }
    }
}
