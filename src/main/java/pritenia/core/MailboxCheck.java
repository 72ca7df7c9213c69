package pritenia.core;

/**
 * Possible modes for checking for a new message during a message check ping.
 */
public class MailboxCheck
{
    /**
     * Passed as plain ints, so these values must stay fixed.
     */
    public static final int IN_PROGRESS = 0;
    public static final int ENABLE_CHECK_MESSAGES = 1;
    public static final int DISABLE_CHECK_MESSAGES = 2;
    /**
     * 90 * 1000 ms is 90 seconds; computed in int, then widened to long.
     */
    public static final long MINIMUM_REPEAT_MESSAGE_CHECK_TIME = 90 * 1000;
}
