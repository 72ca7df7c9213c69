/*
 * Sets the RA power mode with a two-byte payload: 0x01, then the mode's low eight bits. The same
 * op code with 0x00 alone is sent by GetRAPowerConfigRequest.
 */
package pritenia.ble.api;

public class SetRAPowerConfigRequest {
    private static final String TAG = SetRAPowerConfigRequest.class.getSimpleName();

    private int powerMode;

    public SetRAPowerConfigRequest(int powerMode) {
        this.powerMode = powerMode;
    }

    public byte[] getBLEMessage() {
        return BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_RA_POWER_CONFIG_REQUEST, new byte[]{0x01, (byte) powerMode}, null);
    }
}
