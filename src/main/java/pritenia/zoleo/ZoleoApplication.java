/*
 * Sets up file logging, the database through DB.initRealm and the contacts library at startup,
 * then registers the application on the default EventBus for the life of the process. Its handlers
 * turn BLE and REST results into stored state: message status, MO and MT deletion queues, and
 * SettingsPrefs static fields mirrored into Prefs under string keys. They then post follow-up
 * events such as MessageDataUpdatedEvent, InitiateMODeletionsEvent or DeviceInfoCompletedEvent for
 * other listeners. Some events reach this class only through NoSubscriberEvent, so their
 * notifications or reconnects happen only when nothing else handled them. Several failed internet
 * requests fall back to a request over SBD.
 */
package pritenia.zoleo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import pritenia.ble.BLEManager;
import pritenia.ble.FWUpgradeUtils;
import pritenia.ble.api.BLEApi;
import pritenia.ble.api.BLEApiOpCode;
import pritenia.ble.events.BLEConnectedEvent;
import pritenia.ble.events.BLEDeviceFoundEvent;
import pritenia.ble.events.BLEDisconnectedExceptionEvent;
import pritenia.ble.events.NewSBDMTMessageEvent;
import pritenia.core.ByteUtils;
import pritenia.core.DB;
import pritenia.core.Events.LinkedStateChangedEvent;
import pritenia.core.Events.UserAlertEvent;
import pritenia.core.L;
import pritenia.core.MessageContact;
import pritenia.core.NotificationHandler;
import pritenia.core.PhoneUtils;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.core.ZoleoAccountNumberData;
import pritenia.core.ZoleoAccountNumberModel;
import pritenia.core.message.MODeletionData;
import pritenia.core.message.MODeletionModel;
import pritenia.core.message.MTDeletionData;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.core.message.MessageStatus;
import pritenia.core.message.MessageTransport;
import pritenia.core.message.MessageType;
import pritenia.rest.core.RestCode;
import pritenia.rest.service.event.AuthenticateResponseEvent;
import pritenia.rest.service.event.ChangeNumberResponseEvent;
import pritenia.rest.service.event.ContactsLookupResponseEvent;
import pritenia.rest.service.event.DeleteAccountResponseEvent;
import pritenia.rest.service.event.DeleteConversationResponseEvent;
import pritenia.rest.service.event.DeleteMessageResponseEvent;
import pritenia.rest.service.event.DeviceInfoResponseEvent;
import pritenia.rest.service.event.SendDeliveryReceiptsResponseEvent;
import pritenia.rest.service.event.SendMessageResponseEvent;
import pritenia.rest.service.event.UnlinkResponseEvent;
import pritenia.rest.service.event.WeatherForecastResponseEvent;
import pritenia.rest.service.event.ZoleoSignupResponseEvent;
import pritenia.zoleo.events.AuthenticationErrorEvent;
import pritenia.zoleo.events.ConnectionLostEvent;
import pritenia.zoleo.events.ContactSyncCompletedEvent;
import pritenia.zoleo.events.DeviceFWUpdatedEvent;
import pritenia.zoleo.events.DeviceInfoCompletedEvent;
import pritenia.zoleo.events.InitiateMODeletionsEvent;
import pritenia.zoleo.events.MessageDataUpdatedEvent;
import pritenia.zoleo.events.ReadDeviceFWVersionEvent;
import pritenia.zoleo.events.UpdateTabMessageBadge;
import pritenia.zoleo.tabs.MainActivity;
import pritenia.zoleo.utils.ContactUtils;
import pritenia.zoleo.utils.ZoleoUtils;

public class ZoleoApplication extends MultiDexApplication {
	private static final String TAG = "ZoleoApplication";
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Logging is set up first so the later steps, and the final L.i call, can write to the
		// file logger under the app's files directory.
		L.initFileLogger(getApplicationContext(), getApplicationContext().getFilesDir().getAbsolutePath());
		DB.initRealm(getApplicationContext());
		Contacts.initialize(getApplicationContext());

