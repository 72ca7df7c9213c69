package pritenia.core.message;

import pritenia.core.L;
import pritenia.core.MessageContact;

public class MessageType {
    /**
     * The possible message types
     */
    // when adding additional REST and DB message types, ensure the new ones in REST are added to the
    // getRESTMessageTypeFromDBMessageType() method
    public static final int APP2APP = 0;
    public static final int SMS = 1;
    public static final int EMAIL = 2;
    public static final int CHECKIN = 3;
    public static final int SOS_EVENT = 4;
    public static final int GEOS = 5;
    public static final int DELIVERY_RECEIPT = 6;

    private static final String TAG = MessageType.class.getSimpleName();

    // message type values to be sent to the REST server
    public static final String REST_APP2APPMESSAGE = "AppToAppMessage";
    public static final String REST_SMSEMAIL = "SmsEmailMessage";
    /**
     * Same value as REST_SMSEMAIL, so it cannot be added as a separate case beside REST_SMSEMAIL
     * in a switch; that would not compile.
     */
    public static final String REST_SMSEMAILSEND = "SmsEmailMessage";
    public static final String REST_SMSEMAILRECEIVE = "SmsEmailReceive";
    public static final String REST_CHECKIN = "CheckIn";
    public static final String REST_CRAUCHANGED = "CurrentlyRegisteredActiveUserChanged";
    public static final String REST_WEATHER = "WeatherRequest";
    public static final String REST_ACCOUNTLOGGEDINELSEWHERE = "AccountLoggedInElsewhere";
    public static final String REST_VERSION_REPORT = "VersionReport";
    public static final String REST_APP2APP_CONVERSATION_RECEIPT = "AppToAppUnknownSenderReceipt";
    public static final String REST_DELIVERY_RECEIPT = "AppToAppDeliveryReceipt";
    public static final String REST_SMS_KNOWN_RECIPIENT = "SmsKnownSenderReceipt";

    /**
     * Determines the message type number based upon the contact detail given
     *
     * @param contactPhone
     * @param contactEmail
     * @param isZoleo
     */
    public static int determineDBMessageTypeFromContactDetail(String contactPhone, String contactEmail, boolean isZoleo) {
        L.v(TAG, "Determining message type from contact detail, phone: " + contactPhone + ", email: " + contactEmail + ", isZoleo: " + isZoleo);

        // If the contact uses the app, then just use app2app
        if (isZoleo) {
            L.v(TAG, "Suggesting APP2APP");
            return MessageType.APP2APP;
        }

        // Special case, if contact email is operator@geos.com, then this is a geos message
        if (contactEmail != null && contactEmail.equals(MessageContact.GEOS)) {
            L.v(TAG, "Suggesting GEOS");
            return MessageType.GEOS;
        }

        // If there is an email, then use email
        if (contactEmail != null && !contactEmail.equals("")) {
            L.v(TAG, "Suggesting EMAIL");
            return MessageType.EMAIL;
        }

        // If there is a phone number, then use SMS
        if (contactPhone != null && !contactPhone.equals("")) {
            L.v(TAG, "Suggesting SMS");
            return MessageType.SMS;
        }

        // If we get here, then default to app2app
        L.v(TAG, "No matches, Suggesting APP2APP");
        // Reached when there is no usable email or phone. isZoleo true also returns APP2APP above,
        // ahead of every other check.
        return MessageType.APP2APP;
    }

    /**
     * Maps a REST message type to the DB message type
     *
     * @param restMessageType
     */
    public static int getDBMessageTypeFromRESTMessageType(String restMessageType) {
        // restMessageType must not be null; switching on a null String throws
        // NullPointerException.
        switch (restMessageType) {
            case REST_APP2APPMESSAGE:
                return MessageType.APP2APP;
            case REST_DELIVERY_RECEIPT:
                return MessageType.DELIVERY_RECEIPT;
            // Both the send and receive names map to SMS; EMAIL and GEOS are never produced here.
            case REST_SMSEMAIL:
            case REST_SMSEMAILRECEIVE:
                return MessageType.SMS;
            // Every other name, including CheckIn, maps to APP2APP.
            default:
                // If we get here, then default to app2app
                return MessageType.APP2APP;
        }
    }

    /**
     * Get the REST message type from the DB type
     *
     * @param dbMessageType
     */
    public static String getRESTMessageTypeFromDBMessageType(int dbMessageType) {
        // The mapping is not reversible. EMAIL goes to "SmsEmailMessage", which maps back to SMS.
        switch (dbMessageType) {
            case MessageType.APP2APP:
                return REST_APP2APPMESSAGE;
            case MessageType.DELIVERY_RECEIPT:
                return REST_DELIVERY_RECEIPT;
            case MessageType.SMS:
            case MessageType.EMAIL:
            case MessageType.GEOS:
                return REST_SMSEMAIL;
            // CHECKIN, SOS_EVENT and any unknown number log an error and go out as an app-to-app
            // message.
            default:
                L.e(TAG, "Error, unknown message type, returning default");
                return REST_APP2APPMESSAGE;
        }
    }
}
