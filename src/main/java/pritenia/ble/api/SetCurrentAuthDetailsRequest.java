package pritenia.ble.api;

import java.nio.charset.StandardCharsets;

import pritenia.core.ByteUtils;

/**
 * Tells the device which account uses it (the CUD), sent when the device asks with op 30 or after
 * a cleared LAU. The device answers with op 2 (LAU information): status 0 and the AuthMT when
 * this account is the one linked to it.
 * Payload: [appId length (1 byte)][appId, UTF-8][deviceId length (1 byte)][deviceId, UTF-8];
 * a null value is sent with length 0.
 */
public class SetCurrentAuthDetailsRequest {
    private static final String TAG = SetCurrentAuthDetailsRequest.class.getSimpleName();

    private final String appId;
    private final String deviceId;

    public SetCurrentAuthDetailsRequest(String appId, String deviceId) {
        this.appId = appId;
        this.deviceId = deviceId;
    }

    public byte[] getBLEMessage() {
        return BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_LAU_INFORMATION_REQUEST,
                ByteUtils.concatByteArrays(withLength(appId), withLength(deviceId)), null);
    }

    private static byte[] withLength(String value) {
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        return ByteUtils.concatByteArrays(new byte[]{(byte) bytes.length}, bytes);
    }
}
