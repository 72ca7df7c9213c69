/*
 * Decodes the check-in contacts reply, a single string field, from a field map.
 */
package pritenia.comms.sbd;

import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;

public class CheckInContactsMT
{
    private static final String TAG = CheckInContactsMT.class.getSimpleName();

    private String contacts;

    public CheckInContactsMT()
    {
    }

    public CheckInContactsMT(String contacts)
    {
        this.contacts = contacts;
    }

    /**
     * Returns false without calling L when the type differs, leaving contacts unchanged. Otherwise
     * it takes the check-in string as it is, which is null if the key is absent. The type entry
     * must be a present Integer.
     */
    public boolean fromMap(Map<Integer, Object> map)
    {
        if ((int)map.get(M2MField.MESSAGE_TYPE_SBD) == M2MMessageType.CHECKIN_CONTACTS_MT)
        {
            contacts = (String)map.get(M2MField.USER_FIELD_CHECKIN);
        }
        else
        {
            return false;
        }

        return true;
    }

    public String getContacts()
    {
        return contacts;
    }

    public void setContacts(String contacts)
    {
        this.contacts = contacts;
    }
}
