/*
 * Sends the RA power config op code with a single 0x00 byte; SetRAPowerConfigRequest uses the same
 * code with 0x01 and a mode.
 */
package pritenia.ble.api;

public class GetRAPowerConfigRequest {
    private static final String TAG = GetRAPowerConfigRequest.class.getSimpleName();

    public byte[] getBLEMessage() {
        return BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_RA_POWER_CONFIG_REQUEST, new byte[]{0x00}, null);
    }
}
