package pritenia.rest.service.event;

import java.util.ArrayList;

import pritenia.core.message.MessageModel;
import pritenia.rest.core.base.BaseResponseEvent;

public class SendMessageResponseEvent extends BaseResponseEvent {
    /**
     * The local id of the sent message (its first part), or -1 for a batch of messages that
     * were queued for the satellite and went over the internet instead.
     */
    public int messageId;

    /**
     * The messages the request carried, so a failed send can be retried over the satellite.
     */
    public ArrayList<MessageModel> messages;

    public SendMessageResponseEvent(int messageId, ArrayList<MessageModel> messages) {
        this.messageId = messageId;
        this.messages = messages;
    }
}
