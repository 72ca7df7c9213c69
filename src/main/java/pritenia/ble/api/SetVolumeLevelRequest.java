/*
 * Carries a volume level under the volume read/update op code, using the two-byte pattern shared
 * with the other setters. With no extra bytes, the payload goes out as one packet after the
 * header.
 */
package pritenia.ble.api;

public class SetVolumeLevelRequest {
    private static final String TAG = SetVolumeLevelRequest.class.getSimpleName();

    private int volumeLevel;

    public SetVolumeLevelRequest(int volumeLevel) {
        this.volumeLevel = volumeLevel;
    }

    public byte[] getBLEMessage() {
        // volumeLevel is sent in its low 8 bits after 0x01.
        return BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_VOLUME_CONTROL_READUPDATE_REQUEST, new byte[]{0x01, (byte) volumeLevel}, null);
    }
}
