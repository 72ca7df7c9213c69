package pritenia.core.message;

import java.util.Comparator;

/**
 * Sorts newest first, and on equal timestamps puts status 5 first.
 */
public class MessageComparator implements Comparator<MessageModel> {

    @Override
    public int compare(MessageModel msg1, MessageModel msg2) {
        if (msg2.getTimestamp() == msg1.getTimestamp()) {
            // on equal timestamps, messages with status 5 come first
            return Boolean.compare(msg2.getStatus() == 5, msg1.getStatus() == 5);
        }

        // The arguments are reversed for descending order, so timestamp 200 sorts before 100.
        return Long.compare(msg2.getTimestamp(), msg1.getTimestamp());
    }
}
