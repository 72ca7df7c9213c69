/*
 * Checks which map keys and values WeatherMO writes, after a MessagePack round trip.
 */
package pritenia.comms.sbd;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pritenia.comms.messagepack.MessagePackUtil;

@RunWith(RobolectricTestRunner.class)
public class WeatherMOTest {

    @Test
    public void requestDecodesToTypePositionAndLanguage() {
        // The map goes through encode and decode, so the assertions see the values as the decoder
        // returns them.
        Map<Integer, Object> map = MessagePackUtil.decode(MessagePackUtil.encode(new WeatherMO(45.5, -73.25, "fr").toMap()));

        assertEquals(17, map.get(41));
        // The value is read through Number, so the test passes whether the decoder returns a float
        // or a double.
        assertEquals(45.5, ((Number) map.get(6)).doubleValue(), 0);
        assertEquals(-73.25, ((Number) map.get(7)).doubleValue(), 0);
        assertEquals("fr", map.get(91));
    }
}
