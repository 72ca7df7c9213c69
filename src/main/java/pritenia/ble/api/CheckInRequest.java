/*
 * Builds the check-in request: the check-in op code with a four-byte zero payload, which
 * packetisePayload emits as a single packet with sequence 1.
 */
package pritenia.ble.api;

public class CheckInRequest {
    private static final String TAG = CheckInRequest.class.getSimpleName();

    public byte[] getBLEMessage() {
        return BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_CHECKIN_REQUEST, new byte[]{0x00, 0x00, 0x00, 0x00}, null);
    }
}
