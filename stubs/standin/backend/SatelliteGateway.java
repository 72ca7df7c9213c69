// Stand-in for the satellite network's gateway to the backend: MO messages a device sends over
// the satellite arrive here as MessagePack maps (keys of M2MField, type under key 41), and MT
// maps wait here for the device, per IMEI, until it fetches them.
package standin.backend;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pritenia.comms.messagepack.M2MField;
import pritenia.comms.messagepack.M2MMessageType;
import pritenia.comms.messagepack.MessagePackUtil;
import pritenia.core.ByteUtils;
import pritenia.core.message.MessageType;
import pritenia.rest.service.model.EscalationContact;
import pritenia.rest.service.model.MOMessageRequest;
import pritenia.rest.service.model.MessagePosition;
import pritenia.rest.service.model.MessageProperties;
import pritenia.zoleo.AuthResponseCode;
import pritenia.zoleo.Bearer;

class SatelliteGateway {
    private final BackendServer backend;
    private final Map<String, List<Map<Integer, Object>>> pendingMT = new HashMap<>();

    SatelliteGateway(BackendServer backend) {
        this.backend = backend;
    }

    /** The MT maps waiting for imei, each as [int32 little-endian length][MessagePack], now handed over. */
    byte[] fetch(String imei) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Map<Integer, Object>> maps = pendingMT.remove(imei);
        if (maps != null) {
            for (Map<Integer, Object> map : maps) {
                byte[] bytes = MessagePackUtil.encode(map);
                out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array());
                out.writeBytes(bytes);
            }
        }
        return out.toByteArray();
    }

    private void queue(String imei, Map<Integer, Object> map) {
        if (imei != null) {
            pendingMT.computeIfAbsent(imei, key -> new ArrayList<>()).add(map);
        }
    }

    private static Map<Integer, Object> mt(int type) {
        Map<Integer, Object> map = new HashMap<>();
        map.put(M2MField.MESSAGE_TYPE_SBD, type);
        return map;
    }

    /** Acts on one MO map from imei; false when it cannot be read. */
    boolean receive(String imei, byte[] body) {
        Map<Integer, Object> mo = MessagePackUtil.decode(body);
        if (mo == null || !(mo.get(M2MField.MESSAGE_TYPE_SBD) instanceof Integer)) {
            return false;
        }
        int type = (Integer) mo.get(M2MField.MESSAGE_TYPE_SBD);
        if (type == M2MMessageType.AUTH_MO) {
            // Auth: links the device to the account it names, over the satellite.
            BackendServer.Account account = backend.accounts.get((String) mo.get(M2MField.DEVICE_ID));
            Map<Integer, Object> authMT = mt(M2MMessageType.AUTH_MT);
            if (account != null) {
                backend.link(account, imei);
                authMT.put(M2MField.DEVICE_EMAIL, BackendServer.deviceEmail(imei));
                authMT.put(M2MField.DEVICE_SMS, bcd(BackendServer.deviceSms(imei)));
                authMT.put(M2MField.DESTINATION_NUMBERS, bcd(account.phone));
            }
            authMT.put(M2MField.SUCCESS_OR_FAIL, account != null ? AuthResponseCode.SUCCESSFUL : AuthResponseCode.DEVICE_NOT_FOUND);
            queue(imei, authMT);
            return true;
        }
        BackendServer.Account account = backend.accountByImei(imei);
        if (account == null) {
            System.out.println("Satellite MO type " + type + " from unlinked device " + imei + " dropped");
            return true;
        }
        switch (type) {
            case M2MMessageType.APP2APPMESSAGE_MO:
            case M2MMessageType.DELIVERY_RECEIPT_MO:
            case M2MMessageType.SMSEMAILMESSAGE_MO:
                MOMessageRequest message = toRequest(type, mo);
                if (backend.acceptable(account, message)) {
                    backend.accept(account, message, Bearer.IRIDIUMSBD);
                }
                break;
            case M2MMessageType.SOS_CONTACTS_MO:
                queue(imei, contactsMT(M2MMessageType.SOS_CONTACTS_MT, M2MField.USER_FIELD_SOS, account.sosContacts));
                break;
            case M2MMessageType.CHECKIN_CONTACTS_MO:
                queue(imei, contactsMT(M2MMessageType.CHECKIN_CONTACTS_MT, M2MField.USER_FIELD_CHECKIN, account.checkInContacts));
                break;
            case M2MMessageType.WEATHER_MO:
                queue(imei, new Forecast(((Number) mo.get(M2MField.LATITUDE)).doubleValue(), ((Number) mo.get(M2MField.LONGITUDE)).doubleValue(),
                        (String) mo.get(M2MField.LANGUAGE), System.currentTimeMillis()).toMT());
                break;
            case M2MMessageType.UNLINK_MO:
                account.imei = null;
                Map<Integer, Object> unlinkMT = mt(M2MMessageType.UNLINK_MT);
                unlinkMT.put(M2MField.APPID, bcd(account.phone));
                queue(imei, unlinkMT);
                break;
            default:
                System.out.println("Satellite MO type " + type + " from " + imei + " not handled");
                break;
        }
        return true;
    }

    /**
     * The REST form of an app-to-app message (4), its delivery receipt (8) or an SMS or e-mail
     * (6). The device sends a receipt from its reader to the original sender; the REST form is
     * addressed as the message it confirms.
     */
    private static MOMessageRequest toRequest(int type, Map<Integer, Object> mo) {
        long timestamp = ((Number) mo.get(M2MField.TIMESTAMP_MESSAGE)).longValue();
        String sender = ByteUtils.bcdToPhoneNumber((byte[]) mo.get(M2MField.SENDER_NUMBER));
        String destination = mo.containsKey(M2MField.DESTINATION_EMAIL) ? (String) mo.get(M2MField.DESTINATION_EMAIL)
                : ByteUtils.bcdToPhoneNumber((byte[]) mo.get(M2MField.DESTINATION_NUMBERS));
        Number latitude = (Number) mo.get(M2MField.LATITUDE);
        Number longitude = (Number) mo.get(M2MField.LONGITUDE);
        MessageProperties properties = type == M2MMessageType.DELIVERY_RECEIPT_MO
                ? new MessageProperties(null, null, sender, destination, String.valueOf(timestamp), null, null)
                : new MessageProperties(string(mo.get(M2MField.FRAGMENT_NUMBER)), string(mo.get(M2MField.FRAGMENT_TOTAL)), destination, sender,
                        String.valueOf(timestamp), string(latitude), string(longitude));
        MOMessageRequest request = new MOMessageRequest();
        request.setMessageType(type == M2MMessageType.APP2APPMESSAGE_MO ? MessageType.REST_APP2APPMESSAGE
                : type == M2MMessageType.DELIVERY_RECEIPT_MO ? MessageType.REST_DELIVERY_RECEIPT : MessageType.REST_SMSEMAIL);
        request.setDateTimeUTC(BackendServer.utc(timestamp));
        request.setMessageText((String) mo.get(M2MField.MESSAGETEXT));
        request.setProperties(properties);
        if (type == M2MMessageType.SMSEMAILMESSAGE_MO) {
            request.setRecipients(destination);
        }
        if (latitude != null && longitude != null) {
            request.setPosition(new MessagePosition(latitude.floatValue(), longitude.floatValue()));
        }
        return request;
    }

    private static byte[] bcd(String phone) {
        return ByteUtils.phoneNumberToBCD(BackendServer.address(phone));
    }

    private static String string(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static Map<Integer, Object> contactsMT(int type, int field, EscalationContact[] contacts) {
        StringBuilder text = new StringBuilder();
        for (EscalationContact contact : contacts) {
            text.append(contact.getName()).append(",").append(contact.getDetail1() == null ? "" : contact.getDetail1())
                    .append(",").append(contact.getDetail2() == null ? "" : contact.getDetail2()).append(";");
        }
        Map<Integer, Object> map = mt(type);
        map.put(field, text.toString());
        return map;
    }

    // MT maps for what the backend passes on, read back by the app's *MT.fromMap.
    void appToApp(BackendServer.Account recipient, String sender, String text, MessageProperties properties, long timestamp) {
        Map<Integer, Object> map = mt(M2MMessageType.APP2APPMESSAGE_MT);
        map.put(M2MField.MESSAGETEXT, text);
        map.put(M2MField.SENDER_NUMBER, bcd(sender));
        map.put(M2MField.DESTINATION_NUMBERS, bcd(recipient.phone));
        map.put(M2MField.APPID, bcd(recipient.phone));
        map.put(M2MField.TIMESTAMP_MESSAGE, timestamp);
        if (properties.getFragmentNumber() != null && properties.getTotalFragments() != null) {
            map.put(M2MField.FRAGMENT_NUMBER, Integer.valueOf(properties.getFragmentNumber()));
            map.put(M2MField.FRAGMENT_TOTAL, Integer.valueOf(properties.getTotalFragments()));
        }
        if (properties.getLatitude() != null && properties.getLongitude() != null) {
            map.put(M2MField.LATITUDE, Float.valueOf(properties.getLatitude()));
            map.put(M2MField.LONGITUDE, Float.valueOf(properties.getLongitude()));
        }
        queue(recipient.imei, map);
    }

    void deliveryReceipt(BackendServer.Account originalSender, String reader, long timestamp) {
        queue(originalSender.imei, addressed(mt(M2MMessageType.DELIVERY_RECEIPT_MT), reader, originalSender.phone, timestamp));
    }

    void unknownRecipient(BackendServer.Account sender, String destination, long timestamp) {
        Map<Integer, Object> map = addressed(mt(M2MMessageType.APP2APP_CONVERSATION_RECEIPT_MT), destination, sender.phone, timestamp);
        map.put(M2MField.SUCCESS_OR_FAIL, 1);
        queue(sender.imei, map);
    }

    void smsRecipientHasAccount(BackendServer.Account sender, String recipient, long timestamp) {
        queue(sender.imei, addressed(mt(M2MMessageType.SMS_ACCOUNT_EXISTS_MT), sender.phone, recipient, timestamp));
    }

    private static Map<Integer, Object> addressed(Map<Integer, Object> map, String sender, String destination, long timestamp) {
        map.put(M2MField.SENDER_NUMBER, bcd(sender));
        map.put(M2MField.DESTINATION_NUMBERS, bcd(destination));
        map.put(M2MField.TIMESTAMP_MESSAGE, timestamp);
        return map;
    }
}