		//Register to eventbus
		if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
		BLEManager.setErrorHandler();
		// Android (API 24+) hands connectivity changes only to receivers registered at run time.
		registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		L.i(TAG, "onCreate");
	}

	@Override
	public void onTerminate() {
		L.v(TAG, "Zoleo app terminated, unregistering eventbus");
		// On a real device the process is usually killed without onTerminate being called, so in
		// practice the subscription lasts as long as the process.
		if(EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
		super.onTerminate();
	}


	/**
	 * EventBus wraps any event that has no subscriber in a NoSubscriberEvent. Matching below uses
	 * exact getClass().equals, so subclasses of these event types are not routed. Any other
	 * unhandled type is only logged.
	 */
	@Subscribe
	public void onNoSubscriberEvent(NoSubscriberEvent event) {
		L.i(TAG, "No subscriber for event: " + event.originalEvent.getClass());

		// onBLEDeviceFoundEvent, onNewSBDMTMessageEvent and onWeatherForecastResponseEvent carry
		// no @Subscribe. They run only from here, when no other subscriber took the event.
		if (event.originalEvent.getClass().equals(BLEDeviceFoundEvent.class)) {
			L.i(TAG, "handling BLEDeviceFoundEvent");
			onBLEDeviceFoundEvent((BLEDeviceFoundEvent) event.originalEvent);
		} else if (event.originalEvent.getClass().equals(BLEConnectedEvent.class)) {
			L.i(TAG, "handling BLEConnectedEvent");
			onBLEConnectedEvent((BLEConnectedEvent) event.originalEvent);
		} else if (event.originalEvent.getClass().equals(NewSBDMTMessageEvent.class)){
			L.i(TAG, "handling NewSBDMTMessageEvent");
			onNewSBDMTMessageEvent((NewSBDMTMessageEvent) event.originalEvent);
		} else if (event.originalEvent.getClass().equals(UserAlertEvent.class)){
			L.i(TAG, "handling UserAlertEvent");
			// The alert uses the user's alert tone and vibration settings at maximum priority;
			// tapping it opens MainActivity.
			NotificationHandler.getInstance(getApplicationContext()).createAlertNotification(
					getApplicationContext(),
					MainActivity.class,
					NotificationHandler.NOTIFICATION_ALERT_CHANNEL_ID,
					R.drawable.message_failed,
					((UserAlertEvent) event.originalEvent).title,
					((UserAlertEvent) event.originalEvent).message,
					SettingsPrefs.alertNotificationTone,
					SettingsPrefs.alertNotificationVibrationType,
					NotificationCompat.PRIORITY_MAX);
		} else if (event.originalEvent.getClass().equals(WeatherForecastResponseEvent.class)) {
			L.i(TAG, "handling WeatherForecastResponseEvent");
			onWeatherForecastResponseEvent((WeatherForecastResponseEvent)event.originalEvent);
		} else if (event.originalEvent.getClass().equals(ConnectionLostEvent.class)) {
			L.i(TAG, "handling ConnectionLostEvent");
			// The connection-lost notification is cancelled by id in onBLEConnectedEvent when a
			// device connects again.
			NotificationHandler.getInstance(getApplicationContext()).createConnectionLostNotification(
					getApplicationContext(),
					MainActivity.class,
					NotificationHandler.NOTIFICATION_ALERT_CHANNEL_ID,
					R.drawable.message_failed,
					getString(R.string.bleService_text_connectionLost),
					getString(R.string.error_text_connectionLost),
					SettingsPrefs.alertNotificationTone,
					SettingsPrefs.alertNotificationVibrationType,
					NotificationCompat.PRIORITY_MAX);
		}
	}

	/**
	 * A messageId of -1 selects the batch path over event.messages; any other value refers to one
	 * stored message. A cancelled response changes nothing and posts no update.
	 */
	@Subscribe
	public void onSendMessageResponseEvent(SendMessageResponseEvent event) {
		L.i(TAG, "received SendMessageResponseEvent: " + event.getCode() + " - messageId: " + event.messageId);

		if(!event.isCanceled()) {
			if (event.getCode() == RestCode.ACTION_ACCEPTED) {
				// On batch acceptance each message becomes SENT over INTERNET, and a deletion is
				// queued so the copy waiting in the device's MO queue is removed.
				if (event.messageId == -1) {
					ArrayList<MODeletionModel> mDeletionModels = new ArrayList<>();
					for (MessageModel message : event.messages) {
						message.setStatus(MessageStatus.SENT);
						message.setTransport(MessageTransport.INTERNET);
						// The opcode picks the device queue to delete from: GEOS messages come
						// from the GEOS queue, all other types from the other queue. The entry is
						// keyed by the message's accession id.
						mDeletionModels.add(new MODeletionModel(message.getAccessionId().intValue(), message.getMessageType() == MessageType.GEOS ? BLEApiOpCode.OPCODE_MO_QUEUE_GEOS_REQUEST : BLEApiOpCode.OPCODE_MO_QUEUE_OTHER_REQUEST));
					}

					// Messages and deletions are stored before InitiateMODeletionsEvent is posted,
					// so the deletion processing it starts can find the new queue entries.
					MessageData.addOrUpdateMessages(event.messages);
					MODeletionData.addDeletion(mDeletionModels);

					L.i(TAG, "Requesting to start processing MO deletion QUEUE");
					EventBus.getDefault().post(new InitiateMODeletionsEvent());
				} else {
					MessageData.updateMessageStatus(event.messageId, MessageStatus.SENT);
				}
			} else if (event.messageId != -1) {
				//Failed to send over internet, try over SBD
				if (MessageUtils.resendMOMessagesOverSBD(getApplicationContext(), event.messages)) {
					MessageData.addOrUpdateMessages(event.messages);
				} else {
					MessageData.updateMessageStatus(event.messageId, MessageStatus.FAILED);
				}
			}

			// Posted after every non-cancelled response, success or failure, so views reload
			// message data either way.
			EventBus.getDefault().post(new MessageDataUpdatedEvent());
		}
	}

	@Subscribe
	public void onSendDeliveryReceiptsResponseEvent(SendDeliveryReceiptsResponseEvent event) {
		L.i(TAG, "received SendDeliveryReceiptsResponseEvent: " + event.getCode());

		if(!event.isCanceled()) {
			if (event.getCode() == RestCode.ACTION_ACCEPTED) {
				// Only an accepted response flags the receipts; any other code leaves each
				// message's delivery-receipt flag as it was.
				for (int messageId : event.deliveryReceiptIds) {
					L.i(TAG, "MessageId: " + messageId + " - flagged as delivery receipt sent");
					MessageData.updateDeliveryReceiptSent(messageId, true);
				}
			}
		}
	}

	// Subscribed, not only reached when nothing else listens: the service stops itself on a
	// disconnect, so each connection has to start it again (and report the versions).
	@Subscribe
	public void onBLEConnectedEvent(BLEConnectedEvent event) {
		L.i(TAG, "received BLEConnectedEvent: " + event.deviceMAC);

		L.v(TAG, "Starting zoleo ble service from ZoleoApplication");
		// Because the service stops itself on a disconnect, this starts it again for each new
		// connection.
		ZoleoUtils.startZoleoBLEService(getApplicationContext());

		// A live connection makes any earlier connection-lost notification stale.
		NotificationHandler.getInstance(getApplicationContext()).cancelById(NotificationHandler.NOTIFICATION_BLE_LOST_ID);

		// The MAC and the device name, used here as the IMEI, are kept in SettingsPrefs for this
		// process and in Prefs so they survive a restart. onBLEDeviceFoundEvent later compares
		// found devices against lastBTMacAddress.
		SettingsPrefs.lastBTMacAddress = event.deviceMAC;
		SettingsPrefs.setMyConnectedZoleoIMEI(event.deviceName);

		Prefs prefs = new Prefs(getApplicationContext());
		prefs.saveString("lastBTMacAddress", SettingsPrefs.lastBTMacAddress);
		prefs.saveString("keyZoleoIMEI", SettingsPrefs.getMyConnectedZoleoIMEI());

		// The version report is sent after a delay rather than at once on connect.
		VersionReportSync.syncDelayed(getApplicationContext(), VersionReportSync.DELAYSYNCTIMEOUTMS);
	}

	public void onBLEDeviceFoundEvent(BLEDeviceFoundEvent event) {
		// Devices that advertise no name are ignored entirely.
		if(event.bleDevice.getName() != null) {
			L.i(TAG, "Received BLEDeviceFoundEvent: " + event.bleDevice.getName() + " [" + event.bleDevice.getMacAddress() + "] - " + event.bleDevice.getRssi());

			//Reconnect to the last connected device when it is found
			if(event.bleDevice.getMacAddress().equals(SettingsPrefs.lastBTMacAddress)) {

				//Reset device auth for new connection from found MAC address
				ZoleoDetails.setDeviceAuth(false);
				BLEManager.getInstance(getApplicationContext()).connect(event.bleDevice.getMacAddress(), false, "ZoleoApplication -> BLEDeviceFoundEvent");
			}
		}
	}
	
	private void onNewSBDMTMessageEvent(NewSBDMTMessageEvent event)
	{		
		L.i(TAG, "received NewSBDMTMessageEvent: " + event.mtMessage.getTextAsString());
		
		MessageModel mtMessage = event.mtMessage;
		
		// A null segment number means an unsegmented message. For a message split into three parts
		// only part 1 raises a notification; parts 2 and 3 are logged and dropped.
		if(mtMessage.getSegmentNo() == null || mtMessage.getSegmentNo() == 1) /*only notify for first part of segmented message*/
		{
			L.d(TAG, "Conversation not active, showing notification");
			String sender = mtMessage.getSender();
			Uri contactUri = null;
			String photoUri = null;
			
			// Without READ_CONTACTS no lookup runs, so the notification shows the raw sender
			// address with no contact link or photo.
			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
				Query query = Contacts.getQuery();
				List<Contact> contacts = null;
				
				// Senders containing "@" are matched by email and those containing "+" by phone.
				// Any other sender, GEOS included, skips the lookup and contacts stays null.
				if(mtMessage.getSender().contains("@")){
					query.whereEqualTo(Contact.Field.Email, mtMessage.getSender());
					contacts = query.find();
					
				}else if(mtMessage.getSender().contains("+")) {
					String orignumber = PhoneUtils.getOriginalNumber(getApplicationContext(), mtMessage.getSender());

					// If an original number is known, a contact matches when either its normalized
					// number equals the sender or its stored number equals the original form.
					// Otherwise only the normalized match is tried.
					if(!orignumber.equals("")) {
						Query qry1 = Contacts.getQuery();
						qry1.whereEqualTo(Contact.Field.PhoneNormalizedNumber, mtMessage.getSender());

						Query qry2 = Contacts.getQuery();
						qry2.whereEqualTo(Contact.Field.PhoneNumber, orignumber);

						List<Query> phoneQueries = new ArrayList<>();
						phoneQueries.add(qry1);
						phoneQueries.add(qry2);
						query.or(phoneQueries);
					}
					else{
						query.whereEqualTo(Contact.Field.PhoneNormalizedNumber, mtMessage.getSender());
					}
					contacts = query.find();
				}
				
				// When several contacts match, the first one supplies the display name, lookup URI
				// and photo.
				if(contacts != null && contacts.size() > 0) {
					sender = contacts.get(0).getDisplayName();
					contactUri = ContactsContract.Contacts.getLookupUri(contacts.get(0).getId(), contacts.get(0).getLookupKey());
					photoUri = contacts.get(0).getPhotoUri();
					ContactUtils.getLabel(contacts, mtMessage.getContact(), getString(R.string.contact_label_phone), getString(R.string.contact_label_email));
				}
			}
			

			// The title swaps the GEOS sender for a localized address, while the raw sender is
			// still passed as the second argument.
			NotificationHandler.getInstance(getApplicationContext()).createChatMessageNotification(
					getApplicationContext(),
					MainActivity.class, /*Opened on click*/
					sender.equals(MessageContact.GEOS) ? this.getString(R.string.geosRecipientAddress) : sender,
					mtMessage.getSender(),
					mtMessage.getMessageType(),
					contactUri != null ? contactUri.toString() : null,
					photoUri,
					R.drawable.navigation_tab_chats,
					mtMessage.getTextAsString(),
					SettingsPrefs.messageNotificationTone,
					SettingsPrefs.messageNotificationVibrationType
			);
		} else {
			L.v(TAG, "Not first segment, ignoring part: " + mtMessage.getSegmentNo());
		}
	}
	
	@Subscribe
	public void onContactsLookupResponseEvent(ContactsLookupResponseEvent event) {
		L.i(TAG, "received ContactsLookupResponseEvent: " + event.getCode());
	
		// Only SUCCESS is handled and the cancel flag is not checked. The sync time is saved
		// before parsing, so it advances even if parsing fails and ContactSyncCompletedEvent is
		// not posted.
		if(event.getCode() == RestCode.SUCCESS) {
			Prefs prefs = new Prefs(getApplicationContext());
			prefs.saveLong("lastContactSyncTime", System.currentTimeMillis());

			try {
				JSONObject jsonReader = new JSONObject(event.getResponse());
				// The body is a JSON object whose keys are addresses, each mapped to a boolean.
				// true adds or updates that address as a ZOLEO user and false removes it;
				// addresses missing from the body are left as stored.
				Iterator<String> keys = jsonReader.keys();
				
				while(keys.hasNext()) {
					 String name = keys.next();
					 if((Boolean)jsonReader.get(name))
					 {
						 L.d(TAG, "ZOLEO APP USER: " + name);
						 ZoleoAccountNumberModel newContact = new ZoleoAccountNumberModel(name);
						 ZoleoAccountNumberData.addOrUpdateContact(newContact);
					 } else {
						 //Remove contact that isn't a zoleo user
						 ZoleoAccountNumberData.removeContact(name);
					 }
				 }
				
				EventBus.getDefault().post(new ContactSyncCompletedEvent());
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Reached only through onNoSubscriberEvent. A successful response with a body is saved through
	 * WeatherUtils.
	 */
	public void onWeatherForecastResponseEvent(WeatherForecastResponseEvent event) {
		L.i(TAG, "received WeatherForecastResponseEvent");

		if(!event.isCanceled()) {
			if (event.getCode() == RestCode.SUCCESS && event.getResponse() != null) {
				WeatherUtils.saveWeatherData(new Prefs(getApplicationContext()), event.getResponse());
			} else {
				//Retry over SBD only if the request's tag asks for it
				Object trySbd = event.getTag();
				// The tag must be exactly a Boolean and true to start the SBD request; a null,
				// false or differently typed tag ends the handling silently.
				if (trySbd != null && trySbd.getClass().equals(Boolean.class)) {
					if ((Boolean) trySbd) {

						WeatherUtils.sendWeatherRequestbySBD(getApplicationContext(), event.getLatitude(), event.getLongitude(), event.getLanguage());
					}
				}
			}
		}
	}

	@Subscribe
	public void onDeleteMessageResponseEvent(DeleteMessageResponseEvent event) {
		L.i(TAG, "received DeleteMessageResponseEvent");
		// The MT deletion record is removed before the outcome is checked, so it leaves the queue
		// whether the server call succeeded, failed or was cancelled.
		MTDeletionData.removeByServerMessageId(event.serverMessageId);
		
		if(!event.isCanceled()) {
			// Single-message deletion counts only ACTION_SUCCEEDED as success, while conversation
			// deletion below expects ACTION_ACCEPTED. Only success deletes locally and moves on to
			// the next queued deletion, so a failure stops the chain and raises an alert.
			if (event.getCode() == RestCode.ACTION_SUCCEEDED) {
				MessageData.deleteMessageByServerMessageId(event.serverMessageId);
				DeletionUtils.getNextDeletion(getApplicationContext());
			} else {
				EventBus.getDefault().post(new UserAlertEvent(getString(R.string.title_text_error), getString(R.string.general_text_errorCommunicatingWithServer)));
			}
		}
	}
	
	@Subscribe
	public void onDeleteConversationResponseEvent(DeleteConversationResponseEvent event) {
		L.i(TAG, "received DeleteMessageResponseEvent");
		// The conversation's MT deletion record is removed first, whatever the response says.
		MTDeletionData.removeByContact(String.valueOf(event.contact));

		if(!event.isCanceled()) {
			if (event.getCode() == RestCode.ACTION_ACCEPTED) {
				MessageData.deleteMessageByContact(event.contact);
				DeletionUtils.getNextDeletion(getApplicationContext());
			} else {
				EventBus.getDefault().post(new UserAlertEvent(getString(R.string.title_text_error), getString(R.string.general_text_errorCommunicatingWithServer)));
			}

			// The badge count is recomputed after any local deletion, and also after a failed one.
			EventBus.getDefault().post(new UpdateTabMessageBadge(MessageData.getTotalUnreadCount()));
		}
	}
	
	@Subscribe
	public void onDeviceInfoResponseEvent(DeviceInfoResponseEvent event) {
		L.i(TAG, "received DeviceInfoResponseEvent: " + event.getCode());

		// true means an SBD retry was started. It then suppresses the error alert and
		// DeviceInfoCompletedEvent, leaving completion to the SBD path. A cancelled response
		// leaves it false, so DeviceInfoCompletedEvent is still posted.
		boolean failedSBDRetry = false;
		if(!event.isCanceled()) {
			if (event.getCode() == RestCode.SUCCESS && event.getResponse() != null) {

				L.d(TAG, "Got device details: " + event.getResponse().toString());
				Prefs prefs = new Prefs(getApplicationContext());
				prefs.saveBoolean("deviceInfoSynced", true);

				SettingsPrefs.myZoleoEmail = event.getResponse().getLinkedDeviceEmail();
				SettingsPrefs.myZoleoSMS = event.getResponse().getLinkedDeviceSms();

				prefs.saveString("keyZoleoEmail", SettingsPrefs.myZoleoEmail);
				prefs.saveString("keyZoleoSMS", SettingsPrefs.myZoleoSMS);

				// Both contact lists are stamped with the same time because one response carries
				// both the SOS and check-in contacts.
				SettingsPrefs.sosContactsLastUpdate = System.currentTimeMillis();
				SettingsPrefs.checkinContactsLastUpdate = SettingsPrefs.sosContactsLastUpdate;

				SOSUtils.saveSOSContacts(prefs, EscalationContactUtils.convertRESTEscalationContactsToString(event.getResponse().getSosEscalationContacts()));
				CheckInUtils.saveCheckInContacts(prefs, EscalationContactUtils.convertRESTEscalationContactsToString(event.getResponse().getCheckInContacts()));

				// A non-empty linked device id means the account is linked. The id becomes both
				// the authed and connected IMEI, in memory and in Prefs.
				if (event.getResponse().getLinkedDeviceId() != null && !event.getResponse().getLinkedDeviceId().equals("")) {
					prefs.saveString("keyZoleoAuthedIMEI", event.getResponse().getLinkedDeviceId());

					//Update current IMEI to the linked device
					prefs.saveString("keyZoleoIMEI", event.getResponse().getLinkedDeviceId());

					SettingsPrefs.setMyZoleoAuthedIMEI(event.getResponse().getLinkedDeviceId());
					SettingsPrefs.setMyConnectedZoleoIMEI(event.getResponse().getLinkedDeviceId());

					EventBus.getDefault().post(new LinkedStateChangedEvent(true));
				} else {
					// isLinked is read before the IMEIs below are overwritten, so the follow-me
					// alert appears only when the state moves from linked to unlinked.
					if (SettingsPrefs.isLinked()) {
						EventBus.getDefault().post(new UserAlertEvent(getString(R.string.alert_title_followMeStopped), getString(R.string.alert_text_followMeStopped)));
					}
					prefs.saveString("keyZoleoAuthedIMEI", event.getResponse().getLinkedDeviceId());

					//Update current IMEI to the linked device
					prefs.saveString("keyZoleoIMEI", event.getResponse().getLinkedDeviceId());

					SettingsPrefs.setMyZoleoAuthedIMEI(event.getResponse().getLinkedDeviceId());
					SettingsPrefs.setMyConnectedZoleoIMEI(event.getResponse().getLinkedDeviceId());

					//Clear contact data
					L.d(TAG, "Clearing sos and checkin data");
					// Unlinking clears both escalation contact lists in memory and in their stored
					// Prefs entries.
					SettingsPrefs.checkinContacts = "";
					SettingsPrefs.sosContacts = "";
					prefs.saveString("checkinData5", "");
					prefs.saveString("sosData5", "");

					SettingsPrefs.setMyZoleoAuthedIMEI(event.getResponse().getLinkedDeviceId());
					SettingsPrefs.setMyConnectedZoleoIMEI(event.getResponse().getLinkedDeviceId());

					EventBus.getDefault().post(new LinkedStateChangedEvent(false));

					//Disconnect the connected device when unlinked server side
					sendBroadcast(new Intent("stop_bt_host"));

					// Clearing the saved MAC stops onBLEDeviceFoundEvent from reconnecting to the
					// old device.
					SettingsPrefs.lastBTMacAddress = "";
					prefs.saveString("lastBTMacAddress", "");

					// Resetting the stored version report, with a last-update time of 0, leaves no
					// report data from the unlinked device.
					prefs.saveString("versionReportIMEI", "");
					prefs.saveString("versionReportFWVersion", "");
					prefs.saveString("versionReportHWVersion", "");

					prefs.saveLong("versionReportLastUpdate", 0);
				}
			} else {
				//Retry over SBD for escalation contact requests
				Object contactType = event.getTag();
				// Only a tag of type EscalationContactTypes leads to an SBD retry, and only its
				// CheckIn and SOS values do; each returns whether the retry was started.
				if(contactType != null && contactType.getClass().equals(EscalationContactTypes.class)){
					if (contactType == EscalationContactTypes.CheckIn) {
						failedSBDRetry = CheckInUtils.requestCheckInContactsListOverSBD(getApplicationContext());
					} else if (contactType == EscalationContactTypes.SOS) {
						failedSBDRetry = SOSUtils.requestSOSContactsListOverSBD(getApplicationContext());
					} else {
						L.i(TAG, "Escalation type: " + contactType + " cannot be resend over SBD");
					}
				}
				else {
					L.i(TAG, "Not an escalation contacts request. So we will not retry over SBD. ");
				}
				if(!failedSBDRetry) {
					EventBus.getDefault().post(new UserAlertEvent(getString(R.string.title_text_error), getString(R.string.general_text_errorCommunicatingWithServer)));
				}
			}
		}

		if(!failedSBDRetry) {
			EventBus.getDefault().post(new DeviceInfoCompletedEvent());
		}
	}
	
		
	@Subscribe
	public void onReadDeviceFWVersionEvent(ReadDeviceFWVersionEvent event) {
		L.i(TAG, "received onReadDeviceFWVersionEvent");
		// Listeners hear of the new version before the pending-upgrade check runs.
		EventBus.getDefault().post(new DeviceFWUpdatedEvent()); /*Let anybody interested know that we got an update from the device*/
		//Check if the upgrade we've initiated is complete
		FWUpgradeUtils.checkForFWUpgradeCompletion(new Prefs((getApplicationContext())));
	}
	
	@Subscribe
	public void onZoleoSignupResponseEvent(ZoleoSignupResponseEvent event) {
		L.i(TAG, "received ZoleoSignupResponseEvent");

		// A successful signup records the SMS send time through SMSSpamUtils, the same step the
		// change-number handler takes.
		if(!event.isCanceled()) {
			if (event.getCode() == RestCode.SUCCESS) {
				SMSSpamUtils.setLastSMSSentTime(getApplicationContext());
			}
		}
	}
	
	@Subscribe
	public void onChangeNumberResponseEvent(ChangeNumberResponseEvent event) {
		L.i(TAG, "received ChangeNumberResponseEvent");

		if(!event.isCanceled()) {
			if (event.getCode() == RestCode.SUCCESS) {
				SMSSpamUtils.setLastSMSSentTime(getApplicationContext());
			}
		}
	}
	
	@Subscribe
	public void onUnlinkResponseEvent(UnlinkResponseEvent event) {
		L.i(TAG, "received UnlinkResponseEvent: " + event.getCode() + ", imei: " + event.imei);

		// The cancel flag is not checked; only ACTION_SUCCEEDED unlinks locally and then asks the
		// BLE host to disconnect.
		if (event.getCode() == RestCode.ACTION_SUCCEEDED) {
			ZoleoUtils.unlink(getApplicationContext());
			//Disconnect the connected device after unlinking
			L.d(TAG, "Sending stop bt connection broadcast");
			sendBroadcast( new Intent("stop_bt_host"));
		}
	}

	@Subscribe
	public void onBLEDisconnectedExceptionEvent(BLEDisconnectedExceptionEvent event) {
		L.i(TAG, "received BLEDisconnectedExceptionEvent: " + event.deviceMAC);

		L.d(TAG, "Resetting FW version value to null");
		// Both versions are cleared on an unexpected disconnect, so the fields no longer hold the
		// disconnected device's values.
		SettingsPrefs.zoleoFWVersion = null;

		L.d(TAG, "Resetting HW version value to null");
		SettingsPrefs.zoleoHWVersion = null;
	}
		
	@Subscribe
	public void onDeleteAccountResponseEvent(DeleteAccountResponseEvent event) {
		L.i(TAG, "received DeleteAccountResponseEvent: " + event.getCode());
		if(!event.isCanceled()) {
			// Only ACTION_SUCCEEDED logs the user out; any other code leaves the session as it is.
			if (event.getCode() == RestCode.ACTION_SUCCEEDED) {
				ZoleoUtils.logout(getApplicationContext());
			}
		}
	}
	
	@Subscribe
	public void onAuthenticateResponseEvent(AuthenticateResponseEvent event) {
		L.i(TAG, "received AuthenticateResponseEvent: code: " + event.getCode() + ", has response? "+ event.hasResponse() + ", response: " + (event.hasResponse()?event.getResponse():""));
		
		// A cancelled request only logs an error and posts no AuthenticationErrorEvent.
		if(!event.isCanceled()) {
			if (event.getCode() == RestCode.SUCCESS) {

				// Decoded
				String encodedIV = event.getResponse().getIv();
				// NO_WRAP matches a Base64 text with no line breaks. The IV and payload are
				// decoded to raw bytes before being handed to the device.
				byte[] iv = Base64.decode(encodedIV, Base64.NO_WRAP);
				
				// Decoded
				String encodedEncryptedPayload = event.getResponse().getEncryptedPayload();
				byte[] encryptedPayload = Base64.decode(encodedEncryptedPayload, Base64.NO_WRAP);
				
				L.d(TAG, "encodedIV: " + encodedIV + "\n" + "encodedEncryptedPayload: " + encodedEncryptedPayload);
				L.d(TAG, "iv: " + ByteUtils.bytesToHexString(iv) + "\n" + "encryptedPayload: " + ByteUtils.bytesToHexString(encryptedPayload));

				L.d(TAG, "Base64 decoded payload: " + ByteUtils.bytesToHexString(encryptedPayload));

				L.d(TAG, "Auth Internet result: " + event.getResponse().getCode());
				// The REST call can succeed while authentication fails. Only the inner SUCCESSFUL
				// code forwards the IV and encrypted payload to the device over BLE. Any other
				// inner code goes out in an AuthenticationErrorEvent.
				if (event.getResponse().getCode() == AuthResponseCode.SUCCESSFUL) {
					L.d(TAG, "Auth successful");
					L.v(TAG, "SettingsPrefs.authMOAccessionNumber: " + SettingsPrefs.authMOAccessionNumber);

					BLEApi.sendEncryptedAuthResponse(getApplicationContext(), iv, encryptedPayload);
				} else {
					EventBus.getDefault().post(new AuthenticationErrorEvent(event.getResponse().getCode()));
				}
			} else {
				// Catch all REST code errors and try to force SBD
				L.e(TAG, "REST response error, forcing SBD auth: " + event.getCode());
				// Here the event carries the REST code rather than an inner auth code, so its
				// listeners get both kinds of code in one type.
				EventBus.getDefault().post(new AuthenticationErrorEvent(event.getCode()));
			}

		} else {
			L.e(TAG, "Auth request over internet was cancelled");
		}
	}
}
