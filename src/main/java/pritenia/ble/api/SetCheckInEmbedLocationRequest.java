/*
 * Writes the embed-location check-in flag as a two-byte payload: 0x01, then 1 or 0. It shares its
 * op code with GetEmbedLocationWithCheckinConfigRequest, which sends 0x00 alone.
 */
package pritenia.ble.api;

public class SetCheckInEmbedLocationRequest {
    private static final String TAG = SetCheckInEmbedLocationRequest.class.getSimpleName();

    private boolean embedLocation;

    public SetCheckInEmbedLocationRequest(boolean embedLocation) {
        this.embedLocation = embedLocation;
    }

    public byte[] getBLEMessage() {
        return BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_EMBED_CHECKIN_LOCATION_REQUEST, new byte[]{0x01, (byte) (embedLocation ? 0x01 : 0x00)}, null);
    }
}
