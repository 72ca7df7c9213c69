/*
 * Fetches MT messages and receipts from the REST API, shows notifications for new messages and
 * merges everything into the local database. The constructor loads settings and API data and
 * registers on the default EventBus, and getMTMessages sends the request. The
 * GetMTMessagesResponseEvent result is handled only through NoSubscriberEvent, that is, when
 * nothing else subscribes to it. The handler first notifies, then stores, then marks
 * MessageSyncCheck done, unregisters and starts the next deletion. Besides messages,
 * addMessagesToDatabase handles delivery receipts, app-to-app conversation receipts,
 * known-recipient warnings and the server id cursor. After the first historical download, it also
 * sends bulk delivery receipts for new app-to-app messages.
 */
package pritenia.zoleo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Query;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

import pritenia.core.Events.UserAlertEvent;
import pritenia.core.L;
import pritenia.core.MessageContact;
import pritenia.core.MessageDirection;
import pritenia.core.NetworkUtils;
import pritenia.core.NotificationHandler;
import pritenia.core.PhoneUtils;
import pritenia.core.Prefs;
import pritenia.core.SecurePreferences;
import pritenia.core.SettingsPrefs;
import pritenia.core.ZoleoAccountNumberData;
import pritenia.core.ZoleoAccountNumberModel;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.core.message.MessageStatus;
import pritenia.core.message.MessageType;
import pritenia.rest.core.RestCode;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.event.GetMTMessagesResponseEvent;
import pritenia.rest.service.model.MTMessageListResponse;
import pritenia.zoleo.events.MessageDataUpdatedEvent;
import pritenia.zoleo.tabs.MainActivity;

/**
 * This class is responsible for processing MT requests from the Api and displaying messages received in notifications / updating DB
 */
public class MTMessageSync {
    private static final String TAG = MTMessageSync.class.getSimpleName();

    /**
     * Set at construction and cleared by unregisterEventBus. onNoSubscriberEvent passes it to the
     * response handler.
     */
    private Context context;

    public MTMessageSync(Context context) {
        L.e(TAG, "----------------------------Registering event bus----------------------------");
        this.context = context;

        /* load prefs class so we can work with options */
        if (SettingsPrefs.messageNotificationTone == null) {
            // A null tone is taken to mean SettingsPrefs is not loaded yet. The reload fills the
            // device id and the MT cursor used by getMTMessages.
            L.d(TAG, "Reloading prefs because messageNotificationTone is null");
            SettingsPrefs.reloadFromPrefs(new Prefs(context));
        }

        if (Api210RestClient.apiKey == null || Api210RestClient.apiKey.equals("")) {
            // A blank static API key means the credentials are not loaded, so they are reloaded
            // from SecurePreferences before any request.
            L.d(TAG, "Reloading secure prefs because apiKey is blank or null");
            SecurePreferences securePreferences = new SecurePreferences(context, "ZoleoPrefs", "SECURE_PREFS_KEY_PLACEHOLDER", true);
            Api210RestClient.reloadApiData(securePreferences);
        }

        // Registration is what lets onNoSubscriberEvent receive the response the bus could not
        // deliver anywhere else. It lasts until unregisterEventBus.
        EventBus.getDefault().register(this);
    }

    public void getMTMessages(Context context) {
        L.v(TAG, "getMTMessages");
        if (context != null) {
            if (NetworkUtils.isNetworkAvailable(context) && SettingsPrefs.messagingAccountDeviceId != null && !SettingsPrefs.messagingAccountDeviceId.equals("")) {
                // Sends the stored MT server id cursor with the device id. Without a network or a
                // device id nothing is sent, and the instance stays registered.
                Api210RestClient.getInstance(context).getMTMessages(SettingsPrefs.messagingAccountDeviceId, SettingsPrefs.newestServerMTMessageId);
            } else {
                L.i(TAG, "Skipping mt message sync, no internet available, or null deviceId: " + SettingsPrefs.messagingAccountDeviceId);
            }
        } else {
            L.e(TAG, "failed, context is null");
        }
    }

