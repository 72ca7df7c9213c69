/*
 * Resends an outgoing message that may be split into several parts, choosing between internet and
 * the BLE-connected device. resendMOMessage runs checks in order (internet or an authed BLE
 * device, active SOS for GEOS, a linked account for email, SMS and GEOS) and posts a
 * UserAlertEvent for the first one that fails. When the checks pass, it fetches every part and
 * either sends them all as one bulk REST request or hands them to resendMOMessagesOverSBD.
 * resendMOMessagesOverSBD validates the whole batch before sending any part and lowers the slot
 * count kept in ZoleoDetails as it sends.
 */
package pritenia.zoleo;

import android.content.Context;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import pritenia.ble.BLEManager;
import pritenia.ble.api.BLEApi;
import pritenia.core.DateTimeUtils;
import pritenia.core.Events.UserAlertEvent;
import pritenia.core.L;
import pritenia.core.NetworkUtils;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.core.message.MessageStatus;
import pritenia.core.message.MessageTransport;
import pritenia.core.message.MessageType;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.model.MOMessageRequest;
import pritenia.rest.service.model.MessagePosition;
import pritenia.rest.service.model.MessageProperties;
import pritenia.zoleo.events.MessageDataUpdatedEvent;

public class MessageUtils {
    private static final String TAG = MessageUtils.class.getSimpleName();

    public static final int BULK_INTERNET_SEND_MESSAGEID = -1;

    /**
     * Resends a message, either via BLE connection if not connected to internet, or via internet if connected
     *
     * @param context Request context
     * @param message Message to resend
     */
    public static void resendMOMessage(Context context, MessageModel message) {
        // This alert branch runs only when there is no internet and BLE cannot be used, because
        // the device is disconnected or not authed; every later branch therefore has internet, or
        // a connected and authed device.
        if (!NetworkUtils.isNetworkAvailable(context)
                && (!BLEManager.getInstance(context).isConnected() || !ZoleoDetails.isDeviceAuthed())) {
            // A connected but unauthed device gets the auth-specific text; a disconnected device
            // gets the other text whatever its auth state.
            if (BLEManager.getInstance(context).isConnected() && !ZoleoDetails.isDeviceAuthed()) {
                EventBus.getDefault().post(
                        new UserAlertEvent(context.getString(R.string.title_text_error),
                                context.getString(R.string.general_text_noInternetNoZOLEOAuth)));
            } else {
                EventBus.getDefault().post(
                        new UserAlertEvent(context.getString(R.string.title_text_error),
                                context.getString(R.string.general_text_noInternetTryZOLEO)));
            }
        }
        // alert the error if a geos message (type 5) is sent when the sos state is not 3
        else if (message.getMessageType() == MessageType.GEOS && ZoleoDetails.getSosState() != SOSState.ACTIVE) {
            EventBus.getDefault().post(
                    new UserAlertEvent(context.getString(R.string.title_text_error),
                            context.getString(R.string.general_text_cantSendGEOSSOSInactive)));
        } else if ((message.getMessageType() == MessageType.EMAIL || message.getMessageType() == MessageType.SMS ||
                message.getMessageType() == MessageType.GEOS) && !SettingsPrefs.isLinked()) {
            L.e(TAG, "Not linked but trying to send: email/sms: " + message.getMessageType() + ", displaying error");
            EventBus.getDefault().post(new UserAlertEvent(context.getString(R.string.title_text_error),
                    context.getString(R.string.general_text_cantSendEmailSMSNotLinked)));
        } else {
            L.d(TAG, "Resending new message: messageType: " + message.getMessageType() + " -> " + message.getTextAsString());

            // All parts are resent together, so each request at index i in mts describes the part
            // at index i in messages.
            ArrayList<MessageModel> messages = MessageData.getAllPartsOfMessage(message);
            if (NetworkUtils.isNetworkAvailable(context)) {
                MOMessageRequest[] mts = new MOMessageRequest[messages.size()];
                for (int i = 0; i < messages.size(); i++) {

                    mts[i] = new MOMessageRequest(
                            MessageType.getRESTMessageTypeFromDBMessageType(messages.get(i).getMessageType()),
                            DateTimeUtils.getUTCDateFromTimestamp(messages.get(i).getTimestamp()),
                            messages.get(i).getTextAsString(),
                            messages.get(i).getLatitude() == null ? null : new MessagePosition(messages.get(i).getLatitude().floatValue(), messages.get(i).getLongitude().floatValue()),
                            new MessageProperties(
                                    messages.get(i).getSegmentNo() == null ? null : String.valueOf(messages.get(i).getSegmentNo()),
                                    messages.get(i).getTotalSegments() == null ? null : String.valueOf(messages.get(i).getTotalSegments()),
                                    messages.get(i).getRecipients(),
                                    messages.get(i).getSender(),
                                    String.valueOf(messages.get(i).getTimestamp()),
                                    (messages.get(i).getLatitude() == null ? null : String.valueOf(messages.get(i).getLatitude())),
                                    (messages.get(i).getLongitude() == null ? null : String.valueOf(messages.get(i).getLongitude()))
                            ),
                            messages.get(i).getRecipients());

                    // transport 1: internet, status 0: created
                    messages.get(i).setTransport(MessageTransport.INTERNET);
                    messages.get(i).setStatus(MessageStatus.SENDING);
                }

                // At least one part is expected here, since get(0) throws on an empty list.
                L.d(TAG, "Sending MO via INTERNET: " + messages.get(0).getTextAsString());

                // All requests go in one call, with the first part's message id and the part list
                // passed alongside them.
                Api210RestClient.getInstance(context).sendMOMessageBulk(
                        SettingsPrefs.messagingAccountDeviceId,
                        mts,
                        messages.get(0).getMessageId(),
                        messages);
            } else {
                // Reaching here means there is no internet, so by the first check the device was
                // connected and authed; an internet job is also scheduled after the parts are
                // handed to the device.
                if (BLEManager.getInstance(context).isConnected()) {
                    resendMOMessagesOverSBD(context, messages);
                    JobUtils.scheduleInternetJob(context);
                }
            }
            // Runs after either path and persists whatever transport and status each path set on
            // the parts.
            MessageData.addOrUpdateMessages(messages);
            // Lets listeners refresh their message views after the save.
            EventBus.getDefault().post(new MessageDataUpdatedEvent());
        }
    }

