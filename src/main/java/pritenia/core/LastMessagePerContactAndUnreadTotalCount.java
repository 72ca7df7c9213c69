package pritenia.core;

import java.util.ArrayList;

import pritenia.core.message.MessageModel;

/**
 * Holds the total count of unread messages together with the last message of each contact,
 * so both can be returned from one method.
 */
public class LastMessagePerContactAndUnreadTotalCount extends ArrayList<MessageModel>
{
    /**
     * The inherited list is never filled here; the data lives only in these fields.
     */
    private final int totalUnreadCount;
    private final ArrayList<MessageModel> lastMessagesPerContactList;

    public LastMessagePerContactAndUnreadTotalCount(int totalUnreadCount, ArrayList<MessageModel> lastMessagesPerContactList)
    {
        this.totalUnreadCount = totalUnreadCount;
        this.lastMessagesPerContactList = lastMessagesPerContactList;
    }

    public int getTotalUnreadCount()
    {
        return this.totalUnreadCount;
    }

    public ArrayList<MessageModel> getLastMessagesPerContactList()
    {
        // Returns the list passed to the constructor, not a copy, so changes show through both.
        return this.lastMessagesPerContactList;
    }

}
