/*
 * Builds the clear-LAU request, whose payload is the integer 0 encoded in four bytes by
 * ByteUtils.intToByteArray.
 */
package pritenia.ble.api;

import pritenia.core.ByteUtils;

public class ClearLAURequest {
    private static final String TAG = ClearLAURequest.class.getSimpleName();

    public byte[] getBLEMessage() {
        return BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_CLEAR_LAU_REQUEST, ByteUtils.intToByteArray(0, 4), null);
    }
}
