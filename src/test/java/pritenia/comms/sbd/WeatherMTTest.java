/*
 * Checks that WeatherMT.fromMap decodes a packed daily precipitation field into the daily model at
 * index 4, keeping the full 13-bit intensity and the type bit above it.
 */
package pritenia.comms.sbd;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherMTTest {

    @Test
    public void dailyPrecipitationKeepsItsThirteenBitIntensity() {
        // The last day in the lowest bits, above the 3 skipped ones: accumulation 7 (8 bits),
        // intensity 600 (13 bits), type 1.
        BigInteger day = BigInteger.ONE.shiftLeft(13).or(BigInteger.valueOf(600)).shiftLeft(8).or(BigInteger.valueOf(7)).shiftLeft(3);
        Map<Integer, Object> map = new HashMap<>();
        map.put(41, 87);
        map.put(96, day.toByteArray());
        WeatherMT weather = new WeatherMT();
        weather.fromMap(map);

        assertEquals(600, weather.getWeatherModelDaily()[4].getDailyPrecipitationIntensity());
        assertEquals(1, weather.getWeatherModelDaily()[4].getDailyPrecipitationType());
    }
}
