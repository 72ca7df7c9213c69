/*
 * Static Bluetooth helpers built on the default BluetoothAdapter: switching the radio on or off,
 * checking that it is on, requesting discoverable mode, cancelling discovery and naming state
 * codes. When BLEMock.mockResponses is set, enableBT and isBTEnabled skip the hardware and report
 * Bluetooth as on. If the radio is off, setDiscoverable(int) only starts enabling it and records
 * the request in the setDiscoverable field.
 */
package pritenia.ble;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;

import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;

import pritenia.ble.events.BLEStateChangedEvent;
import pritenia.core.Events.UserAlertEvent;
import pritenia.core.L;

public class BTUtils {

    private static final String TAG = BTUtils.class.getSimpleName();
    /**
     * Set to true when a discoverable request arrives while Bluetooth is off; nothing in this
     * class clears it.
     */
    public static boolean setDiscoverable;

    public static void enableBT(boolean enabled) {

        // In mock mode the ON event is posted at once, whatever the argument, and before any
        // adapter check.
        if (BLEMock.mockResponses) {
            EventBus.getDefault().post(new BLEStateChangedEvent(BluetoothAdapter.STATE_ON));
            return;
        }

        if (!BTUtils.supportsBT()) {
            return;
        }

        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if (enabled) {
            L.i(TAG, "Enabling BT");
            // Enabling and disabling only start the change; the result arrives later as an
            // ACTION_STATE_CHANGED broadcast.
            bta.enable();
        } else {
            L.i(TAG, "Disabling BT");
            bta.disable();
        }
    }

    public static boolean isBTEnabled() {
        if (BLEMock.mockResponses) {
            return true;
        }

        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        return bta != null && bta.isEnabled();
    }

    public static boolean setDiscoverable(int durationInSeconds) {
        // The hardware check comes before isBTEnabled's mock check, so a device without an adapter
        // gets false even in mock mode.
        if (!BTUtils.supportsBT()) {
            return false;
        }
        if (!isBTEnabled()) {
            setDiscoverable = true;
            try {
                enableBT(true);
            } catch (SecurityException se) {
                se.printStackTrace();
                EventBus.getDefault().post(new UserAlertEvent("Error", "Unable to turn on BT, please enable it manually through your system settings"));
            }
            // False here means discoverable mode is not set yet, not that the request failed for
            // good.
            return false;
        }

        try {
            // setScanMode is hidden API, so it is called through reflection
            Method method = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setScanMode", int.class, int.class);
            // Any failure to find or call the method is caught below and reported as false.
            method.invoke(BluetoothAdapter.getDefaultAdapter(), BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, durationInSeconds);
            L.d("invoke", "method invoke successfully");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void stopDiscovery() {
        if (!BTUtils.supportsBT()) {
            return;
        }
        // cancelDiscovery runs on a background thread, so this method returns before discovery has
        // stopped.
        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                return null;
            }
        };
        at.execute();
    }

    public static boolean supportsBT() {
        return (BluetoothAdapter.getDefaultAdapter() != null);
    }

    /**
     * Names both adapter power codes and connection codes, covering every value
     * BLEStateChangedEvent can carry from the receiver; anything else, such as -1 for a missing
     * extra, gives UNKNOWN.
     */
    public static String getBLEStateDescription(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
            case BluetoothAdapter.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothAdapter.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothAdapter.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothAdapter.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return "UNKNOWN";
        }
    }
}
