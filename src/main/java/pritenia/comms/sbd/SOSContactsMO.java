package pritenia.comms.sbd;

import java.util.HashMap;
import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;

/**
 * Mobile Originated (MO) message processor for SOS Contact Info requests
 */
public class SOSContactsMO {
    private static final String TAG = SOSContactsMO.class.getSimpleName();
    /**
     * Constructor
     */
    public SOSContactsMO() { }

    /**
     * convert the object to a map
     * @return map
     */
    public Map<Integer, Object> toMap() {
        // The request carries only message type 15; no other field is sent.
        Map<Integer, Object> data = new HashMap<Integer, Object>();

        // Message Type
        data.put(M2MField.MESSAGE_TYPE_SBD, M2MMessageType.SOS_CONTACTS_MO);

        return data;
    }
}
