/*
 * Round-trips frames through BLEUtils and BLEDataProcessor, split into 20-byte pieces. Completions
 * are collected by subscribing to the default EventBus. The firmware chunk layout is also checked.
 */
package pritenia.ble.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pritenia.ble.events.BLEApiOpCompletionEvent;

@RunWith(RobolectricTestRunner.class)
public class BLEUtilsTest {
    /**
     * Every completion posted while a test runs lands here; the assertions count and inspect the
     * list.
     */
    private final List<BLEApiOpCompletionEvent> completed = new ArrayList<>();

    @Subscribe
    public void onCompletion(BLEApiOpCompletionEvent event) {
        completed.add(event);
    }

    @Before
    public void setUp() {
        // The processor's static state is cleared first, so an unfinished frame from another test
        // cannot complete here.
        BLEDataProcessor.reset();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps the default bus from holding this instance into the next test.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The frame is cut into 20-byte slices with a shorter last one. For example, 66 bytes go in as
     * 20, 20, 20 and 6.
     */
    private static void deliver(byte[] frame) {
        for (int i = 0; i < frame.length; i += 20) {
            BLEDataProcessor.process(Arrays.copyOfRange(frame, i, Math.min(i + 20, frame.length)));
        }
    }

    @Test
    public void framedPayloadIsReassembledIntoOneCompletion() {
        byte[] payload = new byte[40];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) i;
        byte[] frame = BLEUtils.generateBLEMessage((byte) 25, payload, null);
        // A 20-byte header, then packets of 2 prefix bytes plus up to 18 payload bytes: 20 +
        // (2+18) + (2+18) + (2+4) = 66.
        assertEquals(66, frame.length);

        deliver(frame);

        assertEquals(1, completed.size());
        assertEquals(25, completed.get(0).opCode);
        assertArrayEquals(payload, completed.get(0).payload);
    }

    @Test
    public void outOfOrderPacketNeverCompletes() {
        // A 30-byte payload gives 20 + (2+18) + (2+12) = 54 bytes, so the slices below are the
        // header and the two data packets.
        byte[] frame = BLEUtils.generateBLEMessage((byte) 1, new byte[30], null);
        BLEDataProcessor.process(Arrays.copyOfRange(frame, 0, 20));
        // The last packet arrives before the middle one, and the frame stays incomplete even after
        // the middle one comes.
        BLEDataProcessor.process(Arrays.copyOfRange(frame, 40, 54));
        BLEDataProcessor.process(Arrays.copyOfRange(frame, 20, 40));
        assertTrue(completed.isEmpty());
    }

    @Test
    public void firmwareChunkPiecesCarryCounterAndChunkIndex() {
        // 40 bytes split into pieces of 2 prefix bytes plus up to 18 data bytes: (2+18) + (2+18) +
        // (2+4) = 46.
        byte[] chunk = BLEUtils.generateFWChunk(300, new byte[40]);
        assertEquals(46, chunk.length);
        // The counter starts at 1, and 44 is the low byte of chunk index 300 (300 − 256).
        assertArrayEquals(new byte[]{1, 44}, Arrays.copyOfRange(chunk, 0, 2));
        assertArrayEquals(new byte[]{3, 44}, Arrays.copyOfRange(chunk, 40, 42));
    }
}
