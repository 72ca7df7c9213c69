/*
 * Encodes a delete request for one received message. The four-byte accession id is the whole
 * payload, with no type byte, unlike the outgoing-message deletes.
 */
package pritenia.ble.api;

import pritenia.core.ByteUtils;
import pritenia.core.L;

public class DeleteMTMessageByAccessionIdRequest {
    private static final String TAG = DeleteMTMessageByAccessionIdRequest.class.getSimpleName();

    private int accessionId;

    public DeleteMTMessageByAccessionIdRequest(int id) {
        accessionId = id;
    }

    public int getAccessionId() {
        return accessionId;
    }

    public void setAccessionId(int accessionId) {
        this.accessionId = accessionId;
    }

    public byte[] getBLEMessage() {
        L.d(TAG, "BLE data for delete accessionId: " + accessionId);
        return BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_DELETE_MT_MESSAGE_REQUEST,
                ByteUtils.intToByteArray(accessionId, 4),
                null);
    }
}
