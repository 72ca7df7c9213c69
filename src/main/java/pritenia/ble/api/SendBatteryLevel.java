/*
 * Sends a battery level as a one-byte payload. Levels outside 0 to 255 keep only their low eight
 * bits, so 300 becomes 44.
 */
package pritenia.ble.api;

public class SendBatteryLevel {

    private static final String TAG = SendBatteryLevel.class.getSimpleName();
    private int level;

    public SendBatteryLevel(int level) {

        this.level = level;
    }

    public byte[] getBLEMessage() {
        return BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_BATTERY_LEVEL_SEND, new byte[]{(byte) level}, null);
    }
}
