package pritenia.comms.sbd;

import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;

/**
 * Mobile Terminated (MT) message processor for SOS Contact Info updates
 */
public class SOSContactsMT {
    private static final String TAG = SOSContactsMT.class.getSimpleName();
    private String contacts;

    /**
     * Constructor
     */
    public SOSContactsMT() { }

    /**
     * Constructor
     * @param contacts SOS contact info
     */
    public SOSContactsMT(String contacts) {
        this.contacts = contacts;
    }


    /**
     * parse the object from the map
     * @param data map with data
     */
    public boolean fromMap(Map<Integer, Object> data) {
        boolean retVal;
        // Returns true only when key 41 holds 79. A missing key 41 throws on unboxing instead of
        // returning false.
        if ((int)data.get(M2MField.MESSAGE_TYPE_SBD) == M2MMessageType.SOS_CONTACTS_MT) {
            // Contacts becomes null if key 87 is absent.
            contacts = (String)data.get(M2MField.USER_FIELD_SOS);

            retVal = true;
        } else {
            // Other message types leave contacts unchanged.
            retVal = false;
        }
        return retVal;
    }

    /**
     * get the SOS contacts info
     * @return string with contact info
     */
    public String getContacts() {
        return contacts;
    }

    /**
     * set the SOS contacts info
     * @param contacts string with contact info
     */
    public void setContacts(String contacts) {
        this.contacts = contacts;
    }
}
