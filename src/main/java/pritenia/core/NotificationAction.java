package pritenia.core;

/**
 * Possible actions available for notifications associated with a conversation.
 */
public class NotificationAction
{
    /**
     * NO_ACTION is 0, so an int field left at its default means no action.
     */
    public static final int NO_ACTION = 0;
    public static final int OPEN_CONVERSATION = 1;
    public static final int CLEAR_NOTIFICATION = 2;
}
