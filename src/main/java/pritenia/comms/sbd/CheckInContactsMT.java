package pritenia.comms.sbd;

import java.util.Map;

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
     * Accepts only type 80 and rejects other types silently, without the logging the other
     * decoders do. Key 88 holds the contacts as one String.
     */
    public boolean fromMap(Map<Integer, Object> map)
    {
        if ((int)map.get(41) == 80)
        {
            contacts = (String)map.get(88);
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
