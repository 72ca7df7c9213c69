/*
 * Encodes a batch delete of outgoing messages. Each MODeletionModel contributes a five-byte record
 * (a four-byte accession id, then a one-byte queue type), and the records are concatenated into
 * one payload sent with the single-delete op code.
 */
package pritenia.ble.api;

import java.util.ArrayList;

import pritenia.core.ByteUtils;
import pritenia.core.L;
import pritenia.core.message.MODeletionModel;

public class DeleteMOMessagesByAccessionIdRequest {

    private static final String TAG = DeleteMOMessagesByAccessionIdRequest.class.getSimpleName();
    private ArrayList<MODeletionModel> list;

    public DeleteMOMessagesByAccessionIdRequest(ArrayList<MODeletionModel> list) {
        this.list = list;
    }

    public ArrayList<MODeletionModel> getList() {
        return list;
    }

    public void setList(ArrayList<MODeletionModel> list) {
        this.list = list;
    }

    public byte[] getBLEMessage() {
        // The log line tolerates a null list, but the loop below needs a non-null one.
        L.d(TAG, "BLE data for MO deletes: " + (list == null ? 0 : list.size()));

        byte[] payload = new byte[0];
        // Two entries give a 10-byte payload, which fits in one packet of up to 18 payload bytes.
        // An empty list still writes a length of 0 and produces no payload packets.
        for (MODeletionModel deletMOMsg : list) {
            payload = ByteUtils.concatByteArrays(payload, ByteUtils.concatByteArrays(ByteUtils.intToByteArray(deletMOMsg.getAccessionId(), 4), new byte[]{(byte) deletMOMsg.getMessageQueueType()}));
        }
        return BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_DELETE_MO_MESSAGE_REQUEST, payload, null);
    }
}
