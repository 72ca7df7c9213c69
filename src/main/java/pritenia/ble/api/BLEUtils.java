package pritenia.ble.api;

import java.util.Arrays;

import pritenia.core.ByteUtils;

public class BLEUtils {

    /*
    Format of BLE message:
    Header, zero padded to 20 bytes:
    Byte 0: OP Code
    Byte 1: 0
    Byte 2-5: Length of payload (only when there is a payload)
    Then the extra bytes, if any
    Payload divided across packets:
    Byte 0: OP Code
    Byte 1: n
    Then the extra bytes, if any, and up to 18 payload bytes (17 when extra bytes are given)

    n = sequence number (starting at 01)
     */
    public static byte[] generateBLEMessage(byte opCode, byte[] data, byte[] extra) {
        // Header content must fit in 20 bytes. With a payload, opcode, 0 and the length take 6, so
        // extra can be at most 14 bytes.
        byte[] header = ByteUtils.concatByteArrays(
                new byte[]{
                        opCode, 0
                },
                data == null ? null : ByteUtils.intToByteArray(data.length, 4),
                extra
        );

        header = ByteUtils.concatByteArrays(header, ByteUtils.zeroPadByteArray(20 - header.length));

        // Example: 40 data bytes and no extra give a 20-byte header plus packets of 18, 18 and 4
        // bytes, each behind opcode and sequence, 66 bytes in total. Null data gives the header
        // only.
        return ByteUtils.concatByteArrays(header, packetisePayload(opCode, data, extra));
    }

    private static byte[] packetisePayload(byte opCode, byte[] data, byte[] extra) {
        byte[] packetisedPayload = new byte[0];

        if (data != null) {
            // A byte counter: packet 128 goes out as 0x80, and packet 256 would carry 0, the
            // header's sequence value.
            byte packetNumber = 1;

            // The 17-byte step leaves room for one extra byte, so packets stay within 20 bytes
            // only if extra is null or one byte.
            for (int i = 0; i < data.length; i += extra == null ? 18 : 17) {
                packetisedPayload = ByteUtils.concatByteArrays(
                        packetisedPayload,
                        new byte[]{opCode},
                        new byte[]{packetNumber++},
                        extra,
                        Arrays.copyOfRange(data, i, i + (extra == null ? 18 : 17) < data.length ? i + (extra == null ? 18 : 17) : data.length)
                );
            }
        }

        return packetisedPayload;
    }

    public static byte[] generateFWChunk(int sequenceNumber, byte[] fwChunk) {
        byte[] chunkBytes = new byte[0];
        if (fwChunk != null) {
            int counter = 1;
            // Each piece is counter, sequenceNumber (low 8 bits), then up to 18 bytes. The counter
            // runs 1-255 and wraps to 1, never 0.
            for (int i = 0; i < fwChunk.length; i += 18) {
                chunkBytes = ByteUtils.concatByteArrays(chunkBytes, new byte[]{(byte) counter},
                        new byte[]{(byte) sequenceNumber},
                        Arrays.copyOfRange(fwChunk, i, i + 18 < fwChunk.length ? i + 18 : fwChunk.length));
                counter++;
                if (counter > 255)
                    counter = 1;
            }
        }
        return chunkBytes;
    }
}
