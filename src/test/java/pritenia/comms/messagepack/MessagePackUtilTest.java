/*
 * Checks MessagePackUtil: an AppToAppMO survives an encode/decode round trip, byte lengths match
 * real encoding, and text is cut at a UTF-8 byte budget.
 */
package pritenia.comms.messagepack;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pritenia.comms.sbd.AppToAppMO;

@RunWith(RobolectricTestRunner.class)
public class MessagePackUtilTest {

    @Test
    public void moMessageSurvivesEncodeAndDecode() {
        // The accented character checks that non-ASCII text survives the round trip; the long
        // timestamp checks that 64-bit values survive too.
        AppToAppMO sent = new AppToAppMO(4, "héllo", "+15551230001", "+15551230002",
                1765000000123L, 45.5f, -73.25f, 2, 3);
        AppToAppMO received = new AppToAppMO();
        received.fromMap(MessagePackUtil.decode(MessagePackUtil.encode(sent.toMap())));

        assertEquals(4, received.getMessageType());
        assertEquals("héllo", received.getMessageText());
        assertEquals("+15551230001", received.getSenderNumber());
        assertEquals("+15551230002", received.getDestinationNumber());
        assertEquals(1765000000123L, received.getTimestamp());
        assertEquals(45.5f, received.getLatitude(), 0f);
        assertEquals(-73.25f, received.getLongitude(), 0f);
        // Only the last constructor argument's getter is asserted; the other small int is not
        // checked.
        assertEquals(Integer.valueOf(3), received.getFragmentTotal());
    }

    @Test
    public void stringByteLengthMatchesTheEncoding() {
        // These lengths sit at MessagePack string header limits: up to 31 uses a 1-byte header, up
        // to 255 a 2-byte one, and 300 a 3-byte one.
        for (int length : new int[]{0, 31, 255, 300}) {
            // This builds a string of length ASCII 'a's, one byte each in UTF-8.
            String text = new String(new char[length]).replace('\0', 'a');
            Map<Integer, Object> map = new HashMap<>();
            map.put(1, text);
            // A one-entry map costs one byte for the map header and one for the small key.
            assertEquals(MessagePackUtil.encode(map).length - 2, MessagePackUtil.getByteLengthForString(text));
        }
    }

    @Test
    public void textIsCutAtTheByteBudgetWithoutSplittingACharacter() {
        // In UTF-8, h, é, l, l take 1 + 2 + 1 + 1 = 5 bytes, so the budget of 5 ends right before
        // the o.
        assertEquals("héll", MessagePackUtil.extractRemainingTextByBytes("héllo", 5));
        String emoji = "ab\uD83D\uDE00";
        // The emoji is one 4-byte character; 2 + 4 = 6 exceeds 5, so it is dropped whole, not
        // split.
        assertEquals("ab", MessagePackUtil.extractRemainingTextByBytes(emoji, 5));
        assertEquals(emoji, MessagePackUtil.extractRemainingTextByBytes(emoji, 6));
        assertEquals(6, emoji.getBytes(StandardCharsets.UTF_8).length);
    }
}
