/*
 * Holds the one-byte operation codes exchanged over the BLE link and the byte offsets of fields
 * inside outgoing and incoming packets. Response codes are small positive values, while most
 * request codes are negative bytes, i.e. have the high bit set. A few request codes share values
 * with response codes, so a code only has meaning together with its direction. Request builders
 * pass these codes to BLEUtils.generateBLEMessage, which writes the code into byte 0 of the header
 * and of every payload packet.
 */
package pritenia.ble.api;

public class BLEApiOpCode {
    /**
     * Response codes run from 1 to 33, plus 60 for firmware upgrade; 0 is reserved as invalid.
     */
    public static final byte OPCODE_INVALID = 0;
    public static final byte OPCODE_MT_MESSAGE_RESPONSE = 1;
    public static final byte OPCODE_LAU_INFORMATION_RESPONSE = 2;
    public static final byte OPCODE_MO_RECEIVE_STATUS_RESPONSE = 3;
    public static final byte OPCODE_SYSTEMALERT_RESPONSE = 4;
    public static final byte OPCODE_BLE_RECEIVE_STATUS_RESPONSE = 5;
    public static final byte OPCODE_OPERATION_STATUS_RESPONSE = 6;
    public static final byte OPCODE_MO_SEND_STATUS_RESPONSE = 7;
    public static final byte OPCODE_MO_DELETE_STATUS_RESPONSE = 8;
    public static final byte OPCODE_MO_DELETE_ALL_STATUS_RESPONSE = 9;
    public static final byte OPCODE_MT_DELETE_STATUS_RESPONSE = 10;
    public static final byte OPCODE_MT_DELETE_ALL_STATUS_RESPONSE = 11;
    public static final byte OPCODE_MAILBOX_RESPONSE = 12;
    public static final byte OPCODE_MT_BULK_SEND_COMPLETED = 13;
    public static final byte OPCODE_CLEAR_LAU_RESPONSE = 14;
    public static final byte OPCODE_SATELLITE_MODEM_STATUS_RESPONSE = 15;
    public static final byte OPCODE_RA_POWER_CONFIG_RESPONSE = 16;
    public static final byte OPCODE_NEXT_RA_CYCLE_RESPONSE = 17;
    public static final byte OPCODE_FATAL_ERROR_RESPONSE = 18;
    public static final byte OPCODE_BATTERY_LEVEL_REQUEST_RESPONSE = 19;
    public static final byte OPCODE_SOS_STATUS_RESPONSE = 20;
    public static final byte OPCODE_CHECKIN_STATUS_RESPONSE = 21;
    public static final byte OPCODE_EMBED_CHECKIN_LOCATION_RESPONSE = 22;
    public static final byte OPCODE_BULK_CONFIGURATION_RESPONSE = 23;
    public static final byte OPCODE_CHECKIN_MESSAGE_SEND_STATUS_RESPONSE = 24;
    public static final byte OPCODE_LAST_SUCCESSFUL_SBD_COMMS_RESPONSE = 25;
    public static final byte OPCODE_VOLUME_CONTROL_CONFIG_RESPONSE = 26;
    public static final byte OPCODE_FINDME_RESPONSE = 27;
    public static final byte OPCODE_POWEROFF_RESPONSE = 28;
    public static final byte OPCODE_STALE_MO_PURGING_SETTINGS_RESPONSE = 29;
    public static final byte OPCODE_REQUEST_CUD_RESPONSE = 30;
    public static final byte OPCODE_LED_CONFIG_RESPONSE = 31;

    public static final byte OPCODE_MESSAGE_INDICATOR_MODE_RESPONSE = 32;
    public static final byte OPCODE_FW_ENCRYPTED_AUTH_DATA_FOR_210_RESPONSE = 33;
    public static final byte OPCODE_FW_UPGRADE_RESPONSE = 60;

