/*
 * Builds the mark-message-read request, which carries no message identifier, only four zero bytes
 * as payload.
 */
package pritenia.ble.api;

public class MarkMessageReadRequest {
    private static final String TAG = MarkMessageReadRequest.class.getSimpleName();

    public byte[] getBLEMessage() {
        return BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_MARK_MESSAGE_READ_REQUEST, new byte[]{0x00, 0x00, 0x00, 0x00}, null);
    }
}
