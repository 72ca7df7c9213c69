/*
 * Requests the next RA cycle with a fixed four-byte zero payload, sent as one packet after the
 * header.
 */
package pritenia.ble.api;

public class GetNextRACycleRequest {
    private static final String TAG = GetNextRACycleRequest.class.getSimpleName();

    public byte[] getBLEMessage() {
        return BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_NEXT_RA_CYCLE_REQUEST, new byte[]{0x00, 0x00, 0x00, 0x00}, null);
    }
}
