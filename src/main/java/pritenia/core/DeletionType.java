package pritenia.core;

/**
 * Possible ways to delete messages that are used when deleting messages from the database.
 */
public class DeletionType
{
    /**
     * Passed around as plain ints, so these values must stay fixed.
     */
    public static final int CONVERSATION = 0;
    public static final int MESSAGE = 1;
}