    /**
     * Resends a message to the Zoleo device to send via SBD
     *
     * @param context Request context
     * @return boolean
     */
    public static boolean resendMOMessagesOverSBD(Context context, ArrayList<MessageModel> messages) {
        // Both states are read once, so the gate below and the error log report the same values.
        boolean isBLEConnected = BLEManager.getInstance(context).isConnected();
        boolean isZoleoDeviceAuthenticationSuccessful = ZoleoDetails.isDeviceAuthed();
        if (messages != null && isBLEConnected && isZoleoDeviceAuthenticationSuccessful) {
            // One failing part blocks the whole batch; the count covers only non-GEOS parts, one
            // MO slot each.
            boolean preventSend = false;
            int totalSegmentsCount = 0;
            for (MessageModel message : messages) {
                // geos messages (type 5) do not use an MO slot
                if (message.getMessageType() != MessageType.GEOS) {
                    totalSegmentsCount++;
                }
                // An unlinked email, SMS or GEOS part stops the loop at once; the partial count is
                // never used because the method then returns false.
                if ((message.getMessageType() == MessageType.EMAIL || message.getMessageType() == MessageType.SMS ||
                        message.getMessageType() == MessageType.GEOS) && !SettingsPrefs.isLinked()) {
                    L.i(TAG, "Skip sending [" + message.getMessageId() + "] of type [" + message.getMessageType()
                            + "] when device is not linked. ");
                    preventSend = true;
                    break;
                }
                // This case sets the flag but keeps looping, so a later unlinked part can still
                // break the loop; the result is false either way.
                if (message.getMessageType() == MessageType.GEOS && ZoleoDetails.getSosState() != SOSState.ACTIVE) {
                    L.i(TAG, "Cannot send GEOS message when not in SOS State.");
                    preventSend = true;
                }
            }
            if (preventSend) {
                return false;
            }
            // All or nothing: for three parts of which one is GEOS, two slots are needed, and with
            // only one available no part is sent.
            if (ZoleoDetails.getAvailableSlots() < totalSegmentsCount) {
                L.i(TAG, "Insufficient available MO slot. No message is resent");
                return false;
            }
            for (MessageModel message : messages) {
                L.d(TAG, "Sending MO via SBD[" + message.getMessageId() + "] -> " + message.getTextAsString());
                // Each part gets its own rolling id; the first byte is stored on the message and
                // the full array goes to BLEApi.sendMOMessage.
                byte[] nextId = BLEManager.getInstance(context).getNextBLEMessageId(new Prefs(context));
                L.i(TAG, "Setting BLE rolling id: " + nextId[0]);
                message.setBleMessageId((int) nextId[0]);
                // transport 0: BLE, status 0: created
                message.setTransport(MessageTransport.SATELLITE);
                message.setStatus(MessageStatus.SENDING);
                message.setAccessionId(null);
                BLEApi.sendMOMessage(context, message, nextId);
                if (message.getMessageType() != MessageType.GEOS) {
                    // The local slot count drops once per non-GEOS part, matching the count
                    // checked above, so a later call sees the reduced number.
                    ZoleoDetails.setAvailableSlots(ZoleoDetails.getAvailableSlots() - 1);
                }
            }
            // True means every part was handed to BLEApi, not that any part was delivered.
            return true;
        } else {
            // A null list also ends here, although the log shows only the connection and auth
            // states.
            L.e(TAG, "Failed to send message. Status: IsBleConnected: "
                    + isBLEConnected + " IsZoleoAuthenticated: " + isZoleoDeviceAuthenticationSuccessful);
            return false;
        }
    }
}
