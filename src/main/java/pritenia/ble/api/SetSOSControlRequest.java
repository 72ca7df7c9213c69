/*
 * Sends an SOS control state as a single-byte payload. The int is cast to byte, so only its low
 * eight bits reach the device; for example, 256 is sent as 0.
 */
package pritenia.ble.api;

public class SetSOSControlRequest {
    private static final String TAG = SetSOSControlRequest.class.getSimpleName();

    private int controlState;

    public SetSOSControlRequest(int controlState) {
        this.controlState = controlState;
    }

    public byte[] getBLEMessage() {
        return BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_SOS_CONTROL_REQUEST, new byte[]{(byte) controlState}, null);
    }
}
