/*
 * Integer message type codes in two sets, mobile-originated and mobile-terminated, held as
 * constants in a class with no methods.
 */
package pritenia.comms.messagepack;

public class M2MMessageType {
    private static final String TAG = M2MMessageType.class.getSimpleName();

    /*
     * Mobile originated (MO) messages.
     */
    public static final int WEATHER_MO = 17;
    /**
     * Every mobile-originated code here is below 20, while every mobile-terminated code falls
     * between 66 and 87, so the two sets never overlap.
     */
    public static final int SMSEMAILMESSAGE_MO = 6;  // SMS and Email Messages
    public static final int APP2APPMESSAGE_MO = 4; // App to App Messages
    public static final int UNLINK_MO = 18;
    public static final int AUTH_MO = 3;
    public static final int SOS_CONTACTS_MO = 15;
    public static final int CHECKIN_CONTACTS_MO = 16;
    public static final int DELIVERY_RECEIPT_MO = 8; // delivery receipt msg


    /*
     * Mobile terminated (MT) messages.
     */
    public static final int WEATHER_MT = 76;
    /**
     * A code distinct from WEATHER_MT, so the two weather formats can be told apart by type alone.
     */
    public static final int WEATHER_MT_V1 = 87;
    public static final int SOS_CONTACTS_MT = 79;
    public static final int SMSEMAILMESSAGE_MT = 69;
    public static final int APP2APPMESSAGE_MT = 67;
    public static final int AUTH_MT = 66;
    public static final int LOGGED_IN_ELSEWHERE_MT = 78;
    public static final int UNLINK_MT = 81;
    public static final int DELIVERY_RECEIPT_MT = 77;
    public static final int CHECKIN_CONTACTS_MT = 80;

    /**
     * Codes 82 and 83 extend the mobile-terminated set just past 81.
     */
    public static final int  APP2APP_CONVERSATION_RECEIPT_MT = 82;
    public static final int SMS_ACCOUNT_EXISTS_MT = 83;


}
