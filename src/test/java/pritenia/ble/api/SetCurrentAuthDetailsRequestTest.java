/*
 * Checks the exact bytes SetCurrentAuthDetailsRequest frames for a short app id and device id.
 */
package pritenia.ble.api;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class SetCurrentAuthDetailsRequestTest {

    @Test
    public void frameCarriesLengthPrefixedAppIdAndDeviceId() {
        byte[] frame = new SetCurrentAuthDetailsRequest("155512", "dev").getBLEMessage();

        // Header: op 0x82, sequence 0, payload length 11 (LE), zero padded to 20 bytes.
        assertArrayEquals(new byte[]{(byte) 0x82, 0, 11, 0, 0, 0}, Arrays.copyOfRange(frame, 0, 6));
        // The payload after op and sequence is 1 + 6 + 1 + 3 = 11 bytes: a length byte before each
        // string, which matches the 11 in the header.
        assertArrayEquals(new byte[]{(byte) 0x82, 1, 6, '1', '5', '5', '5', '1', '2', 3, 'd', 'e', 'v'},
                Arrays.copyOfRange(frame, 20, frame.length));
    }
}