    public void unregisterEventBus() {
        L.e(TAG, "----------------------------Unregistering event bus----------------------------");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Clearing the context after unregistering means this instance cannot be reused for
        // another sync.
        this.context = null;
    }

    /**
     * Handle when there is no subscribers for events
     *
     * @param event the object instance is what we check for to determine if there is no subscriber or not.
     */
    @Subscribe
    public void onNoSubscriberEvent(NoSubscriberEvent event) {
        L.i(TAG, "No subscriber for event: " + event.originalEvent.getClass());
        // EventBus posts NoSubscriberEvent for an event that has no subscriber. So the MT response
        // is processed here only when no other component subscribes to GetMTMessagesResponseEvent.
        // Any other undelivered event is only logged.
        if (event.originalEvent.getClass().equals(GetMTMessagesResponseEvent.class)) {
            L.i(TAG, "handling GetMTMessagesResponseEvent");
            handleGetMTMessagesResponseEvent(context, (GetMTMessagesResponseEvent) event.originalEvent);
        }
    }

    public void handleGetMTMessagesResponseEvent(Context context, GetMTMessagesResponseEvent event) {
        L.i(TAG, "processing GetMTMessagesResponseEvent: " + event.getCode());
        if (!event.isCanceled() && (event.getCode() == RestCode.SUCCESS && event.hasResponse()) ) {
            // Notifications come first because displayNotificationsForNewMessages only notifies
            // for records it cannot find in the database. addMessagesToDatabase is about to store
            // those records.
            displayNotificationsForNewMessages(context, event.getResponse());
            addMessagesToDatabase(context, event.getResponse(), false);
        }
        // let other code detect that the sync is complete
        MessageSyncCheck.dispose();
        unregisterEventBus();
        // Uses the parameter, because unregisterEventBus has just set the context field to null.
        DeletionUtils.getNextDeletion(context);
    }

