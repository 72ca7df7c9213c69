/*
 * Builds the mailbox request: its op code and a four-byte zero payload, with no extra bytes.
 */
package pritenia.ble.api;

public class MailboxCheckRequest {
    private static final String TAG = MailboxCheckRequest.class.getSimpleName();

    public byte[] getBLEMessage() {
        return BLEUtils.generateBLEMessage(BLEApiOpCode.OPCODE_MAILBOX_REQUEST, new byte[]{0x00, 0x00, 0x00, 0x00}, null);
    }
}
