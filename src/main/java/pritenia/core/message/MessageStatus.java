/*
 * Integer codes 0 through 6 for a message's stage: sending, sent, delivered, failed, obtaining
 * location, received, unsent.
 */
package pritenia.core.message;

public class MessageStatus {
    // The possible statuses of the message
    public static final int SENDING = 0;
    public static final int SENT = 1;
    public static final int DELIVERED = 2;
    public static final int FAILED = 3;
    public static final int OBTAINING_LOCATION = 4;
    public static final int RECEIVED = 5;
    public static final int UNSENT = 6;
}
