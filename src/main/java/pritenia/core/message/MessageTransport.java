package pritenia.core.message;

/**
 * Values are stored in MessageModel.transport; keep existing numbers fixed.
 */
public class MessageTransport {
    // The possible transports of the message
    public static final int SATELLITE = 0;
    public static final int INTERNET = 1;
}