    /**
     * Take responses from api and add appropriate messages to the DB / update existing (send state updates)
     *
     * @param context
     * @param responses
     */
    public static void addMessagesToDatabase(Context context, MTMessageListResponse[] responses, boolean isHistorical) {
        Prefs prefs = new Prefs(context);
        ArrayList<MessageModel> messageList = new ArrayList<>();
        // Collects only new app-to-app messages, which are acknowledged together in one request
        // after the loop.
        ArrayList<MessageModel> deliveryReceiptList = new ArrayList<>();
        // Read once and counted up locally, so new messages in this batch get consecutive ids.
        int nextMessageId = MessageData.getNextMessageId();
        for (MTMessageListResponse response : responses) {
            switch (response.getMessageType()) {
                case MessageType.REST_APP2APPMESSAGE:
                case MessageType.REST_SMSEMAILRECEIVE:
                    // A record whose server id is already stored is skipped. A non-numeric id
                    // throws and aborts the batch before anything is saved.
                    if (!MessageData.serverMessageIdExists(Long.parseLong(response.getServerMessageId()))) {
                        MessageModel messageModel = MessageConverter.convertRESTMTMessageResponseToMessageModel(0, response, isHistorical);
                        // try seeing if we have matched already in database
                        MessageModel existingMessage = MessageData.getMTMessageBySenderTextSegmentAndTimestamp(messageModel.getSender(), messageModel.getTextBytes(), messageModel.getTimestamp(), messageModel.getSegmentNo());
                        if (existingMessage != null) {
                            messageModel.setMessageId(existingMessage.getMessageId());
                            messageModel.setRead(existingMessage.isRead());
                            messageModel.setTransport(existingMessage.getTransport());
                        } else {
                            messageModel.setMessageId(nextMessageId);
                            nextMessageId++;

                            // only add delivery receipts for new app to app messages
                            if (response.getMessageType().equals(MessageType.REST_APP2APPMESSAGE)) {
                                L.d(TAG, "AppToApp found message so adding to list of delivery receipts to send");
                                deliveryReceiptList.add(messageModel);
                            }
                        }
                        messageList.add(messageModel);
                    }
                    break;
                case MessageType.REST_DELIVERY_RECEIPT:
                    L.d(TAG, "Updating message status to delivered: " + response.getProperties().getSender() + " -> " + response.getProperties().getDestinations() + " - " + response.getProperties().getTimestamp());
                    // Marks our MO message with this timestamp as DELIVERED. It is looked up by
                    // SettingsPrefs.myAppId, not by the receipt's destinations.
                    MessageData.updateMessageStatus(SettingsPrefs.myAppId, Long.parseLong(response.getProperties().getTimestamp()), MessageStatus.DELIVERED, MessageDirection.MO_MESSAGE);
                    break;
                case MessageType.REST_APP2APP_CONVERSATION_RECEIPT:
                    if (response.getProperties() != null && response.getProperties().getCode() != null) {
                        // The receipt code is a string, so it is compared with the text form of
                        // AppToAppReceipt.UNKNOWN_SENDER.
                        if (response.getProperties().getCode().equals(String.valueOf(AppToAppReceipt.UNKNOWN_SENDER))) {
                            L.d(TAG, "AppToAppUnknownSenderReceipt timestamp --> " + response.getProperties().getTimestamp() + "\nSender: " + response.getProperties().getSender() + "\nDestination:" + response.getProperties().getDestinations());
                            // set the message to fail state as the destination is not a Zoleo user
                            if(MessageData.updateMessageStatusIfExists(response.getProperties().getDestinations(), Long.parseLong(response.getProperties().getTimestamp()), MessageStatus.FAILED, MessageDirection.MO_MESSAGE)) {
                                L.i(TAG, "Removing known ZOLEO account if it exists: " + response.getSender());
                                // Removes the number given by response.getSender(), not the
                                // properties' sender, from the known account list.
                                ZoleoAccountNumberData.removeContact(response.getSender());
                                L.d(TAG, "Number removed successfully displaying warning - non A2A user");
                                // When the account is linked the alert uses the switched-to-SMS
                                // text, otherwise the not-a-user text. Both are filled with the
                                // sender.
                                if (SettingsPrefs.isLinked()) {
                                    EventBus.getDefault().post(new UserAlertEvent(context.getString(R.string.title_text_error), String.format(context.getString(R.string.message_text_notAZOLEOUserSwitchedToSMS), response.getSender())));
                                } else {
                                    EventBus.getDefault().post(new UserAlertEvent(context.getString(R.string.title_text_error), String.format(context.getString(R.string.message_text_notAZOLEOUser), response.getSender())));
                                }
                                //force UI update
                                EventBus.getDefault().post(new MessageDataUpdatedEvent());
                            }else{
                                L.d(TAG, "Message already marked as failed, ignoring duplicate");
                            }
                        } else {
                            L.e(TAG, "Unexpected unknown conversation code: " + response.getProperties().getCode());
                        }
                    } else {
                        L.e(TAG, "code is not available");
                    }
                    break;
                case MessageType.REST_SMS_KNOWN_RECIPIENT:
                    L.d(TAG, "SmsKnownSenderReceipt timestamp --> " + response.getProperties().getTimestamp() + "\nSender: " + response.getProperties().getSender() + "\nDestination:" + response.getProperties().getDestinations());
                    // only warn when the matching MO message exists locally
                    if (MessageData.getMOMessageByRecipientAndTimestamp(response.getProperties().getDestinations(), Long.parseLong(response.getProperties().getTimestamp())) != null) {
                        //save user's messaging account number
                        L.i(TAG, "Adding known ZOLEO account: " + response.getProperties().getDestinations());
                        // The warning is shown once per number. An unknown number is recorded and
                        // the alert is posted, while a number already recorded gets no alert. The
                        // UI update is posted in both cases.
                        if(!ZoleoAccountNumberData.getZoleoAppStatusByPhoneNumber(response.getProperties().getDestinations())){
                            // only add it to the warning db if a warning has not been displayed before
                            ZoleoAccountNumberData.addOrUpdateContact(new ZoleoAccountNumberModel(response.getProperties().getDestinations()));
                            L.d(TAG, "Number added successfully displaying warning - sms sent to A2A user");
                            EventBus.getDefault().post(new UserAlertEvent(context.getString(R.string.title_text_error), String.format(context.getString(R.string.message_text_isAZOLEOUserSwitchedToA2A), response.getProperties().getDestinations())));
                        }else{
                            L.d(TAG, "Destination already exists in ZOLEO account db, not displaying popup");
                        }
                        //force UI update
                        EventBus.getDefault().post(new MessageDataUpdatedEvent());
                    }else{
                        L.d(TAG, "Message doesn't exist, ignoring sms -> account exists warning");
                    }
                    break;
                case MessageType.REST_WEATHER:
                    // not needed
                    L.d(TAG, "Weather MT received, ignoring");
                    break;
                case MessageType.REST_CRAUCHANGED:
                    L.d(TAG, "CRAU Changed MT received, checking devices api");
                    // Only logged; no further action is taken for this type.
                    break;
                default:
                    break;
            }
            // The same rule as the MO sync: the cursor takes the record's id when it is 0 or when
            // the id is lower. For example, 0 with ids 300 and 290 ends at 290. Skipped and
            // unknown types also move it.
            if (SettingsPrefs.newestServerMTMessageId == 0 || Long.parseLong(response.getServerMessageId()) < SettingsPrefs.newestServerMTMessageId) {
                L.d(TAG, "newestServerMTMessageId: " + SettingsPrefs.newestServerMTMessageId + " - ServerMessageId: " + response.getServerMessageId());
                SettingsPrefs.newestServerMTMessageId = Long.parseLong(response.getServerMessageId());
                prefs.saveLong("newestServerMTMessageId", SettingsPrefs.newestServerMTMessageId);
            }
        }
        if (messageList.size() > 0) {
            L.v(TAG, "Adding new message to db from server");
            MessageData.addOrUpdateMessages(messageList);

            // The flag defaults to true. The first batch that stores messages clears it without
            // sending receipts, and later batches send the bulk receipts.
            if (prefs.getBoolean("historicalMessageDownload", true)) {
                // cancel first historical download
                prefs.saveBoolean("historicalMessageDownload", false);
            } else {
                if (deliveryReceiptList.size() > 0) {
                    L.i(TAG, "Sending bulk delivery receipts for a2a messages");
                    Api210RestClient.getInstance(context).sendDeliveryReceipts(deliveryReceiptList, SettingsPrefs.messagingAccountDeviceId);
                }
            }
        } else {
            // The flag is cleared even when nothing new arrived, so the next batch that does store
            // messages sends its receipts.
            if (prefs.getBoolean("historicalMessageDownload", true)) {
                // cancel first historical download
                prefs.saveBoolean("historicalMessageDownload", false);
            }
        }
    }

