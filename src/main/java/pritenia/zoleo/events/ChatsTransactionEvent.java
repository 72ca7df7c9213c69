/*
 * Holds a fragment tag and a ContactInfo; MainActivity posts it as a sticky event.
 */
package pritenia.zoleo.events;

import pritenia.zoleo.tabs.ContactInfo;

public class ChatsTransactionEvent {
    public int fragmentTag;
    public ContactInfo contactInfo;

    public ChatsTransactionEvent(int fragmentTag, ContactInfo contactInfo) {
        this.fragmentTag = fragmentTag;
        this.contactInfo = contactInfo;
    }
}
