/*
 * Builds the request for the check-in contacts as a field map.
 */
package pritenia.comms.sbd;

import java.util.HashMap;
import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;

public class CheckInContactsMO
{
    private static final String TAG = "CheckInContactsMO";

    /**
     * Kept only for the accessors; toMap does not write it, so the map has exactly one key, the
     * message type.
     */
    private long timestamp;

    public CheckInContactsMO(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public Map<Integer, Object> toMap()
    {
        Map<Integer, Object> map = new HashMap();

        map.put(M2MField.MESSAGE_TYPE_SBD, M2MMessageType.CHECKIN_CONTACTS_MO);

        return map;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }
}
