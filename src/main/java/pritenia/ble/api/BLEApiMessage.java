/*
 * Reassembles one multi-packet BLE API message from the device. A start packet with sequence byte
 * 0 gives the opcode and a 4-byte payload length. addPayloadData then appends numbered
 * continuation packets for that opcode, in strict order. When the collected payload reaches
 * exactly the announced length, the opcode and payload are posted on the default EventBus as a
 * BLEApiOpCompletionEvent.
 */
package pritenia.ble.api;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

import pritenia.ble.events.BLEApiOpCompletionEvent;
import pritenia.core.ByteUtils;
import pritenia.core.L;

public class BLEApiMessage {

    private final static String TAG = BLEApiMessage.class.getSimpleName();

    private final static int MIN_START_PACKET_LENGTH = 6;
    private final static int MIN_PAYLOAD_PACKET_LENGTH = 2;

    private byte[] startPacket;
    private byte[] payloadRaw;
    /**
     * payloadRaw keeps whole continuation packets with their headers. payload keeps only the bytes
     * after each two-byte header, and it is the one compared with payloadLength.
     */
    private byte[] payload;

    private int payloadLength;
    private int opCode;
    private byte waitingForSequenceNumber;

    /**
     * A packet shorter than six bytes, or one whose second byte is not 0, is ignored. opCode,
     * payloadLength and waitingForSequenceNumber then keep their zero defaults.
     */
    public BLEApiMessage(byte[] packet) {
        if (packet != null && packet.length >= MIN_START_PACKET_LENGTH) {
            if (packet[1] == 0x00) {
                reset();

                startPacket = packet;
                opCode = packet[0];
                payloadLength = ByteUtils.byteArrayToInt(Arrays.copyOfRange(packet, 2, 6));
            }
        }
    }

    private void reset() {
        waitingForSequenceNumber = 1;
        payloadRaw = null;
        payload = null;
    }

    public byte[] getStartPacket() {
        return startPacket;
    }

    public void setStartPacket(byte[] startPacket) {
        this.startPacket = startPacket;
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    public void setPayloadLength(int payloadLength) {
        this.payloadLength = payloadLength;
    }

    public byte[] getPayloadRaw() {
        return payloadRaw;
    }

    public void setPayloadRaw(byte[] payloadRaw) {
        this.payloadRaw = payloadRaw;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void addPayloadData(byte[] packet) {
        if (packet != null && packet.length >= MIN_PAYLOAD_PACKET_LENGTH) {
            if (packet[0] == opCode &&
                    packet[1] == waitingForSequenceNumber) {

                // waitingForSequenceNumber is a byte, so after 127 it wraps to -128, which equals
                // a raw 0x80 in packet[1].
                ++waitingForSequenceNumber;
                payloadRaw = ByteUtils.concatByteArrays(payloadRaw, packet);
                payload = ByteUtils.concatByteArrays(payload, Arrays.copyOfRange(packet, 2, packet.length));

                checkIfOperationCompleted();
            } else {
                L.e(TAG, "Invalid op code, sequence num, or ble message id");
            }
        } else {
            L.e(TAG, "Invalid length");
        }
    }

    /**
     * Posts only on an exact match. With payloadLength 30, packets carrying 18 and then 12 payload
     * bytes post after the second one; a payload that overshoots never posts.
     */
    private void checkIfOperationCompleted() {
        if (payload != null && payload.length == payloadLength) {
            EventBus.getDefault().post(new BLEApiOpCompletionEvent(opCode, payload));
        } else {
            L.i(TAG, "checkIfOperationCompleted - expected length: " + payloadLength + ", current length: " + (payload == null ? 0 : payload.length));
        }
    }
}
