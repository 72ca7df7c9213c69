/*
 * Wraps one message model in a public mutable field set by the constructor.
 */
package pritenia.ble.events;

import pritenia.core.message.MessageModel;

public class NewSBDMTMessageEvent {
    public MessageModel mtMessage;

    public NewSBDMTMessageEvent(MessageModel mtMessage) {
        this.mtMessage = mtMessage;
    }
}
