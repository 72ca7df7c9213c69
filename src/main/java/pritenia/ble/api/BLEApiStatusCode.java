/*
 * Lists the integer status codes reported over BLE, grouped by purpose: generic success,
 * firmware-upgrade progress, message send state, storage, packet and payload errors, and find-me
 * and power-off outcomes. Values are reused across groups (0 through 4 each appear more than
 * once), so a code has to be read against the op code of the response that carried it.
 * getMessageStatusFromBLEStatus turns a send status into the app's MessageStatus.
 */
package pritenia.ble.api;

import pritenia.core.message.MessageStatus;

public class BLEApiStatusCode {
    public static final int SUCCESSFUL = 0;


    /**
     * Upgrade statuses reuse 0 to 11. Here 0 asks for the next firmware chunk, which is the same
     * value as SUCCESSFUL.
     */
    public static final int FW_UPGRADE_SEND_NEXT_CHUNK = 0;
    public static final int FW_UPGRADE_FAILEDTOSTART = 1;
    public static final int FW_UPGRADE_DOWNLOADFAILED = 2;
    public static final int FW_UPGRADE_DOWNLOADCANCELLED = 3;
    public static final int FW_UPGRADE_APP_SAVED = 4;
    public static final int FW_UPGRADE_FAILEDTOSAVEIMAGE = 5;
    public static final int FW_UPGRADE_RESTART_TO_UPDATE = 6;
    public static final int FW_UPGRADE_FAILEDIMAGETOOLARGE = 7;
    public static final int FW_UPGRADE_STARTCANCELREQUESTIGNORED_APPLYINGINPROGRESS = 8;
    public static final int FW_UPGRADE_STARTCANCELREQUESTIGNORED_CANCELLINGINPROGRESS = 9;
    public static final int FW_UPGRADE_STARTREQUESTIGNORED_DOWNLOADINPROGRESS = 10;
    public static final int FW_UPGRADE_CANCELREQUESTIGNORED_UPDATENOTINPROGRESS = 11;

    public static final int FW_UPGRADE_RESTARTED = 96;
    public static final int FW_UPGRADE_DISCONNECTED = 98;
    public static final int FW_UPGRADE_PERCENT_CHANGED = 99;

    public static final int MESSAGE_SENT = 16;
    public static final int MESSAGE_UNSENT = 17;
    public static final int MESSAGE_EXPIRED = 18;
    public static final int LAU_MISMATCH = 19;

    /**
     * RECORD_NOT_FOUND (3) and the storage codes 1, 2 and 4 below share their values with upgrade
     * statuses.
     */
    public static final int RECORD_NOT_FOUND = 3;

    public static final int INTERNAL_STORAGE_FULL = 1;
    public static final int INTERNAL_STORAGE_EMPTY = 2;
    public static final int INTERNAL_STORAGE_ACCESS_ERROR = 4;

    public static final int BLE_INTER_PACKET_TIMEOUT = 22;
    public static final int BLE_PACKET_RECEIVE_ERROR = 23;

    public static final int ILL_FORMED_PAYLOAD = 20;

    public static final int OPERATION_NOT_IMPLEMENTED = 21;
    public static final int OPERATION_NOT_ALLOWED = 24;

    public static final int CHECKIN_IGNORED = 31;
    public static final int FINDME_ACCEPTED = 32;
    public static final int FINDME_IGNORED = 33;
    public static final int DEVICE_POWERING_OFF = 34;
    public static final int POWER_OFF_IGNORED = 35;
    public static final int POWER_OFF_SHIPPING_MODE = 45;

    // Maps a BLE status to the app's message status: 1 = sent, 3 = expired, 0 = anything else
    public static int getMessageStatusFromBLEStatus(int bleMessageStatus) {
        // Starts as SENDING, so MESSAGE_UNSENT, LAU_MISMATCH and any unknown code fall through the
        // empty default unchanged; only MESSAGE_SENT and MESSAGE_EXPIRED change the result.
        int messageStatus = MessageStatus.SENDING;
        switch (bleMessageStatus) {
            case MESSAGE_SENT:
                messageStatus = MessageStatus.SENT;
                break;
            case MESSAGE_EXPIRED:
                messageStatus = MessageStatus.FAILED;
                break;
            default:
        }
        return messageStatus;
    }

}
