/*
 * Wraps an already encrypted body and its IV as a field map for sending. toMap stores both arrays
 * as given, with no length or null checks.
 */
package pritenia.comms.sbd;

import java.util.HashMap;
import java.util.Map;

import pritenia.comms.messagepack.M2MField;

/**
 * Mobile Originated (MO) counterpart of AESPayloadMT: an AES encrypted body and its IV.
 */
public class AESPayloadMO {
    private static final String TAG = AESPayloadMO.class.getSimpleName();

    private final byte[] encryptedPayload;
    private final byte[] aesIV;

    public AESPayloadMO(byte[] encryptedPayload, byte[] aesIV) {
        this.encryptedPayload = encryptedPayload;
        this.aesIV = aesIV;
    }

    /**
     * Builds a new HashMap on each call. It holds only the two encryption fields and no message
     * type entry.
     */
    public Map<Integer, Object> toMap() {
        Map<Integer, Object> data = new HashMap<Integer, Object>();
        data.put(M2MField.AES128BODY, encryptedPayload);
        data.put(M2MField.AES128INITIALVECTOR, aesIV);
        return data;
    }
}
