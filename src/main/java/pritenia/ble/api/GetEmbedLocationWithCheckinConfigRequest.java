/*
 * Builds the embed-location check-in request with a single 0x00 byte;
 * SetCheckInEmbedLocationRequest uses the same op code with 0x01 plus a value.
 */
package pritenia.ble.api;

public class GetEmbedLocationWithCheckinConfigRequest {
    private static final String TAG = GetEmbedLocationWithCheckinConfigRequest.class.getSimpleName();

    public byte[] getBLEMessage() {
        return BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_EMBED_CHECKIN_LOCATION_REQUEST, new byte[]{0x00}, null);
    }
}
