/*
 * Stores and queries MessageModel rows in the default Realm for the messaging layer: saving,
 * listing conversations, searching, counting unread messages, updating status and delivery flags,
 * and both soft and hard deletion. Each method opens the default Realm, does its work, and closes
 * it in a finally block. Readers hand back unmanaged copies from copyFromRealm or plain values
 * instead of live objects, and writers change managed objects inside executeTransaction. A split
 * message is stored as several rows that share timestamp, sender, recipients and direction and
 * differ in segmentNo. The conversation and unread queries keep only segment 1 or a null
 * segmentNo, so each message appears once, and the conversation readers feed the later segments
 * back onto that first row.
 */
package pritenia.core.message;

import androidx.annotation.NonNull;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pritenia.core.L;
import pritenia.core.LastMessagePerContactAndUnreadTotalCount;
import pritenia.core.MessageDirection;
import pritenia.core.SettingsPrefs;

public class MessageData {

    private static final String TAG = MessageData.class.getSimpleName();
    /**
     * Holds the row count found by updateMessagesByStatusAndTransport. It is a static field
     * because the transaction body there is an anonymous class, which cannot assign a local
     * variable of the enclosing method.
     */
    private static int count = 0;

    /**
     * Inserts the message, or overwrites the stored row with the same primary key, in one write
     * transaction. The caller's object is copied in, so later changes to that object are not
     * persisted unless this is called again.
     */
    public static void addOrUpdateMessage(final MessageModel message) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    realm.copyToRealmOrUpdate(message);
                }
            });
        } finally {
            // Closing in finally releases this instance even when the transaction throws, and
            // executeTransaction cancels the write on failure, so no partial change is committed.
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Batch form of addOrUpdateMessage. All rows are written in one transaction, so a failure
     * part-way leaves none of them stored.
     */
    public static void addOrUpdateMessages(final ArrayList<MessageModel> messages) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    realm.copyToRealmOrUpdate(messages);
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Returns every row sorted on the given field, including rows flagged for deletion, delivery
     * receipts and later segments.
     */
    public static ArrayList<MessageModel> getAllMessages(String sortByField, Sort sortType) {
        ArrayList<MessageModel> messages;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            RealmResults<MessageModel> results = realm.where(MessageModel.class).sort(sortByField, sortType).findAll();
            // The copy is taken before close because the live RealmResults cannot be read once the
            // Realm is closed.
            messages = (ArrayList<MessageModel>) realm.copyFromRealm(results);
        } finally {
            if (realm != null)
                realm.close();
        }
        return messages;
    }

    /**
     * Hard-deletes every MessageModel row in one transaction.
     */
    public static void clearMessages() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    realm.delete(MessageModel.class);
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Builds the conversation list. It holds one entry per contact with that contact's newest
     * visible message, sets the contact's unread count on the entry, and adds it to the total.
     */
    public static LastMessagePerContactAndUnreadTotalCount getLastMessageAndUnreadCountPerContact() {
        Realm realm = null;
        ArrayList<MessageModel> lastMessageList = new ArrayList<>();
        String contact = null;
        int totalUnreadCount = 0;
        try {
            realm = Realm.getDefaultInstance();
            // Only visible first segments that are not delivery receipts are read. They are sorted
            // by contact ascending and then newest first, so the first row met in each contact
            // group is its latest message.
            List<MessageModel> allMessages = realm.copyFromRealm(realm.where(MessageModel.class)
                    .equalTo("flaggedForDeletion", false)
                    .notEqualTo("messageType", MessageType.DELIVERY_RECEIPT)
                    .beginGroup()
                    .equalTo("segmentNo", 1)
                    .or()
                    .isNull("segmentNo")
                    .endGroup()
                    .findAll()
                    .sort(new String[]{"contact", "timestamp"}, new Sort[]{Sort.ASCENDING, Sort.DESCENDING}));
            // contact   timestamp
            // abc        2
            // abc        1
            // xyz        2
            // xyz        1
            for (MessageModel message : allMessages) {
                // A change of contact starts a new group, and the check ignores case, so adjacent
                // rows whose contacts differ only in case count as one contact. In the table
                // above, abc/2 and xyz/2 are kept, while abc/1 and xyz/1 are skipped because their
                // contact matches the previous row.
                if (contact == null || !contact.equalsIgnoreCase(message.getContact())) {
                    contact = message.getContact();
                    lastMessageList.add(message);
                }
            }
            // Reorders the one-per-contact list with MessageComparator; the unread pass below
            // visits entries in that new order but does not depend on it.
            Collections.sort(lastMessageList, new MessageComparator());
            for (MessageModel message : lastMessageList) {
                // Each entry opens a separate unread lookup while this Realm is still open. The
                // contact is lower-cased with the default locale and then matched against sender
                // ignoring case. If abc has 2 unread and xyz has 3, the entries carry 2 and 3 and
                // the total becomes 5.
                int unreadCountPerContact = getUnreadCountByContact(message.getMessageType(), message.getContact().toLowerCase(Locale.getDefault()));
                message.setConversationUnreadCount(unreadCountPerContact);
                totalUnreadCount += unreadCountPerContact;
            }
        } finally {
            if (realm != null)
                realm.close();
        }
        // With no visible messages, the loops do nothing and the result holds a total of 0 and an
        // empty list.
        return new LastMessagePerContactAndUnreadTotalCount(totalUnreadCount, lastMessageList);
    }

    /**
     * Counts unread, visible first-segment messages whose sender matches the contact, ignoring
     * case. APP2APP and SMS are counted together, so a contact reached by both gets one combined
     * count; any other type counts only rows of that exact type.
     */
    private static int getUnreadCountByContact(int messageType, String contact) {
        ArrayList<MessageModel> messages;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            if (messageType == MessageType.APP2APP || messageType == MessageType.SMS) {
                messages = (ArrayList<MessageModel>) realm.copyFromRealm(realm.where(MessageModel.class)
                        .equalTo("sender", contact, Case.INSENSITIVE)
                        .equalTo("flaggedForDeletion", false)
                        .beginGroup()
                        .equalTo("segmentNo", 1)
                        .or()
                        .isNull("segmentNo")
                        .endGroup()
                        .notEqualTo("messageType", MessageType.DELIVERY_RECEIPT)
                        .beginGroup()
                        .equalTo("messageType", MessageType.APP2APP)
                        .or()
                        .equalTo("messageType", MessageType.SMS)
                        .endGroup()
                        .equalTo("read", false)
                        .findAll());
            } else {
                messages = (ArrayList<MessageModel>) realm.copyFromRealm(realm.where(MessageModel.class)
                        .equalTo("sender", contact, Case.INSENSITIVE)
                        .equalTo("flaggedForDeletion", false)
                        .beginGroup()
                        .equalTo("segmentNo", 1)
                        .or()
                        .isNull("segmentNo")
                        .endGroup()
                        .equalTo("messageType", messageType)
                        .equalTo("read", false)
                        .findAll());
            }
        } finally {
            if (realm != null)
                realm.close();
        }
        // The matches are copied only to take their size, which is 0 when nothing matches.
        return messages == null ? 0 : messages.size();
    }


    /**
     * Loads the conversation with one party. It keeps visible first segments that are not delivery
     * receipts, where the party equals either sender or recipients, sorted on the given field.
     * sender must be non-null because it is lower-cased before the query runs.
     */
    public static ArrayList<MessageModel> getMessagesBySender(String sender, String sortByField, Sort sortType) {
        ArrayList<MessageModel> messages;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            messages = (ArrayList<MessageModel>) realm.copyFromRealm(realm.where(MessageModel.class)
                    .equalTo("flaggedForDeletion", false)
                    .beginGroup()
                    .equalTo("segmentNo", 1)
                    .or()
                    .isNull("segmentNo")
                    .endGroup()
                    .beginGroup()
                    .beginGroup()
                    .equalTo("sender", sender.toLowerCase(Locale.getDefault()), Case.INSENSITIVE)
                    .and()
                    .notEqualTo("messageType", MessageType.DELIVERY_RECEIPT)
                    .endGroup()
                    .or()
                    .beginGroup()
                    .equalTo("recipients", sender.toLowerCase(Locale.getDefault()), Case.INSENSITIVE)
                    .and().notEqualTo("messageType", MessageType.DELIVERY_RECEIPT)
                    .endGroup()
                    .endGroup()
                    .findAll()
                    .sort(sortByField, sortType));
            // Each first segment whose totalSegments is above 1 gets its remaining parts fetched
            // and passed to setTextBytes one at a time. A null totalSegments or a value of 1
            // leaves the row as it was read.
            for (MessageModel message : messages) {
                if (message.getTotalSegments() != null && message.getTotalSegments() > 1) {
                    // Later parts are the rows that share timestamp, sender, recipients and
                    // direction but are not segment 1. They are sorted ascending, so for a 3-part
                    // message segment 2 is handed over before segment 3.
                    RealmResults<MessageModel> results = realm.where(MessageModel.class)
                            .equalTo("flaggedForDeletion", false)
                            .notEqualTo("segmentNo", 1)
                            .equalTo("timestamp", message.getTimestamp())
                            .equalTo("sender", message.getSender(), Case.INSENSITIVE)
                            .notEqualTo("messageType", MessageType.DELIVERY_RECEIPT)
                            .equalTo("recipients", message.getRecipients(), Case.INSENSITIVE)
                            .equalTo("direction", message.getDirection())
                            .findAll()
                            .sort("segmentNo", Sort.ASCENDING);
                    ArrayList<MessageModel> messageParts = (ArrayList<MessageModel>) realm.copyFromRealm(results);
                    // setTextBytes is called on the unmanaged copy, so whatever it produces exists
                    // only in the returned list and the stored rows are unchanged.
                    for (MessageModel messagePart : messageParts)
                        message.setTextBytes(message.getTextBytes(), messagePart.getTextBytes());
                }
            }
        } finally {
            if (realm != null)
                realm.close();
        }
        return messages;
    }

    /**
     * Loads messages that an identity sent to itself: APP2APP or SMS rows whose sender and
     * recipients both equal the given value ignoring case, visible first segments only. Later
     * segments are then fed onto each split message as in getMessagesBySender.
     */
    public static ArrayList<MessageModel> getMessagesBySenderToSender(String sender, String sortByField, Sort sortType) {
        ArrayList<MessageModel> messages;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            // Here the sort is applied on the query before findAll, while getMessagesBySender
            // sorts the results; either way the list comes back in the requested order.
            messages = (ArrayList<MessageModel>) realm.copyFromRealm(realm.where(MessageModel.class)
                    .equalTo("flaggedForDeletion", false)
                    .equalTo("sender", sender, Case.INSENSITIVE)
                    .equalTo("recipients", sender, Case.INSENSITIVE)
                    .beginGroup()
                    .equalTo("messageType", MessageType.APP2APP)
                    .or()
                    .equalTo("messageType", MessageType.SMS)
                    .endGroup()
                    .beginGroup()
                    .equalTo("segmentNo", 1)
                    .or()
                    .isNull("segmentNo")
                    .endGroup()
                    .sort(sortByField, sortType)
                    .findAll());
            for (MessageModel message : messages) {
                if (message.getTotalSegments() != null && message.getTotalSegments() > 1) {
                    // Same part lookup as in getMessagesBySender, with the conditions in a
                    // different order. Excluding segment 1 keeps the first part from being passed
                    // to setTextBytes a second time.
                    RealmResults<MessageModel> results = realm.where(MessageModel.class)
                            .equalTo("flaggedForDeletion", false)
                            .equalTo("timestamp", message.getTimestamp())
                            .equalTo("sender", message.getSender(), Case.INSENSITIVE)
                            .equalTo("recipients", message.getRecipients(), Case.INSENSITIVE)
                            .notEqualTo("messageType", MessageType.DELIVERY_RECEIPT)
                            .notEqualTo("segmentNo", 1)
                            .equalTo("direction", message.getDirection())
                            .findAll()
                            .sort("segmentNo", Sort.ASCENDING);
                    ArrayList<MessageModel> messageParts = (ArrayList<MessageModel>) realm.copyFromRealm(results);
                    for (MessageModel messagePart : messageParts)
                        message.setTextBytes(message.getTextBytes(), messagePart.getTextBytes());
                }
            }
        } finally {
            if (realm != null)
                realm.close();
        }
        return messages;

    }

    /**
     * Finds visible rows whose sender, recipients or text contains the term, ignoring case. Unlike
     * the conversation queries, it does not drop delivery receipts or later segments, so a
     * matching continuation segment comes back as its own row.
     */
    public static ArrayList<MessageModel> findTextAndContactsBySearchTerm(String searchTerm, String sortByField, Sort sortType) {
        ArrayList<MessageModel> messages;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            messages = (ArrayList<MessageModel>) realm.copyFromRealm(
                    realm.where(MessageModel.class)
                            .equalTo("flaggedForDeletion", false)
                            .beginGroup()
                            .contains("sender", searchTerm, Case.INSENSITIVE)
                            .or()
                            .contains("recipients", searchTerm, Case.INSENSITIVE)
                            .or()
                            .contains("text", searchTerm, Case.INSENSITIVE)
                            .endGroup()
                            .sort(sortByField, sortType)
                            .findAll());
        } finally {
            if (realm != null)
                realm.close();
        }
        return messages;
    }

    /**
     * Marks a conversation's unread messages as read in one transaction. The contact field is
     * compared exactly, including case, and flagged rows are updated too.
     */
    public static void markConversationAsRead(final int messageType, final String contactDetail) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    RealmResults<MessageModel> messages;
                    // APP2APP and SMS are treated as one conversation, matching
                    // getUnreadCountByContact, so reading either type clears both.
                    if (messageType == MessageType.APP2APP || messageType == MessageType.SMS) {
                        messages = realm.where(MessageModel.class)
                                .beginGroup()
                                .equalTo("messageType", MessageType.APP2APP)
                                .or()
                                .equalTo("messageType", MessageType.SMS)
                                .endGroup()
                                .equalTo("read", false)
                                .equalTo("contact", contactDetail)
                                .findAll();
                    } else {
                        messages = realm.where(MessageModel.class)
                                .equalTo("messageType", messageType)
                                .equalTo("read", false)
                                .equalTo("contact", contactDetail)
                                .findAll();
                    }
                    // These are managed results, so each setRead call is written to the database
                    // when the transaction commits.
                    for (MessageModel message : messages) {
                        message.setRead(true);
                    }
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Counts unread, visible messages that are not delivery receipts, keeping only first segments,
     * so a 3-part unread message adds 1 and not 3.
     */
    public static int getTotalUnreadCount() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            return realm.where(MessageModel.class)
                    .equalTo("flaggedForDeletion", false)
                    .notEqualTo("messageType", MessageType.DELIVERY_RECEIPT)
                    .equalTo("read", false)
                    .beginGroup()
                    .equalTo("segmentNo", 1)
                    .or()
                    .isNull("segmentNo")
                    .endGroup()
                    .findAll()
                    .size();
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Returns the largest stored messageId plus one, or 0 when the table is empty because max then
     * returns null. For stored ids 4, 9 and 41, it returns 42.
     */
    public static int getNextMessageId() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            int messageId = 0;
            Number maxId = realm.where(MessageModel.class).max("messageId");
            if (maxId != null) {
                messageId = maxId.intValue();
                messageId = messageId + 1;
            }
            L.i(TAG, "Next Message Id: " + messageId);
            return messageId;
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Sets the status of the non-receipt message with this messageId. When that message has more
     * than one segment, every stored row of the same message gets the status, so all parts stay in
     * step.
     */
    public static void updateMessageStatus(final int messageId, final int messageStatus) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    MessageModel message = realm.where(MessageModel.class)
                            .equalTo("messageId", messageId)
                            .notEqualTo("messageType", MessageType.DELIVERY_RECEIPT)
                            .findFirst();
                    if (message != null) {
                        // A null totalSegments or a value of 1 means a single-row message, so only
                        // the found row is updated.
                        if (message.getTotalSegments() != null && message.getTotalSegments() > 1) {
                            // Sibling rows are those sharing timestamp, sender, recipients and
                            // direction. segmentNo is not filtered, so the found row itself is in
                            // the results and is updated by the loop.
                            RealmResults<MessageModel> results = realm.where(MessageModel.class)
                                    .equalTo("timestamp", message.getTimestamp())
                                    .equalTo("sender", message.getSender(), Case.INSENSITIVE)
                                    .equalTo("recipients", message.getRecipients(), Case.INSENSITIVE)
                                    .notEqualTo("messageType", MessageType.DELIVERY_RECEIPT)
                                    .equalTo("direction", message.getDirection())
                                    .findAll();
                            for (MessageModel eachMessage : results) {
                                eachMessage.setStatus(messageStatus);
                            }
                        } else
                            message.setStatus(messageStatus);
                    }
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Sets the status on every non-receipt row with this sender, timestamp and direction. That
     * covers all segments of a split message in one call without needing its messageId.
     */
    public static void updateMessageStatus(final String sender, final long timestamp, final int messageStatus, final int messageDirection) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    RealmResults<MessageModel> messages = realm.where(MessageModel.class)
                            .equalTo("sender", sender, Case.INSENSITIVE)
                            .equalTo("timestamp", timestamp)
                            .notEqualTo("messageType", MessageType.DELIVERY_RECEIPT)
                            .equalTo("direction", messageDirection)
                            .findAll();
                    if (messages != null) {
                        for (MessageModel message : messages) {
                            message.setStatus(messageStatus);
                        }
                    }
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Reports whether any row that is not a delivery receipt already has this serverMessageId.
     */
    public static boolean serverMessageIdExists(long serverMessageId) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            return realm.where(MessageModel.class)
                    .equalTo("serverMessageId", serverMessageId)
                    .notEqualTo("messageType", MessageType.DELIVERY_RECEIPT)
                    .findFirst() != null;
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Sets deliveryReceiptSent on the first row with this messageId; if no row matches, nothing is
     * written.
     */
    public static void updateDeliveryReceiptSent(final int messageId, final boolean flagAsDeliveryReceiptSent) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    MessageModel message = realm.where(MessageModel.class)
                            .equalTo("messageId", messageId)
                            .findFirst();
                    if (message != null)
                        message.setDeliveryReceiptSent(flagAsDeliveryReceiptSent);
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Overload keyed by timestamp and recipients, ignoring case, instead of by id. It updates
     * every matching row, including each segment, without filtering by type or direction.
     */
    public static void updateDeliveryReceiptSent(final long timestamp, final String destinations, final boolean deliveryReceiptSent) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    RealmResults<MessageModel> results = realm.where(MessageModel.class)
                            .equalTo("timestamp", timestamp)
                            .equalTo("recipients", destinations, Case.INSENSITIVE)
                            .findAll();
                    if (results != null) {
                        for (MessageModel message : results)
                            message.setDeliveryReceiptSent(deliveryReceiptSent);
                    }
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Gives the accession number to rows with this bleMessageId. Only rows whose accessionId is
     * still null are changed, so an accession id already set is never overwritten by a later call.
     */
    public static void setAccessionIdByBleMessageId(final int bleMessageId, final Long messageAccessionNumber) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    RealmResults<MessageModel> messages = realm.where(MessageModel.class)
                            .equalTo("bleMessageId", bleMessageId)
                            .isNull("accessionId")
                            .findAll();

                    if (messages != null) {
                        for (MessageModel message : messages) {
                            L.d(TAG, "Set accessionid - " + String.valueOf(messageAccessionNumber) + " " + "for messageid: " + bleMessageId);
                            message.setAccessionId(messageAccessionNumber);
                        }
                    } else
                        L.e(TAG, "Failed to find message id to update accession id: " + bleMessageId);
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Applies a status to rows with this accession id unless they are already DELIVERED or FAILED.
     * For example, a row at DELIVERED that receives SENDING is left at DELIVERED, because the
     * query excludes it.
     */
    public static void updateMessageStatusByAccessionNumber(final int messageAccessionNumber, final int status) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    RealmResults<MessageModel> messages = realm.where(MessageModel.class)
                            .equalTo("accessionId", messageAccessionNumber)
                            .notEqualTo("status", MessageStatus.DELIVERED)
                            .notEqualTo("status", MessageStatus.FAILED)
                            .findAll();
                    if (messages != null) {
                        for (MessageModel message : messages) {
                            L.d(TAG, "updated status for: " + messageAccessionNumber + " to " + status + " (realm messageId: " + message.getMessageId() + ")");
                            message.setStatus(status);
                        }
                    } else
                        L.e(TAG, "failed to find accession to update status, accession: " + messageAccessionNumber + " -> status: " + status);
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Returns an unmanaged copy of the first row with this accession id, or null when there is
     * none.
     */
    public static MessageModel getMessageByAccessionId(long accessionId) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            MessageModel message = realm.where(MessageModel.class)
                    .equalTo("accessionId", accessionId)
                    .findFirst();
            if (message == null) return null;
            return realm.copyFromRealm(message);
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Returns a copy of the first MO_MESSAGE row with this type and timestamp, or null. segmentNo
     * is not filtered, so any part of a split message may match.
     */
    public static MessageModel getMOMessageByTypeAndTimestamp(int messageType, long timestamp) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            MessageModel message = realm.where(MessageModel.class)
                    .equalTo("messageType", messageType)
                    .equalTo("timestamp", timestamp)
                    .equalTo("direction", MessageDirection.MO_MESSAGE)
                    .findFirst();
            if (message == null) return null;
            return realm.copyFromRealm(message);
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Like the type lookup, but keyed by recipients ignoring case, and limited to segment 1 or a
     * row with a null segmentNo.
     */
    public static MessageModel getMOMessageByRecipientAndTimestamp(String recipient, long timestamp) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            MessageModel message = realm.where(MessageModel.class)
                    .equalTo("recipients", recipient, Case.INSENSITIVE)
                    .equalTo("timestamp", timestamp)
                    .equalTo("direction", MessageDirection.MO_MESSAGE)
                    .beginGroup()
                    .equalTo("segmentNo", 1)
                    .or()
                    .isNull("segmentNo")
                    .endGroup()
                    .findFirst();
            if (message == null) return null;
            return realm.copyFromRealm(message);
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Finds an MT_MESSAGE row by sender (ignoring case), timestamp, exact text bytes and segment
     * number, returning a copy or null.
     */
    public static MessageModel getMTMessageBySenderTextSegmentAndTimestamp(String sender, byte[] text, long timestamp, int segmentNo) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            RealmQuery<MessageModel> query = realm.where(MessageModel.class)
                    .equalTo("sender", sender, Case.INSENSITIVE)
                    .equalTo("timestamp", timestamp)
                    .equalTo("direction", MessageDirection.MT_MESSAGE)
                    .equalTo("text", text);
            // Segment 1 also matches a null segmentNo, which the other queries treat as the single
            // part of an unsplit message; any other segment must match exactly. A request for
            // segment 1 can return a row with a null segmentNo, while a request for segment 3 only
            // returns a row stored as 3.
            if (segmentNo == 1)
                query = query.beginGroup().equalTo("segmentNo", segmentNo).or().isNull("segmentNo").endGroup();
            else
                query = query.equalTo("segmentNo", segmentNo);

            MessageModel message = query.findFirst();
            if (message == null) return null;
            return realm.copyFromRealm(message);
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Hard-deletes every row carrying this serverMessageId, including delivery receipts.
     */
    public static void deleteMessageByServerMessageId(final long serverMessageId) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    realm.where(MessageModel.class)
                            .equalTo("serverMessageId", serverMessageId)
                            .findAll()
                            .deleteAllFromRealm();

                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Hard-deletes every row with this messageId in one transaction.
     */
    public static void deleteMessageByMessageId(final int messageId) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    realm.where(MessageModel.class)
                            .equalTo("messageId", messageId)
                            .findAll()
                            .deleteAllFromRealm();
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Hard-deletes a conversation. When contact equals SettingsPrefs.myAppId or the other identity
     * held there, only rows whose sender and recipients are both that identity are removed. For
     * any other contact, each row where it is sender or recipients, ignoring case, is removed.
     * contact must be non-null because equals is called on it.
     */
    public static void deleteMessageByContact(final String contact) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    if (contact.equals(SettingsPrefs.myAppId) || contact.equals(SettingsPrefs.myZoleoEmail))
                        realm.where(MessageModel.class)
                                .equalTo("sender", contact, Case.INSENSITIVE)
                                .equalTo("recipients", contact, Case.INSENSITIVE)
                                .findAll()
                                .deleteAllFromRealm();
                    else
                        realm.where(MessageModel.class)
                                .equalTo("sender", contact, Case.INSENSITIVE)
                                .or()
                                .equalTo("recipients", contact, Case.INSENSITIVE)
                                .findAll()
                                .deleteAllFromRealm();
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Returns a copy of every row sharing the message's sender and timestamp, in ascending
     * segmentNo, including the given message's own row. Recipients, direction and the deletion
     * flag are not compared.
     */
    public static ArrayList<MessageModel> getAllPartsOfMessage(MessageModel message) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            RealmResults<MessageModel> messages = realm.where(MessageModel.class)
                    .equalTo("sender", message.getSender(), Case.INSENSITIVE)
                    .equalTo("timestamp", message.getTimestamp())
                    .sort("segmentNo")
                    .findAll();
            return (ArrayList<MessageModel>) realm.copyFromRealm(messages);
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Stores serverMessageId on the first row with this messageId; if no row matches, nothing is
     * written.
     */
    public static void setServerMessageId(final int messageId, final long  serverMessageId) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    MessageModel message = realm.where(MessageModel.class)
                            .equalTo("messageId", messageId)
                            .findFirst();
                    if (message != null) {
                        message.setServerMessageId(serverMessageId);
                    }
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Reports whether an SOS_EVENT row exists with exactly this timestamp.
     */
    public static boolean sosEventExists(long timestamp) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            MessageModel message = realm.where(MessageModel.class)
                    .equalTo("timestamp", timestamp)
                    .equalTo("messageType", MessageType.SOS_EVENT)
                    .findFirst();
            return message != null;
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Soft-deletes, or with false restores, rows with this messageId by setting
     * flaggedForDeletion. The rows stay stored, and queries that require the flag to be false skip
     * them.
     */
    public static void setFlaggedAsDeletedByMessageId(final long messageId, final boolean flag) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    RealmResults<MessageModel> messages = realm.where(MessageModel.class)
                            .equalTo("messageId", messageId)
                            .findAll();
                    for (MessageModel message : messages) {
                        message.setFlaggedForDeletion(flag);
                    }
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Soft-delete counterpart of deleteMessageByContact. It selects rows by the same two cases and
     * sets flaggedForDeletion on each, so passing false brings the conversation back.
     */
    public static void setFlaggedAsDeletedByContact(final String contact, final boolean flag) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    RealmResults<MessageModel> messages;
                    if (contact.equals(SettingsPrefs.myAppId) || contact.equals(SettingsPrefs.myZoleoEmail))
                        messages = realm.where(MessageModel.class)
                                .equalTo("sender", contact, Case.INSENSITIVE)
                                .equalTo("recipients", contact, Case.INSENSITIVE)
                                .findAll();
                    else
                        messages = realm.where(MessageModel.class)
                                .equalTo("sender", contact, Case.INSENSITIVE)
                                .or()
                                .equalTo("recipients", contact, Case.INSENSITIVE)
                                .findAll();
                    for (MessageModel message : messages) {
                        message.setFlaggedForDeletion(flag);
                    }
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Moves every visible, non-CHECKIN message with this status and transport to the new status
     * and returns how many rows matched. For example, three rows on that transport at the old
     * status become the new status and the method returns 3. It is synchronized because the count
     * passes through the shared static field between the transaction and the return.
     */
    public static synchronized int updateMessagesByStatusAndTransport(final int messageStatus, final int newMessageStatus, final int messageTransport) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    RealmResults<MessageModel> messages = realm.where(MessageModel.class)
                            .equalTo("status", messageStatus)
                            .equalTo("transport", messageTransport)
                            .notEqualTo("messageType", MessageType.CHECKIN)
                            .equalTo("flaggedForDeletion", false)
                            .findAll();
                    count = messages.size();
                    L.d(TAG, "Found " + count + " messages to mark as " + (newMessageStatus == MessageStatus.UNSENT ? "UNSENT" : "SENDING"));
                    for (MessageModel message : messages) {
                        message.setStatus(newMessageStatus);
                    }
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
        return count;
    }

    /**
     * Lists visible satellite messages that are SENDING or UNSENT and already have an accession
     * id, skipping CHECKIN and SOS_EVENT rows.
     */
    public static ArrayList<MessageModel> getUnsentSBDMOMessages() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            RealmResults<MessageModel> results = realm.where(MessageModel.class)
                    .equalTo("flaggedForDeletion", false)
                    .equalTo("transport", MessageTransport.SATELLITE)
                    .beginGroup()
                    .equalTo("status", MessageStatus.SENDING)
                    .or()
                    .equalTo("status", MessageStatus.UNSENT)
                    .endGroup()
                    .notEqualTo("messageType", MessageType.CHECKIN)
                    .notEqualTo("messageType", MessageType.SOS_EVENT)
                    .isNotNull("accessionId")
                    .findAll();
            return (ArrayList<MessageModel>) realm.copyFromRealm(results);
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Sets FAILED on every row in the table, whatever its status, direction, type or deletion
     * flag.
     */
    public static void failAllMessages() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    RealmResults<MessageModel> results = realm.where(MessageModel.class).findAll();
                    for(MessageModel messageModel : results){
                        messageModel.setStatus(MessageStatus.FAILED);
                    }
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * The type is read while the Realm is still open, because a managed object cannot be read
     * after close. A return of -1 means no row has this accession id.
     */
    public static int getMessageTypeByAccessionId(int accessionId) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            MessageModel message = realm.where(MessageModel.class)
                    .equalTo("accessionId", accessionId)
                    .findFirst();
            if (message == null)
                return -1;
            return message.getMessageType();
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Sets a status across one contact's conversation of a given type and direction, with contact
     * matched ignoring case. Rows already DELIVERED or OBTAINING_LOCATION are skipped and keep
     * their state.
     */
    public static void updateConversationStatus(final String contact, final int messageType, final int status, final int direction) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    RealmResults<MessageModel> messages = realm.where(MessageModel.class)
                            .equalTo("contact", contact, Case.INSENSITIVE)
                            .equalTo("messageType", messageType)
                            .notEqualTo("status", MessageStatus.DELIVERED)
                            .notEqualTo("status", MessageStatus.OBTAINING_LOCATION)
                            .equalTo("direction", direction)
                            .findAll();
                    if (messages != null) {
                        for (MessageModel message : messages) {
                            message.setStatus(status);
                        }
                    }
                }
            });
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Updates non-receipt rows with this sender, timestamp and direction only if one still has a
     * different status, and reports whether any row changed. With the stored row at DELIVERED and
     * messageStatus DELIVERED, the query finds nothing and the method returns false. With the row
     * at SENDING, it is updated and the method returns true.
     */
    public static boolean updateMessageStatusIfExists(final String sender, final long timestamp, final int messageStatus, final int direction) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            // The query runs before the transaction, and the managed results are then changed
            // inside it on the same open Realm instance.
            final RealmResults<MessageModel> result = realm.where(MessageModel.class)
                    .equalTo("sender", sender, Case.INSENSITIVE)
                    .equalTo("timestamp", timestamp)
                    .notEqualTo("messageType", MessageType.DELIVERY_RECEIPT)
                    .equalTo("direction", direction)
                    .notEqualTo("status", messageStatus)
                    .findAll();
            // Returning here skips the write transaction entirely when no row needs a change.
            if (result == null || result.isEmpty()) return false;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    for (MessageModel message : result) {
                        message.setStatus(messageStatus);
                    }
                }
            });
            return true;
        } finally {
            if (realm != null)
                realm.close();
        }
    }
}
