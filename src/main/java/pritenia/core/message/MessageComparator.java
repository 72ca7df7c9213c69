package pritenia.core.message;

import java.util.Comparator;

/**
 * Sorts newest first, and on equal timestamps puts received messages first.
 */
public class MessageComparator implements Comparator<MessageModel> {

    @Override
    public int compare(MessageModel msg1, MessageModel msg2) {
        if (msg2.getTimestamp() == msg1.getTimestamp()) {
            // on equal timestamps, received messages come first
            return Boolean.compare(msg2.getStatus() == MessageStatus.RECEIVED, msg1.getStatus() == MessageStatus.RECEIVED);
        }

        // The arguments are reversed for descending order, so timestamp 200 sorts before 100.
        return Long.compare(msg2.getTimestamp(), msg1.getTimestamp());
    }
}