    // Operation Codes
    public static final byte OPCODE_MO_QUEUE_GEOS_REQUEST = -128;
    /**
     * 3, 4 and 17 are positive and equal OPCODE_MO_RECEIVE_STATUS_RESPONSE,
     * OPCODE_SYSTEMALERT_RESPONSE and OPCODE_NEXT_RA_CYCLE_RESPONSE, so request and response codes
     * cannot be told apart by value alone.
     */
    public static final byte OPCODE_MO_QUEUE_AUTH_REQUEST = 3;
    public static final byte OPCODE_MO_QUEUE_OTHER_REQUEST = 4;
    public static final byte OPCODE_MO_QUEUE_WEATHER_REQUEST = 17;
    /**
     * Negative values are Java's signed form of bytes 0x80 and above: -126 is 0x82 and -105 is
     * 0x97. Compare them as bytes, not as unsigned ints.
     */
    public static final byte OPCODE_LAU_INFORMATION_REQUEST = -126;
    public static final byte OPCODE_FW_UPGRADE_REQUEST = -127;
    public static final byte OPCODE_VOLUME_CONTROL_READUPDATE_REQUEST = -112;
    public static final byte OPCODE_FINDME_REQUEST = -111;
    public static final byte OPCODE_POWEROFF_REQUEST = -110;
    public static final byte OPCODE_EXPIRE_MO_SETTING_REQUEST = -109;
    public static final byte OPCODE_LED_BRIGHTNESS_REQUEST = -108;
    public static final byte OPCODE_MESSAGE_INDICATOR_MODE_REQUEST = -107;
    public static final byte OPCODE_GETFWENCRYPTEDAUTHDATATOSEND_REQUEST = -106;
    public static final byte OPCODE_GIVEFWENCRYPTEDAUTHDATARESPONSE_REQUEST = -105;
    public static final byte OPCODE_MAILBOX_REQUEST = -123;
    public static final byte OPCODE_CLEAR_LAU_REQUEST = -121;
    public static final byte OPCODE_DELETE_MT_MESSAGE_REQUEST = -125;
    public static final byte OPCODE_DELETE_MO_MESSAGE_REQUEST = -124;
    public static final byte OPCODE_MO_MESSAGE_SEND_STATUS_REQUEST = -122;
    public static final byte OPCODE_RA_POWER_CONFIG_REQUEST = -120;
    public static final byte OPCODE_NEXT_RA_CYCLE_REQUEST = -119;
    public static final byte OPCODE_MARK_MESSAGE_READ_REQUEST = -118;
    public static final byte OPCODE_SOS_CONTROL_REQUEST = -116;
    public static final byte OPCODE_CHECKIN_REQUEST = -115;
    public static final byte OPCODE_EMBED_CHECKIN_LOCATION_REQUEST = -114;
    public static final byte OPCODE_BULK_CONFIGURATION_REQUEST = -113;
    public static final byte OPCODE_BATTERY_LEVEL_SEND = -117;

    /**
     * Offsets in an outgoing header packet as BLEUtils.generateBLEMessage builds it: the op code,
     * then the sequence (0 for the header), then a four-byte payload length in bytes 2 to 5.
     */
    public static final int BLE_TX_OPCODE_POSITION = 0;
    public static final int BLE_TX_SEQUENCE_POSITION = 1;
    public static final int BLE_TX_PAYLOAD_LENGTH_POSITION = 2;
    /**
     * 6 is the first byte after the four-byte length, which is where BLEUtils places the extra
     * bytes.
     */
    public static final int BLE_TX_MESSAGEID_POSITION = 6;

    /**
     * Incoming packets carry no length field, so the message id follows the sequence byte directly
     * at offset 2. BLEDataProcessor keys on byte 0 and tests byte 1.
     */
    public static final int BLE_RX_OPCODE_POSITION = 0;
    public static final int BLE_RX_SEQUENCE_POSITION = 1;
    public static final int BLE_RX_MESSAGEID_POSITION = 2;
}
