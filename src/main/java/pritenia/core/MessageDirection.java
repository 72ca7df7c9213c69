package pritenia.core;

/**
 * Possible message directions for a message.
 */
public class MessageDirection
{
    /**
     * Plain int codes, so 0 and 1 must stay fixed.
     */
    public static final int MO_MESSAGE = 0;
    public static final int MT_MESSAGE = 1;
}