    /**
     * Take responses from api and add notifications to display to user
     *
     * @param context
     * @param responses array list
     */
    public static void displayNotificationsForNewMessages(Context context, MTMessageListResponse[] responses) {
        L.v(TAG, "displayNotificationsForNewMessages: " + responses.length);

        Prefs prefs = new Prefs(context);
        // This flag is separate from historicalMessageDownload and also defaults to true. The
        // first successful sync clears it and shows no notifications.
        if (prefs.getBoolean("firstMessageSync", true)) {
            // cancel initial historical download
            prefs.saveBoolean("firstMessageSync", false);
            L.d(TAG, "This is the first message sync, downloading historical items, so not displaying notifications");
            return;
        }

        // The contacts library is initialised before any Query is built below.
        Contacts.initialize(context);

        for (MTMessageListResponse response : responses) {
            // Fragment numbers other than "1" are skipped. A record with no properties or no
            // fragment number still gets notified.
            if (response.getProperties() != null && response.getProperties().getFragmentNumber() != null && !response.getProperties().getFragmentNumber().equals("1")) {
                // only the first fragment of a message gets a notification
                continue;
            }
            // only notify for app to app and sms/email messages
            if (response.getMessageType().equals(MessageType.REST_APP2APPMESSAGE) || response.getMessageType().equals(MessageType.REST_SMSEMAILRECEIVE)) {
                // A record whose server id is already stored is treated as seen and gets no
                // notification.
                if (!MessageData.serverMessageIdExists(Long.parseLong(response.getServerMessageId()))) {
                    // convert this into a MessageModel object
                    MessageModel messageModel = MessageConverter.convertRESTMTMessageResponseToMessageModel(0, response, false);
                    // try seeing if we have matched already in database
                    MessageModel existingMessage = MessageData.getMTMessageBySenderTextSegmentAndTimestamp(messageModel.getSender(), messageModel.getTextBytes(), messageModel.getTimestamp(), messageModel.getSegmentNo());

                    if (existingMessage != null) {
                        L.v(TAG, "Skipping notification.\nExisting message exists for this REST MT sync message: " + existingMessage.getMessageId() + "-" + existingMessage.getServerMessageId());
                    } else {
                        L.d(TAG, "Existing SBD not found and Server message ID does NOT exist: " + response.getServerMessageId());

                        // Initializing loadContacts
                        String contactName = response.getSender();
                        Uri lookupUri = null;
                        String contactPhotoUri = null;

                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                            //request to the db
                            Query contactQuery = Contacts.getQuery();
                            List<Contact> contactList = null;
                            // Email senders are looked up by email. Senders containing "+" are
                            // looked up by normalised number, or also by their original number
                            // when PhoneUtils returns one. Any other sender is not looked up, so
                            // contactList stays null.
                            if (response.getSender().contains("@")) {
                                contactQuery.whereEqualTo(Contact.Field.Email, response.getSender());
                                contactList = contactQuery.find();
                            } else if (response.getSender().contains("+")) {
                                String originalPhoneNumber = PhoneUtils.getOriginalNumber(context, response.getSender());
                                if (!originalPhoneNumber.equals("")) {
                                    //Query 1
                                    Query contactQuery1 = Contacts.getQuery();
                                    contactQuery1.whereEqualTo(Contact.Field.PhoneNormalizedNumber, response.getSender());

                                    //Query 2
                                    Query contactQuery2 = Contacts.getQuery();
                                    contactQuery2.whereEqualTo(Contact.Field.PhoneNumber, originalPhoneNumber);

                                    //Final Query
                                    List<Query> queries = new ArrayList<Query>();
                                    queries.add(contactQuery1);
                                    queries.add(contactQuery2);
                                    // Either query may match, so a contact stored in either number
                                    // format is found.
                                    contactQuery.or(queries);

                                } else {
                                    contactQuery.whereEqualTo(Contact.Field.PhoneNormalizedNumber, response.getSender());
                                }
                                contactList = contactQuery.find();
                            }
                            //response
                            if (contactList != null && contactList.size() > 0) {
                                // Only the first matching contact supplies the name, lookup uri
                                // and photo.
                                contactName = contactList.get(0).getDisplayName();
                                lookupUri = ContactsContract.Contacts.getLookupUri(contactList.get(0).getId(), contactList.get(0).getLookupKey());
                                contactPhotoUri = contactList.get(0).getPhotoUri();
                            }
                        }
                        //Finished loading contacts
                        NotificationHandler notificationHandler = NotificationHandler.getInstance(context);

                        // check if geos operator and display as GEOS for notification title
                        if (contactName.equals(MessageContact.GEOS)) {
                            contactName = context.getString(R.string.geosRecipientAddress);
                        }

                        int messageType;
                        // A sender containing "@" is always shown as EMAIL, whatever its REST
                        // type. Other senders map from the REST type.
                        if (response.getSender().contains("@")) {
                            messageType = MessageType.EMAIL;
                        } else {
                            messageType = MessageType.getDBMessageTypeFromRESTMessageType(response.getMessageType());
                        }
                        // The lookup uri is passed as a string, or null when no contact matched.
                        // Tone and vibration come from the loaded SettingsPrefs.
                        notificationHandler.createChatMessageNotification(context, MainActivity.class, contactName, response.getSender(), messageType, lookupUri == null ? null : lookupUri.toString(), contactPhotoUri, R.drawable.navigation_tab_chats, response.getMessageText(), SettingsPrefs.messageNotificationTone, SettingsPrefs.messageNotificationVibrationType);
                    }
                } else {
                    L.d(TAG, "Server message ID exists already: " + response.getServerMessageId());
                }
            }
        }
    }
}
