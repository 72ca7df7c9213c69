/*
 * Reassembles multi-packet BLE responses by keeping one in-progress BLEApiMessage per op code in a
 * static map shared by every caller. A packet whose op code has no entry yet, or whose sequence
 * byte is 0, starts a new message; later packets are appended to that op code's message. reset()
 * empties the map.
 */
package pritenia.ble.api;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

import pritenia.core.L;

public class BLEDataProcessor {
    private static final String TAG = BLEDataProcessor.class.getSimpleName();
    /**
     * Keyed by the op code byte; entries stay until a header for the same code replaces them or
     * reset() runs.
     */
    @SuppressLint("UseSparseArrays")
    private static Map<Byte, BLEApiMessage> data = new HashMap<>();

    /**
     * Clear the existing data
     */
    public static void reset() {
        L.i(TAG, "Resetting data processor");
        data.clear();
    }

    /**
     * Process the received data
     *
     * @param newData byte array
     */
    public static void process(byte[] newData) {
        if (newData != null) {
            // Packets must hold at least two bytes, because byte 0 (op code) is read here and byte
            // 1 (sequence) below. A sequence of 0 marks a header, so a new header replaces any
            // unfinished message for the same op code.
            L.d(TAG, "Processing OP CODE [" + newData[0] + "]");

            // First packet of the response
            if (!data.containsKey(newData[0]) || newData[1] == 0) {
                data.put(newData[0], new BLEApiMessage(newData));

            } else {
                if (data.containsKey(newData[0]))
                    data.get(newData[0]).addPayloadData(newData);
            }
        } else
            L.e(TAG, "received data is null");

    }
}
