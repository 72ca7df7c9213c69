package pritenia.zoleo.events;

import pritenia.core.message.MessageModel;

public class ProcessNewSBDMessageForConversationEvent {
    public MessageModel mtMessage;

    public ProcessNewSBDMessageForConversationEvent(MessageModel mtMessage) {
        this.mtMessage = mtMessage;
    }
}
