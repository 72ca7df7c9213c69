/*
 * Tests the Realm store of messages through MessageData's static methods after DB.initRealm. The
 * in helper builds incoming app-to-app messages. The tests then check the conversation list and
 * unread counts, the merging of segments, search, status changes by BLE and accession id, failing
 * a sent message, and removal by flag, server id and contact.
 */
package pritenia.core.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import pritenia.core.LastMessagePerContactAndUnreadTotalCount;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageDataTest {

    @Before
    public void setUp() {
        DB.initRealm(RuntimeEnvironment.getApplication());
    }

    /** An incoming app-to-app message from contact, unread unless read is set. */
    private static MessageModel in(int id, long timestamp, String contact, String text, boolean read, Integer segmentNo, Integer totalSegments) {
        return new MessageModel(id, null, timestamp, MessageType.APP2APP, null, null, text, read, null,
                "me", contact, contact, segmentNo, totalSegments, MessageTransport.SATELLITE, MessageStatus.RECEIVED, null, null, 1);
    }

    @Test
    public void conversationListHasLastMessageAndUnreadCountPerContact() {
        // The flagged message stays out of the list and the counts, yet its id 5 still makes the
        // next message id 6.
        MessageModel deleted = in(5, 400, "carol", "gone", false, null, null);
        deleted.setFlaggedForDeletion(true);
        MessageData.addOrUpdateMessages(new ArrayList<>(Arrays.asList(
                in(0, 100, "alice", "a1", false, null, null),
                in(1, 200, "alice", "a2", false, null, null),
                in(2, 150, "bob", "b1", false, 1, 2),
                in(3, 150, "bob", "b2", false, 2, 2),
                in(4, 300, "bob", "b3", true, null, null),
                deleted)));

        LastMessagePerContactAndUnreadTotalCount list = MessageData.getLastMessageAndUnreadCountPerContact();
        ArrayList<MessageModel> last = list.getLastMessagesPerContactList();
        assertEquals(2, last.size());
        // The newest conversation comes first: the one last written at 300 sorts before the one at
        // 200.
        assertEquals(4, last.get(0).getMessageId());
        assertEquals(1, last.get(1).getMessageId());
        // The two unread segments at 150 count as one message and the read one adds nothing, so
        // this conversation has 1. The other has 2, which makes a total of 3.
        assertEquals(1, last.get(0).getConversationUnreadCount());
        assertEquals(2, last.get(1).getConversationUnreadCount());
        assertEquals(3, list.getTotalUnreadCount());
        assertEquals(6, MessageData.getNextMessageId());

        // Reading one conversation leaves only the other conversation's single unread message.
        MessageData.markConversationAsRead(MessageType.APP2APP, "alice");
        assertEquals(1, MessageData.getTotalUnreadCount());
    }

    @Test
    public void segmentsAreMergedInOrderAndShareStatusUpdates() {
        // The segments are stored out of order, 3 before 1 and 2.
        MessageData.addOrUpdateMessage(in(12, 500, "bob", "ld", false, 3, 3));
        MessageData.addOrUpdateMessage(in(10, 500, "bob", "Hello ", false, 1, 3));
        MessageData.addOrUpdateMessage(in(11, 500, "bob", "wor", false, 2, 3));

        // Reading twice shows the merge repeats: each read yields one message with the parts
        // joined in segment order.
        for (int read = 0; read < 2; read++) {
            ArrayList<MessageModel> messages = MessageData.getMessagesBySender("bob", "timestamp", Sort.ASCENDING);
            assertEquals(1, messages.size());
            assertEquals("Hello world", messages.get(0).getTextAsString());
        }

        // A status set through the id of part 1 reaches all three parts. getAllPartsOfMessage
        // finds those parts from a textless model with the same id, contact, time and segment
        // count.
        MessageData.updateMessageStatus(10, MessageStatus.DELIVERED);
        for (MessageModel part : MessageData.getAllPartsOfMessage(in(10, 500, "bob", null, false, 1, 3)))
            assertEquals(MessageStatus.DELIVERED, part.getStatus());
    }

    @Test
    public void searchMatchesContactsAndTextIgnoringCase() {
        MessageModel deleted = in(3, 300, "dave", "lake too", false, null, null);
        deleted.setFlaggedForDeletion(true);
        MessageData.addOrUpdateMessages(new ArrayList<>(Arrays.asList(
                in(1, 100, "alice", "Meet at the Lake", false, null, null),
                in(2, 200, "bob", "hi", false, null, null),
                deleted)));

        // Case is ignored and flagged messages are skipped: the term finds message 1 but not the
        // flagged one whose text also holds it.
        ArrayList<MessageModel> found = MessageData.findTextAndContactsBySearchTerm("LAKE", "timestamp", Sort.ASCENDING);
        assertEquals(1, found.size());
        assertEquals(1, found.get(0).getMessageId());
        // A term can match a contact too: message 2 is found through its contact.
        assertEquals(2, MessageData.findTextAndContactsBySearchTerm("Bo", "timestamp", Sort.ASCENDING).get(0).getMessageId());
    }

    @Test
    public void satelliteSendStatusFollowsBleIdThenAccessionId() {
        MessageModel sent = new MessageModel(1, null, 100, MessageType.SMS, null, null, "out", true, null,
                "15550001", "me", "15550001", null, null, MessageTransport.SATELLITE, MessageStatus.SENDING, null, null, 0);
        sent.setBleMessageId(7);
        MessageData.addOrUpdateMessage(sent);

        // The first accession id set for BLE id 7 stays; the later 101 does not replace 100.
        MessageData.setAccessionIdByBleMessageId(7, 100L);
        MessageData.setAccessionIdByBleMessageId(7, 101L);
        assertEquals(Long.valueOf(100), MessageData.getMessageByAccessionId(100).getAccessionId());
        assertEquals(MessageType.SMS, MessageData.getMessageTypeByAccessionId(100));

        // A SENT arriving after DELIVERED leaves DELIVERED in place.
        MessageData.updateMessageStatusByAccessionNumber(100, MessageStatus.DELIVERED);
        MessageData.updateMessageStatusByAccessionNumber(100, MessageStatus.SENT);
        assertEquals(MessageStatus.DELIVERED, MessageData.getMessageByAccessionId(100).getStatus());
    }

    @Test
    public void failingASentMessageReportsOnlyAnActualChange() {
        MessageData.addOrUpdateMessage(new MessageModel(1, null, 100, MessageType.APP2APP, null, null, "out", true, null,
                "bob", "me", "bob", null, null, MessageTransport.SATELLITE, MessageStatus.SENT, null, null, 0));

        // The first argument matches "me" regardless of case. The call returns true because SENT
        // became FAILED, and false on the repeat because nothing changes.
        assertTrue(MessageData.updateMessageStatusIfExists("ME", 100, MessageStatus.FAILED, 0));
        assertEquals(MessageStatus.FAILED, MessageData.getAllMessages("timestamp", Sort.ASCENDING).get(0).getStatus());
        assertFalse(MessageData.updateMessageStatusIfExists("me", 100, MessageStatus.FAILED, 0));
    }

    @Test
    public void deletionsHideThenRemoveMessages() {
        MessageModel mine = in(2, 200, "bob", "b", false, null, null);
        mine.setServerMessageId(900L);
        MessageData.addOrUpdateMessages(new ArrayList<>(Arrays.asList(
                in(1, 100, "alice", "a", false, null, null), mine, in(3, 300, "carol", "c", false, null, null))));

        // Flagging hides the message from the sender query and takes its unread message off the
        // total, 3 down to 2.
        MessageData.setFlaggedAsDeletedByMessageId(1, true);
        assertEquals(0, MessageData.getMessagesBySender("alice", "timestamp", Sort.ASCENDING).size());
        assertEquals(2, MessageData.getTotalUnreadCount());

        // Removal by server id and by contact deletes rows outright. The one row left is the
        // flagged message, which getAllMessages still returns.
        MessageData.deleteMessageByServerMessageId(900L);
        MessageData.deleteMessageByContact("carol");
        assertEquals(1, MessageData.getAllMessages("timestamp", Sort.ASCENDING).size());
    }
}
