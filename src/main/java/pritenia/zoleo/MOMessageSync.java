/*
 * Fetches this device's MO message history from the REST API, merges it into the local message
 * database and then starts the MT sync. The constructor makes sure settings and API credentials
 * are loaded and registers on the default EventBus. getMOMessages sends the request, and its
 * result comes back as a GetMOMessagesResponseEvent. The handler merges the result, unregisters
 * and calls MessageSyncCheck.performMTMessageSync. The static addMessagesToDatabase matches server
 * records to local rows so that local ids, transport and send status are kept. It also moves the
 * server id cursor kept in SettingsPrefs and Prefs.
 */
package pritenia.zoleo;

import android.content.Context;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.core.L;
import pritenia.core.NetworkUtils;
import pritenia.core.Prefs;
import pritenia.core.SecurePreferences;
import pritenia.core.SettingsPrefs;
import pritenia.core.message.MODeletionData;
import pritenia.core.message.MTDeletionData;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.core.message.MessageStatus;
import pritenia.core.message.MessageType;
import pritenia.rest.core.RestCode;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.event.GetMOMessagesResponseEvent;
import pritenia.rest.service.model.MOMessageListResponse;
import pritenia.zoleo.events.MessageDataUpdatedEvent;

/**
 * Syncs MO messages from the api into the local database.
 */
public class MOMessageSync {

    private static final String TAG = MOMessageSync.class.getSimpleName();

    /**
     * Kept for the response handler, which uses this context instead of the one passed to
     * getMOMessages.
     */
    private Context context = null;

    public MOMessageSync(Context context) {
        L.d(TAG, "registering event bus");
        this.context = context;

        /* load prefs class so we can work with options */
        if (SettingsPrefs.messageNotificationTone == null) {
            // A null tone is taken to mean SettingsPrefs has not been loaded in this process.
            // Reloading it fills the device id and server id cursor that getMOMessages reads.
            L.d(TAG, "Reloading prefs because messageNotificationTone is null");
            SettingsPrefs.reloadFromPrefs(new Prefs(context));
        }

        if (Api210RestClient.apiKey == null || Api210RestClient.apiKey.equals("")) {
            // The key is loaded from SecurePreferences into the client's static data before any
            // request is made.
            L.d(TAG, "Reloading secure prefs because apiKey is blank or null");
            SecurePreferences securePreferences = new SecurePreferences(context, "ZoleoPrefs", "SECURE_PREFS_KEY_PLACEHOLDER", true);
            Api210RestClient.reloadApiData(securePreferences);
        }

        // Registration comes before any request so the response event reaches
        // handleGetMOMessagesResponseEvent. The handler unregisters after the first response.
        EventBus.getDefault().register(this);
    }

    /**
     * Asks for MO messages using the stored server id cursor. Without a network or a non-empty
     * device id no request is made, so this call triggers no response event and the instance stays
     * registered.
     */
    public void getMOMessages(Context context) {
        L.v(TAG, "getMOMessages");
        if (context != null) {
            if (NetworkUtils.isNetworkAvailable(context) && SettingsPrefs.messagingAccountDeviceId != null && !SettingsPrefs.messagingAccountDeviceId.equals("")) {
                Api210RestClient.getInstance(context).getMOMessages(SettingsPrefs.messagingAccountDeviceId, SettingsPrefs.newestServerMOMessageId);
            } else {
                L.i(TAG, "Skipping mo message sync, no internet available");
            }
        } else {
            L.e(TAG, "failed, context is null");
        }
    }

