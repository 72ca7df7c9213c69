/*
 * Exercises the Realm-backed queues through their static methods after DB.initRealm:
 * MTDeletionData for server deletions of messages and conversations, MODeletionData and
 * AccessionData for accession ids, and the store of numbers that use the app. The tests check what
 * is handed out next, how repeats are merged and what removal returns.
 */
package pritenia.core.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.realm.Sort;
import pritenia.core.DB;
import pritenia.core.DeletionType;
import pritenia.core.ZoleoAccountNumberData;
import pritenia.core.ZoleoAccountNumberModel;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeletionQueuesTest {

    @Before
    public void setUp() {
        DB.initRealm(RuntimeEnvironment.getApplication());
    }

    @Test
    public void serverDeletionWaitsForServerIdAndConversationsGoFirst() {
        // A message deletion with a null server id is stored but withheld: getNextDeletion gives
        // null until updateServerMessageId fills in the id.
        MTDeletionData.addDeletion(new MTDeletionModel(DeletionType.MESSAGE, 0, null, 5, null));
        assertNull(MTDeletionData.getNextDeletion());

        // A conversation deletion needs no server id and comes out at once.
        MTDeletionData.addDeletion(new MTDeletionModel(DeletionType.CONVERSATION, 1, "bob", null, null));
        assertEquals("bob", MTDeletionData.getNextDeletion().getContact());
        MTDeletionData.removeByContact("bob");

        // Matched by local id 5, the entry gets server id 900 and becomes the next deletion, with
        // its direction 0 kept.
        MTDeletionData.updateServerMessageId(5, 900L);
        MTDeletionModel next = MTDeletionData.getNextDeletion();
        assertEquals(Long.valueOf(900), next.getServerMessageId());
        assertEquals(0, next.getMessageDirection());
        MTDeletionData.removeByServerMessageId(900L);
        assertNull(MTDeletionData.getNextDeletion());
    }

    @Test
    public void deviceDeletionQueuesHoldEachAccessionIdOnce() {
        MODeletionData.addDeletion(new ArrayList<>(Arrays.asList(new MODeletionModel(10, 4), new MODeletionModel(11, -128))));
        // Adding id 10 again still leaves two entries, so a repeat replaces an entry rather than
        // adding one.
        MODeletionData.addDeletion(new ArrayList<>(Arrays.asList(new MODeletionModel(10, 4))));
        assertEquals(2, MODeletionData.getAllDeletions().size());
        MODeletionData.removeByAccessionId(10L);
        assertEquals(-128, MODeletionData.getAllDeletions().get(0).getMessageQueueType());
        assertEquals(1, MODeletionData.getAllDeletions().size());

        AccessionData.addOrUpdateAccessionId(new AccessionModel(5L));
        AccessionData.addOrUpdateAccessionId(new AccessionModel(6L));
        // Re-adding 5 keeps it ahead of 6: the next id is 5, then 6 once 5 is gone, then null.
        AccessionData.addOrUpdateAccessionId(new AccessionModel(5L));
        assertEquals(Long.valueOf(5), AccessionData.getNextMTAccessionIdForDeletion());
        AccessionData.deleteAccessionId(5L);
        assertEquals(Long.valueOf(6), AccessionData.getNextMTAccessionIdForDeletion());
        AccessionData.deleteAccessionId(6L);
        assertNull(AccessionData.getNextMTAccessionIdForDeletion());
    }

    @Test
    public void appUserNumbersAreKeptOnceAndRemovalReportsIfKnown() {
        ZoleoAccountNumberData.addOrUpdateContact(new ZoleoAccountNumberModel("15550002"));
        ZoleoAccountNumberData.addOrUpdateContact(new ZoleoAccountNumberModel("15550001"));
        ZoleoAccountNumberData.addOrUpdateContact(new ZoleoAccountNumberModel("15550002"));
        // The repeated number is kept once, and the list is sorted ascending by phoneNumber.
        assertEquals(Arrays.asList("15550001", "15550002"), ZoleoAccountNumberData.getAllZoleoAccountNumbers("phoneNumber", Sort.ASCENDING));
        assertTrue(ZoleoAccountNumberData.getZoleoAppStatusByPhoneNumber("15550001"));

        assertTrue(ZoleoAccountNumberData.removeContact("15550001"));
        // removeContact gives true when the number was there and false on a second try, after
        // which its app status is false.
        assertFalse(ZoleoAccountNumberData.removeContact("15550001"));
        assertFalse(ZoleoAccountNumberData.getZoleoAppStatusByPhoneNumber("15550001"));
    }
}
