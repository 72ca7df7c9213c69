package pritenia.core;

/**
 * Well known contacts related to messaging.
 */
public class MessageContact
{
    /**
     * GEOS is an email address, while CHECKIN is a bare keyword with no address.
     */
    public static final String GEOS    = "operator@geos.com";
    public static final String CHECKIN = "CHECKIN";
}