    private void unregisterEventBus() {
        L.d(TAG, "Unregistering event bus");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void handleGetMOMessagesResponseEvent(GetMOMessagesResponseEvent event) {
        L.i(TAG, "processing GetMOMessagesResponseEvent: " + event.getCode());
        // Only an uncancelled, successful response with a body is merged. A failed or cancelled
        // fetch still unregisters and starts the MT sync below.
        if (!event.isCanceled() && (event.getCode() == RestCode.SUCCESS && event.hasResponse()) ) {
            addMessagesToDatabase(context, event.getResponse(), true);
        }

        unregisterEventBus();
        L.i(TAG, "MO Message sync completed - performing MT message sync");
        MessageSyncCheck.performMTMessageSync(context, System.currentTimeMillis());
    }

    /**
     * Take responses from api and add appropriate messages to the DB / update existing (send state updates)
     *
     * @param context
     * @param responses
     */
    public static void addMessagesToDatabase(Context context, MOMessageListResponse[] responses, boolean isHistorical) {
        Prefs prefs = new Prefs(context);
        ArrayList<MessageModel> messageList = new ArrayList<MessageModel>();
        // The next id is read once and then counted up locally, so new messages in one batch get
        // consecutive ids before anything is written. For example, with next id 40, three
        // unmatched messages get 40, 41 and 42.
        int nextMessageId = MessageData.getNextMessageId();
        for (MOMessageListResponse response : responses) {
            switch (response.getMessageType()) {
                case MessageType.REST_APP2APPMESSAGE:
                case MessageType.REST_SMSEMAILSEND:
                    // A record whose server id is already stored is skipped, so a repeated sync
                    // adds nothing. A non-numeric id makes Long.parseLong throw, which stops the
                    // batch before anything is saved.
                    if (!MessageData.serverMessageIdExists(Long.parseLong(response.getServerMessageId()))) {
                        MessageModel messageModel = MessageConverter.convertRESTMOMessageResponseToMessageModel(context, 0, response, isHistorical);
                        // try seeing if we have matched already in database
                        MessageModel existingMessage = MessageData.getMOMessageByRecipientAndTimestamp(messageModel.getRecipients(), messageModel.getTimestamp());
                        if (existingMessage != null) {
                            L.d(TAG, "Found existing message with serverMessageId: " + existingMessage.getServerMessageId() + ", messageId: " + existingMessage.getMessageId() + ", and status: " + existingMessage.getStatus());
                            messageModel.setMessageId(existingMessage.getMessageId());
                            messageModel.setTransport(existingMessage.getTransport());

                            // retain the send status of the local message
                            if (existingMessage.getStatus() == MessageStatus.DELIVERED) {
                                messageModel.setStatus(MessageStatus.DELIVERED);
                            } else if (existingMessage.getStatus() == MessageStatus.FAILED) {
                                messageModel.setStatus(MessageStatus.FAILED);
                            } else {
                                messageModel.setStatus(MessageStatus.SENT);
                            }

                            // If the local row is waiting to be deleted, its deletion record gets
                            // the server id.
                            if (existingMessage.isFlaggedForDeletion()) {
                                MTDeletionData.updateServerMessageId(existingMessage.getMessageId(), Long.parseLong(response.getServerMessageId()));
                            }
                        } else {
                            messageModel.setMessageId(nextMessageId);
                            nextMessageId++;
                        }
                        messageList.add(messageModel);
                    }
                    break;
                case MessageType.REST_CHECKIN:
                    if (!MessageData.serverMessageIdExists(Long.parseLong(response.getServerMessageId()))) {
                        MessageModel messageModel = MessageConverter.convertRESTMOMessageResponseToMessageModel(context, 0, response, isHistorical);
                        // try seeing if we have matched already in database
                        MessageModel existingMessage = MessageData.getMOMessageByTypeAndTimestamp(MessageType.CHECKIN, messageModel.getTimestamp());
                        if (existingMessage != null) {
                            messageModel.setMessageId(existingMessage.getMessageId());
                            messageModel.setTransport(existingMessage.getTransport());
                            // Unlike the case above, this tests the converted server model's
                            // status, not the local one. Anything other than DELIVERED becomes
                            // SENT.
                            if (messageModel.getStatus() != MessageStatus.DELIVERED) {
                                messageModel.setStatus(MessageStatus.SENT);
                            }
                            if (existingMessage.isFlaggedForDeletion()) {
                                MTDeletionData.updateServerMessageId(existingMessage.getMessageId(), Long.parseLong(response.getServerMessageId()));
                            }
                        } else {
                            messageModel.setMessageId(nextMessageId);
                            nextMessageId++;
                        }
                        messageList.add(messageModel);
                    }
                    break;
                // Weather records store nothing, but they still move the cursor below.
                case MessageType.REST_WEATHER:
                    // not needed
                    break;
                case MessageType.REST_DELIVERY_RECEIPT:
                    L.d(TAG, "Updating corresponding MT message status to delivery receipt sent: " + response.getProperties().getDestinations() + " - " + response.getProperties().getTimestamp());
                    // Flags the MT message to these destinations at this timestamp as having had
                    // its delivery receipt sent. Nothing is added to messageList.
                    MessageData.updateDeliveryReceiptSent(Long.valueOf(response.getProperties().getTimestamp()), response.getProperties().getDestinations(), true);
                    break;
                default:
                    L.e(TAG, "Unknown message type; " + response.getMessageType());
                    break;
            }
            // This runs for every record, including skipped and unknown types. The cursor is set
            // when it is 0 (unset) or when the record's id is lower, so it ends at the lowest id
            // seen. For example, starting at 0 with ids 120, 118 and 125, it becomes 120, then
            // 118, and stays at 118. It is saved so it survives a restart.
            if (SettingsPrefs.newestServerMOMessageId == 0 || Long.parseLong(response.getServerMessageId()) < SettingsPrefs.newestServerMOMessageId) {
                L.d(TAG, "newestServerMOMessageId: " + SettingsPrefs.newestServerMOMessageId + " - ServerMessageId: " + response.getServerMessageId());
                SettingsPrefs.newestServerMOMessageId = Long.parseLong(response.getServerMessageId());
                prefs.saveLong("newestServerMOMessageId", SettingsPrefs.newestServerMOMessageId);
            }
        }
        // Everything is written in one call after the loop, and only if at least one record was
        // new or matched. The event then tells listeners to reload.
        if (messageList.size() > 0) {
            L.v(TAG, "Adding new message to db from server: " + messageList.size());
            MessageData.addOrUpdateMessages(messageList);
            EventBus.getDefault().post(new MessageDataUpdatedEvent());
        }
    }
}
