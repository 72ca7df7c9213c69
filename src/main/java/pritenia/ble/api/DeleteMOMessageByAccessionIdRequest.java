/*
 * Holds one outgoing-message accession number and queue type, and encodes them as a delete
 * request. The payload is five bytes: the accession number as a four-byte integer, followed by the
 * type's low eight bits. DeleteMOMessagesByAccessionIdRequest uses the same op code and repeats
 * this five-byte record for each entry.
 */
package pritenia.ble.api;

import pritenia.core.ByteUtils;
import pritenia.core.L;

public class DeleteMOMessageByAccessionIdRequest {

    private static final String TAG = DeleteMOMessageByAccessionIdRequest.class.getSimpleName();
    private int messageAccessionNumber;
    private int messageType;

    public DeleteMOMessageByAccessionIdRequest(int messageAccessionNumber, int type) {
        this.messageAccessionNumber = messageAccessionNumber;
        messageType = type;
    }

    public int getMessageAccessionNumber() {
        return messageAccessionNumber;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageAccessionNumber(int messageAccessionNumber) {
        this.messageAccessionNumber = messageAccessionNumber;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public byte[] getBLEMessage() {
        L.d(TAG, "BLE data for MO delete messageAccessionNumber: " + messageAccessionNumber);
        // A type above 255 is cut down by the byte cast; for example, 257 is sent as 1.
        return BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_DELETE_MO_MESSAGE_REQUEST,
                ByteUtils.concatByteArrays(ByteUtils.intToByteArray(messageAccessionNumber, 4),
                        new byte[]{(byte) messageType}),
                null);
    }
}
