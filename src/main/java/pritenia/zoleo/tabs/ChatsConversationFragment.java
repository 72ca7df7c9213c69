/*
 * Shows one chat conversation. It restores and saves the draft, counts the bytes a typed message
 * will need, and splits long app-to-app text into up to four fragments, which go out over REST
 * when the network is up or over BLE otherwise. The contact and message type arrive through
 * setDetails, which can run before or after the views exist, so the view updaters skip their work
 * while views are null. Each edit runs updateBytesRemaining, applyInputFilterBytesRemaining and
 * removeExceedingMessageInputText in that order, and the send, location and check-in paths read
 * the fragments and counters these leave behind. EventBus handlers, registered from onStart to
 * onStop, reload messages, beep or post notifications for incoming messages, and reset check-in
 * progress and status-bar margins.
 */
package pritenia.zoleo.tabs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.ivbaranov.mli.MaterialLetterIcon;
import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Query;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.kotlinpermissions.KotlinPermissions;

import io.realm.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import locationprovider.davidserrano.com.LocationProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pritenia.ble.BLEManager;
import pritenia.ble.api.BLEApi;
import pritenia.ble.events.CheckInIgnoredEvent;
import pritenia.ble.events.CheckinMOCreatedEvent;
import pritenia.ble.events.NewSBDMTMessageEvent;
import pritenia.comms.messagepack.MessagePackUtil;
import pritenia.core.ByteUtils;
import pritenia.core.DateTimeUtils;
import pritenia.core.Events.GPSModeChangedEvent;
import pritenia.core.Events.LinkedStateChangedEvent;
import pritenia.core.Events.UserAlertEvent;
import pritenia.core.GPSUtils;
import pritenia.core.KeyboardUtils;
import pritenia.core.L;
import pritenia.core.LocationModeChangedReceiver;
import pritenia.core.MessageDirection;
import pritenia.core.NetworkUtils;
import pritenia.core.NotificationHandler;
import pritenia.core.PhoneUtils;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.core.SystemUtils;
import pritenia.core.ViewUtils;
import pritenia.core.ZoleoAccountNumberData;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.core.message.MessageStatus;
import pritenia.core.message.MessageTransport;
import pritenia.core.message.MessageType;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.event.ProcessMTMessagesResponseEvent;
import pritenia.rest.service.model.MOMessageRequest;
import pritenia.rest.service.model.MTMessageListResponse;
import pritenia.rest.service.model.MessagePosition;
import pritenia.rest.service.model.MessageProperties;
import pritenia.zoleo.ByteSize;
import pritenia.zoleo.JobUtils;
import pritenia.zoleo.MTMessageSync;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSState;
import pritenia.zoleo.SOSUtils;
import pritenia.zoleo.ZoleoDetails;
import pritenia.zoleo.events.ChatsTransactionEvent;
import pritenia.zoleo.events.MessageDataUpdatedEvent;
import pritenia.zoleo.events.SBDActionProgressTerminatedEvent;
import pritenia.zoleo.events.SOSUpdatedEvent;
import pritenia.zoleo.events.SettingsTransactionEvent;
import pritenia.zoleo.events.StatusBarVisibilityChangedEvent;
import pritenia.zoleo.events.TabNavigationEvent;
import pritenia.zoleo.events.UpdateTabMessageBadge;
import pritenia.zoleo.utils.AlertUtils;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ChatsConversationFragment extends Fragment {
    private static final String TAG = ChatsConversationFragment.class.getSimpleName();
    /**
     * Passed to LocationProvider.Builder.setGPSTimeout each time getLocation builds a provider.
     */
    private static final long GPS_TIMEOUT = 100000;
    private Prefs prefs;
    private RecyclerView rvMessages;
    private ConversationAdapter conversationAdapter;
    /**
     * Starts as APP2APP. setDetails replaces it with the contact's type, turning SOS_EVENT into
     * GEOS, and updateSendIconColorAndContactOverlay may rewrite it to SMS or APP2APP. It selects
     * the header and byte limit in updateBytesRemaining and drives the checks on every send path.
     */
    private int messageType = MessageType.APP2APP;
    private String contactDisplayName;
    private String contactPhotoURI;
    /**
     * Phone number or email address of the open conversation. It keys the draft and type-override
     * preferences, selects the stored messages, and is compared with each incoming sender to
     * choose between a beep and a notification.
     */
    private String contactDetail;
    private Toolbar conversationToolbar;
    private TextView tvToolbarTitle;
    private TextView tvToolbarSubtitle;
    private ImageView ivBack;
    private EditText etMessageInput;
    private ImageView ivContactType;
    private ImageView ivCheckin;
    private ImageView ivAddLocation;
    private ImageView ivContactImage;
    private ImageView ivSend;
    private MaterialLetterIcon mliContact;
    private ConstraintLayout clCheckIn;
    private ProgressBar checkinProgressBar;
    private View vInputShadow;
    private LocationProvider locationProvider;
    /**
     * Set when the user confirms the location dialog and cleared by getLocation on its first run,
     * so a later GPSModeChangedEvent builds a location message only while a request is still
     * pending.
     */
    private boolean isWaitingForLocation;
    private ConstraintLayout clChatsConversation;
    /**
     * One instance lives as long as the fragment, so onStop unregisters the same receiver that
     * onStart registered.
     */
    private final BroadcastReceiver locationProviderChangedReceiver = new LocationModeChangedReceiver();

    /**
     * -1 means no sound is loaded, and playBeepSound then plays nothing.
     */
    private int newMessageSoundId = -1;
    private SoundPool soundPool;
    /**
     * True when the contact is a phone number that ZoleoAccountNumberData reports as an app user.
     * Only the default branch of updateSendIconColorAndContactOverlay reads it, to choose APP2APP
     * over SMS.
     */
    private boolean isZoleoAccount = false;

    // byte counter
    private TextView tvByteCount;
    private int totalBytesRequired = 0;
    /**
     * Limit minus the bytes needed. A negative value blocks sending, turns the counter red and
     * makes removeExceedingMessageInputText trim the input.
     */
    private int bytesRemaining = 0;
    private byte[] messageText;
    private byte[] messageTextRemaining;
    private String messageTextEntered;
    /**
     * Per-fragment text for the send path, rebuilt on every count. Only the first fragmentCount
     * entries are meant to be read.
     */
    private String[] messageTextSBD;
    /**
     * Fragments in use, from 1 to 4. It is also the number of device slots an offline BLE send
     * needs, checked against ZoleoDetails.getAvailableSlots.
     */
    private int fragmentCount = 1;
    private int fragmentPos = 0;
    /**
     * Bytes added before the text of each fragment, chosen per message type in
     * updateBytesRemaining.
     */
    private int singleHeader;
    private int totalByteLimit;
    /**
     * Byte capacity left for text in the fragment being cut by the split loop.
     */
    private int remainingMessageTextCapacityInBytes = 0;
    private String messageTextString;

    public ChatsConversationFragment() {
    }

    /**
     * Builds the view, wires the buttons and the text watcher, restores the draft and runs a first
     * byte count. The SoundPool is made here and released in onDestroyView, so each new view gets
     * its own pool.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        L.i(TAG, "onCreateView");
        View viewRoot = inflater.inflate(R.layout.fragment_conversation, container, false);
        final Context context = getContext();
        // Without a context, prefs and soundPool stay null. The draft restore checks prefs, and
        // the beep stays off because newMessageSoundId remains -1.
        if(context != null) {
            prefs = new Prefs(context);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();

            // A missing sound resource leaves newMessageSoundId at -1, which disables the beep
            // instead of failing view creation.
            try {
                newMessageSoundId = soundPool.load(context, R.raw.alert7, 1);
            } catch (Resources.NotFoundException exception) {
            }
        }

        conversationToolbar = viewRoot.findViewById(R.id.conversationToolbar);
        rvMessages = viewRoot.findViewById(R.id.rvMessages);
        ivBack = viewRoot.findViewById(R.id.ivBack);
        etMessageInput = viewRoot.findViewById(R.id.etMessageInput);
        ivContactType = viewRoot.findViewById(R.id.ivContactType);
        ivContactImage = viewRoot.findViewById(R.id.ivContactImage);
        mliContact = viewRoot.findViewById(R.id.mliContact);
        // The back arrow and both avatars leave the conversation. The keyboard is hidden first,
        // then a ChatsTransactionEvent asks for the chats list.
        View.OnClickListener backPress = v -> {
            KeyboardUtils.displayKeyboard(false, ivBack, getContext());
            EventBus.getDefault().post(new ChatsTransactionEvent(ChatsContainerFragment.CHATS_TAG, null));
        };
        ivBack.setOnClickListener(backPress);
        ivContactImage.setOnClickListener(backPress);
        mliContact.setOnClickListener(backPress);
        clChatsConversation = viewRoot.findViewById(R.id.clChatsConversation);
        tvToolbarTitle = viewRoot.findViewById(R.id.tvToolbarTitle);
        tvToolbarSubtitle = viewRoot.findViewById(R.id.tvToolbarSubtitle);
        // Fills the title from contact fields that setDetails may have set before this view
        // existed.
        updateToolbar();
        ivSend = viewRoot.findViewById(R.id.ivSend);
        // The first matching check wins. The order is: byte limit exceeded, then too few device
        // slots for fragmentCount when offline over an authed BLE link, then a usable link
        // (network, or BLE with an authed device), then GEOS needing active SOS, then a linked
        // account, and last non-blank text. A 3-fragment app-to-app message sent offline with 2
        // free slots stops at the storage error.
        ivSend.setOnClickListener(view -> {
            // context is the one captured when the view was created; without it the tap does
            // nothing.
            if(context != null) {
                FragmentActivity activity = getActivity();

                if (bytesRemaining < 0 ) {
                    AlertUtils.showOKDialog(activity, getString(R.string.title_text_error), getString(R.string.messaging_text_limitExceeded));

                } else if (!NetworkUtils.isNetworkAvailable(context) && BLEManager.getInstance(getContext()).isConnected() && ZoleoDetails.isDeviceAuthed() && ZoleoDetails.getAvailableSlots() < fragmentCount && messageType != MessageType.GEOS) {
                    AlertUtils.showOKDialog(activity, getString(R.string.title_text_error), getString(R.string.messaging_text_deviceStorageFull));

                } else if (NetworkUtils.isNetworkAvailable(context) || (BLEManager.getInstance(getContext()).isConnected() && ZoleoDetails.isDeviceAuthed())) {

                    // GEOS text can only go out while SOS is active; the return skips the rest of
                    // the handler.
                    if(messageType == MessageType.GEOS && ZoleoDetails.getSosState() != SOSState.ACTIVE) {
                        AlertUtils.showOKDialog(activity, getString(R.string.title_text_error), getString(R.string.general_text_cantSendGEOSSOSInactive));
                        return;
                    }

                    // Logs each fragment's UTF-8 length and text, then its hex. Both loops read
                    // messageTextSBD as the last updateBytesRemaining left it.
                    for (int i = 0; i < fragmentCount; i++) {
                        L.i(TAG, "messageTextSBD[" + i + "]("+messageTextSBD[i].getBytes(UTF_8).length+") : " + messageTextSBD[i]);
                    }
                    for (int i = 0; i < fragmentCount; i++) {
                        L.i(TAG, "messageTextSBD[" + i + "]("+ ByteUtils.bytesToHexString(messageTextSBD[i].getBytes(UTF_8)));
                    }
                    // Email, SMS and GEOS are refused while SettingsPrefs.isLinked is false;
                    // app-to-app text is not.
                    if ((messageType == MessageType.EMAIL || messageType == MessageType.SMS || messageType == MessageType.GEOS) && !SettingsPrefs.isLinked()) {
                        L.e(TAG, "Not linked but trying to send: email/sms: " + messageType + ", displaying error");
                        AlertUtils.showOKDialog(activity, getString(R.string.title_text_error), getString(R.string.general_text_cantSendEmailSMSNotLinked));
                    } else {
                        // The text must hold something besides spaces and newlines. Only those two
                        // characters are stripped, so tabs still count as content.
                        if (etMessageInput.getText().length() > 0 && etMessageInput.getText().toString().replace(" ", "").replace("\n", "").length() > 0) {
                            sendMessage(context);
                        } else {
                            L.d(TAG, "No message content, ignoring send button press");
                        }
                    }
                } else if (activity != null){
                    // Reached with no network and either no BLE link or an unauthed device; the
                    // dialog tells the user which case applies.
                    if (BLEManager.getInstance(getContext()).isConnected() && !ZoleoDetails.isDeviceAuthed()) {
                        AlertUtils.showOKDialog(activity, getString(R.string.title_text_error), getString(R.string.general_text_noInternetNoZOLEOAuth));
                    } else {
                        AlertUtils.showOKDialog(activity, getString(R.string.title_text_error), getString(R.string.general_text_noInternetTryZOLEO));
                    }
                }
            }
        });
        // Stacking from the end keeps the newest messages at the bottom, and later loads scroll to
        // the last item.
        LinearLayoutManager layout = new LinearLayoutManager(getContext());
        layout.setStackFromEnd(true);
        rvMessages.setLayoutManager(layout);
        rvMessages.setHasFixedSize(true);
        conversationAdapter = new ConversationAdapter(getContext());
        conversationAdapter.setHasStableIds(true);
        rvMessages.setAdapter(conversationAdapter);

        clCheckIn = viewRoot.findViewById(R.id.clCheckIn);
        vInputShadow = viewRoot.findViewById(R.id.vInputShadow);
        ivCheckin = viewRoot.findViewById(R.id.ivCheckin);
        ivAddLocation = viewRoot.findViewById(R.id.ivAddLocation);
        checkinProgressBar = viewRoot.findViewById(R.id.checkinProgressBar);

        // Runs the same link, GEOS and storage checks as the send button, then asks for
        // confirmation. Only the OK action starts the location flow.
        ivAddLocation.setOnClickListener(view -> {
            if(context != null) {
                // By Java precedence this reads as: network available, or BLE connected and device
                // authed.
                if (NetworkUtils.isNetworkAvailable(context) || (BLEManager.getInstance(getContext()).isConnected()) && ZoleoDetails.isDeviceAuthed()) {

                    if (messageType == MessageType.GEOS && ZoleoDetails.getSosState() != SOSState.ACTIVE) {
                        AlertUtils.showOKDialog(getActivity(), getString(R.string.title_text_error),
                                getString(R.string.general_text_cantSendGEOSSOSInactive));
                        return;
                    }

                    // GEOS is exempt here because sends of that type do not reduce the local slot
                    // counter.
                    if (!NetworkUtils.isNetworkAvailable(context)
                            && BLEManager.getInstance(getContext()).isConnected()
                            && ZoleoDetails.isDeviceAuthed()
                            && ZoleoDetails.getAvailableSlots() < fragmentCount
                            && messageType != MessageType.GEOS) {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            AlertUtils.showOKDialog(activity, getString(R.string.title_text_error), getString(R.string.messaging_text_deviceStorageFull));
                            return;
                        }
                    }

                    AlertUtils.showOKCancelDialogWithAction(getContext(), getString(R.string.messaging_text_location),
                            getString(R.string.messaging_text_sendYourCurrentLocation),
                            getString(R.string.general_text_ok), getString(R.string.general_text_cancel),
                            () -> {
                                // Set before the permission and GPS checks, so that when the GPS
                                // has to be turned on first, onGPSModeChangedEvent can still
                                // finish the request through getLocation.
                                isWaitingForLocation = true;
                                Activity activity = getActivity();
                                if (activity == null) return;

                                // getLocation is reached at once if the permission is held or
                                // granted now and GPS is on. Otherwise askToTurnOnGPS shows the
                                // system prompt, and the location comes later through
                                // onGPSModeChangedEvent.
                                if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    L.i(TAG, "Location Permission already allowed, checking if GPS is on");
                                    if (GPSUtils.checkGPSIsActive(activity.getApplicationContext())) {
                                        L.i(TAG, "GPS already on, getting location");
                                        getLocation();
                                    } else {
                                        L.i(TAG, "GPS off, asking to turn on");
                                        askToTurnOnGPS(activity.getApplicationContext());
                                    }
                                } else {
                                    L.i(TAG, "Don't have location permission, requesting now");
                                    KotlinPermissions.with(getActivity())
                                            .permissions(Manifest.permission.ACCESS_FINE_LOCATION)
                                            .onAccepted(permissions -> {
                                                L.i(TAG, "Location accepted");
                                                if (GPSUtils.checkGPSIsActive(activity.getApplicationContext())) {
                                                    getLocation();
                                                } else {
                                                    askToTurnOnGPS(activity.getApplicationContext());
                                                }
                                            })
                                            .onDenied(permissions -> {
                                                L.i(TAG, "Location denied");
                                            })
                                            .onForeverDenied(permissions -> {
                                                L.i(TAG, "Forever Denied");
                                                // Once the permission can no longer be requested,
                                                // the only remedy offered is opening the app
                                                // settings.
                                                AlertUtils.showOKCancelDialogWithAction(context, getString(R.string.permission_text_locationPermissionRequired),
                                                        getString(R.string.permission_text_locationPermanentlyDenied),
                                                        getString(R.string.permission_text_openSettings),
                                                        getString(R.string.general_text_cancel),
                                                        () -> SystemUtils.openSettings(context),
                                                        null
                                                );
                                            })
                                            .ask();
                                }
                            },
                            null
                    );
                } else {
                    Activity activity = getActivity();
                    if(activity != null) {
                        if(BLEManager.getInstance(getContext()).isConnected() && !ZoleoDetails.isDeviceAuthed()) {
                            AlertUtils.showOKDialog(getActivity(), getString(R.string.title_text_error), getString(R.string.general_text_noInternetNoZOLEOAuth));
                        } else {
                            AlertUtils.showOKDialog(getActivity(), getString(R.string.title_text_error), getString(R.string.general_text_noInternetTryZOLEO));
                        }
                    }
                }
            }
        });

        // A spinner replaces the check-in icon until a CheckinMOCreatedEvent, CheckInIgnoredEvent
        // or SBDActionProgressTerminatedEvent restores it. The awaiting flag lets setContactIcon,
        // called again from onStart, show the spinner on a rebuilt view.
        ivCheckin.setOnClickListener(view -> {
            L.v(TAG, "Checkin clicked");
            if (BLEManager.getInstance(getContext()).isConnected() && SettingsPrefs.isLinked()) {
                checkinProgressBar.setVisibility(View.VISIBLE);
                ivCheckin.setVisibility(View.GONE);
                BLEApi.sendCheckInRequest(getContext());
                ZoleoDetails.setAwaitingCheckInResponse(true);
            } else {
                AlertUtils.showOKDialog(getContext(), getString(R.string.title_text_error), getString(R.string.general_text_cantSendCheckInNotLinked));
            }
        });

        // The settings transaction is posted before the tab switch, and the target settings tab
        // depends on whether MainTab.tabMode is DEVICE_NOT_CONNECTED.
        clCheckIn.setOnClickListener(view -> {
            if (SettingsPrefs.isLinked()) {
                EventBus.getDefault().post(new SettingsTransactionEvent(SettingsContainerFragment.CHECKIN_SETTINGS_TAG, true));
                if (MainTab.tabMode == TabMode.DEVICE_NOT_CONNECTED) {
                    EventBus.getDefault().post(new TabNavigationEvent(MainTab.SETTINGS_TAB_NOT_CONNECTED));
                } else {
                    EventBus.getDefault().post(new TabNavigationEvent(MainTab.SETTINGS_TAB));
                }
            } else {
                AlertUtils.showOKDialog(getContext(), null,
                        getString(R.string.chats_text_cantViewCheckInContacts));
            }
        });



        L.v(TAG, "Restoring draft text");
        // The draft key joins a fixed prefix and contactDetail, so each contact keeps its own
        // draft. onStop saves it and sendMessage clears it.
        if(prefs != null && etMessageInput != null) {
            etMessageInput.setText(prefs.getString("messageDraft" + contactDetail, ""));
        }
        // Only app-to-app and SMS contacts read a stored type override. The default branch of
        // updateSendIconColorAndContactOverlay, run a few steps later, sets messageType again to
        // SMS or APP2APP from isZoleoAccount and the link state.
        if(messageType == MessageType.APP2APP || messageType == MessageType.SMS) {
            if(context != null) {
                L.d(TAG, "getting message type override");
                messageType = new Prefs(context).getInt("overrideMessageType" + contactDetail, messageType);
                L.d(TAG, "message type override: " + messageType);
            } else {
                L.e(TAG, "context is null");
            }
        }

        tvByteCount = viewRoot.findViewById(R.id.tvByteCount);

        // Each edit recounts bytes and resets the filter in onTextChanged, then trims any overflow
        // in afterTextChanged. The trim calls setText, which fires this watcher again, so an
        // over-limit paste loses one character or surrogate pair per pass until bytesRemaining is
        // no longer negative.
        etMessageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateBytesRemaining();
                applyInputFilterBytesRemaining();

                // Only GEOS text gets the character warning.
                if (messageType == MessageType.GEOS) {
                    displayWarningForNonAsciiCharacters(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                removeExceedingMessageInputText();
            }
        });

        // Runs before the first count so the count uses the message type chosen here.
        updateSendIconColorAndContactOverlay();

        // Counts the restored draft so the counter and filter are right before the first edit.
        if (etMessageInput != null) {
            updateBytesRemaining();
            applyInputFilterBytesRemaining();
        }

        return viewRoot;
    }

    /**
     * Any char above 255, outside Latin-1, sets an error on the input; text entirely within that
     * range clears it. One such char is enough, so the scan stops there.
     */
    private void displayWarningForNonAsciiCharacters(CharSequence s) {
        boolean nonReadableCharactersFound = false;

        for (int i=0; i < s.length(); i++) {
            if (s.charAt(i) > 255) {
                nonReadableCharactersFound = true;
                break;
            }
        }

        if (nonReadableCharactersFound) {
            etMessageInput.setError(getString(R.string.message_text_specialCharactersNotReadable));
        } else {
            etMessageInput.setError(null);
        }
    }

    /**
     * With bytesRemaining negative, this drops the last char, or the last two when the final char
     * is a surrogate, so no half pair is left.
     */
    private void removeExceedingMessageInputText() {
        L.d(TAG, "removeExceedingMessageInputText, bytesRemaining: " + bytesRemaining);
        if(etMessageInput != null && bytesRemaining < 0) {
            // last char is a surrogate: drop the whole pair
            if(Character.getType(etMessageInput.getText().toString().charAt(etMessageInput.getText().length() - 1)) == Character.SURROGATE) {
                messageTextEntered = etMessageInput.getText().toString().substring(0, etMessageInput.getText().length() - 2);
            } else {
                messageTextEntered = etMessageInput.getText().toString().substring(0, etMessageInput.getText().length() - 1);
            }
            // setText re-enters the watcher, which recounts and trims again if the text is still
            // over. setSelection then puts the cursor after the last char.
            etMessageInput.setText(messageTextEntered);
            etMessageInput.setSelection(etMessageInput.getText().length());
        }
    }

    /**
     * Stores one MessageModel per fragment. It sends them all as one REST bulk request when the
     * network is up, or one by one over BLE otherwise, then shows them and clears the input and
     * draft.
     */
    private void sendMessage(Context context) {
        L.d(TAG, "Sending new message: messageType: " + messageType);
        MessageModel[] messages = new MessageModel[fragmentCount];
        // Every fragment shares this timestamp, which also goes into MessageProperties as a
        // string. onProcessMTMessagesResponseEvent hands a receipt's timestamp and myAppId to the
        // adapter to mark delivery.
        long timestamp = System.currentTimeMillis();
        L.d(TAG, "message timestamp set to: " + timestamp);

        for (int i = 0; i < fragmentCount; i++) {
            // Segment numbers are 1-based, and the total is set only for multi-part text; a single
            // message carries null for both. Three fragments carry 1/3, 2/3 and 3/3. Transport
            // starts as INTERNET and is switched to SATELLITE below when BLE is used.
            messages[i] = new MessageModel(
                    MessageData.getNextMessageId(),
                    null,
                    timestamp,
                    messageType,
                    null,
                    null,
                    messageTextSBD[i],
                    true,
                    contactDetail,
                    contactDetail,
                    SettingsPrefs.myAppId,
                    contactDetail,
                    (fragmentCount == 1) ? null : i + 1,
                    (fragmentCount == 1) ? null : fragmentCount,
                    MessageTransport.INTERNET,
                    MessageStatus.SENDING,
                    SettingsPrefs.getMyZoleoAuthedIMEI(),
                    null,
                    MessageDirection.MO_MESSAGE
            );
            // Stored before anything is sent, so the BLE id and transport set later update an
            // existing record.
            MessageData.addOrUpdateMessage(messages[i]);
        }

        if (NetworkUtils.isNetworkAvailable(context)) {
            // Requests follow the models in order, with segment numbers as strings, or null for
            // single messages.
            MOMessageRequest[] moMessageRequests = new MOMessageRequest[fragmentCount];
            for (int i = 0; i < messages.length; i++) {
                moMessageRequests[i] = new MOMessageRequest(
                        MessageType.getRESTMessageTypeFromDBMessageType(messages[i].getMessageType()),
                        DateTimeUtils.getUTCDateFromTimestamp(messages[i].getTimestamp()),
                        messages[i].getTextAsString(),
                        null,
                        new MessageProperties(
                                messages[i].getSegmentNo() == null ? null : String.valueOf(messages[i].getSegmentNo()),
                                messages[i].getTotalSegments() == null ? null : String.valueOf(messages[i].getTotalSegments()),
                                messages[i].getRecipients(),
                                messages[i].getSender(),
                                String.valueOf(messages[i].getTimestamp()),
                                null,
                                null
                        ),
                        messages[i].getRecipients()
                );
            }
            L.d(TAG, "Sending MO via INTERNET [" + messages.length + "] " + messages[0].getTextAsString());
            // One bulk call covers all fragments and also receives the first message id and the
            // list of models.
            Api210RestClient.getInstance(context)
                    .sendMOMessageBulk(SettingsPrefs.messagingAccountDeviceId, moMessageRequests, messages[0].getMessageId(), new ArrayList<>(Arrays.asList(messages)));
        } else {
            if (BLEManager.getInstance(getContext()).isConnected()) {
                for (int i = 0; i < messages.length; i++) {
                    L.d(TAG, "Sending MO via SBD[" + i + "] " + messages[i].getTextAsString());
                    // Each fragment takes its own rolling id from BLEManager; only its first byte
                    // is stored on the model.
                    final byte[] rollingId = BLEManager.getInstance(getContext()).getNextBLEMessageId(prefs);
                    L.i(TAG, "Setting BLE rolling id: " + rollingId[0]);
                    messages[i].setBleMessageId((int) rollingId[0]);
                    messages[i].setTransport(MessageTransport.SATELLITE);
                    MessageData.addOrUpdateMessage(messages[i]);
                    BLEApi.sendMOMessage(getContext(), messages[i], rollingId);

                    // The local free-slot count drops once per fragment except for CHECKIN and
                    // GEOS, which the storage-full checks also exempt.
                    if (messageType != MessageType.CHECKIN && messageType != MessageType.GEOS) {
                        ZoleoDetails.setAvailableSlots(ZoleoDetails.getAvailableSlots() - 1);
                        L.d(TAG, "MO message sending using normal queue, decreasing available slots: " + ZoleoDetails.getAvailableSlots());
                    } else {
                        L.d(TAG, "MO message sending GEOS/CHECKIN queue, ignoring decreasing. Available slots: " + ZoleoDetails.getAvailableSlots());
                    }

                }
                // Scheduled once after the loop, whatever the fragment count.
                JobUtils.scheduleInternetJob(context);
            }
        }

        // Clearing the input fires the text watcher, which recounts an empty message and lifts the
        // length filter.
        conversationAdapter.add(messages);
        rvMessages.scrollToPosition(conversationAdapter.getItemCount() - 1);
        etMessageInput.setText("");
        prefs.saveString("messageDraft" + contactDetail, "");
    }

    /**
     * Recomputes the fragments, the byte count and the counter text from the whole input on every
     * change. The send path reads messageTextSBD and fragmentCount from the last call. When
     * myAppId is null or empty, only the reset at the top runs: fragmentCount is 1, messageTextSBD
     * holds the whole text as its one fragment, and bytesRemaining keeps its previous value.
     */
    private void updateBytesRemaining() {
        fragmentCount = 1;
        fragmentPos = 0;
        // At most four fragments. The array is replaced each time, so entries at or beyond
        // fragmentCount are null. The first starts as the whole text.
        messageTextSBD = new String[4];
        messageText = etMessageInput.getText().toString().getBytes(UTF_8);
        messageTextString = etMessageInput.getText().toString();
        messageTextSBD[0] = messageTextString;
        messageTextRemaining = messageText;

        // Without an app id nothing below runs, so the counter text and color also keep their
        // earlier state.
        if (SettingsPrefs.myAppId != null && !SettingsPrefs.myAppId.equals("")) {

            // For SMS the limit is the header plus ByteSize.SMSMESSAGE_LIMIT, so the header
            // cancels out. A single SMS therefore has SMSMESSAGE_LIMIT minus its char count left.
            // Email and GEOS have fixed limits, so their header uses up part of the limit.
            switch(messageType) {
                case MessageType.SMS:
                    // Worked sum: with a contact number whose BCD form is 6 bytes, the header is 7
                    // + 2 + 6 + 3 + 3 = 21.
                    singleHeader = 7 + 2 + ByteUtils.phoneNumberToBCD(contactDetail).length + 3 + 3;
                    totalByteLimit = singleHeader + ByteSize.SMSMESSAGE_LIMIT; // single sms is 160 chars/bytes
                    break;
                case MessageType.EMAIL:
                    totalByteLimit = ByteSize.EMAILMESSAGE_LIMIT;
                    singleHeader = 7 + MessagePackUtil.getByteLengthForString(contactDetail) + 3 + 3;
                    break;
                case MessageType.GEOS:
                    totalByteLimit = ByteSize.SOSMESSAGE_LIMIT;
                    singleHeader = 7 + MessagePackUtil.getByteLengthForString(contactDetail) + 3 + 3;
                    break;
                default:
                    totalByteLimit = ByteSize.APPTOAPPMESSAGE_LIMIT;
                    // The app-to-app header grows with both numbers' BCD forms; with 6 bytes each
                    // it is 17 + 6 + 2 + 6 = 31.
                    singleHeader = (17 + ByteUtils.phoneNumberToBCD(SettingsPrefs.myAppId).length) + 2 + ByteUtils.phoneNumberToBCD(contactDetail).length;
                    break;
            }

            // Only app-to-app text is split, and only when header plus packed text exceeds one SBD
            // message. Email, SMS and GEOS stay one fragment, and any excess shows as a negative
            // count.
            if ((singleHeader + MessagePackUtil.getByteLengthForString(messageTextString)) > ByteSize.SBD_MAX_BYTES && messageType == MessageType.APP2APP) {

                // Cuts the UTF-8 bytes into fragments, sizing each from the bytes still left.
                // With, say, SBD_MAX_BYTES 340, a header of 31 and FRAGMENT_HEADER_BYTE_SIZE 4, a
                // 500-byte rest gets 340 - 31 - 4 - 3 = 302. The remaining 198 or so bytes again
                // get 302 and fit, so the text becomes two fragments.
                while ((messageTextRemaining != null && messageTextRemaining.length > 0)) {
                    remainingMessageTextCapacityInBytes = ByteSize.SBD_MAX_BYTES - singleHeader - ByteSize.FRAGMENT_HEADER_BYTE_SIZE - ((messageTextRemaining.length >= 32) ? 3 : 2);
                    if (messageTextRemaining.length <= remainingMessageTextCapacityInBytes) {
                        messageTextSBD[fragmentPos] = new String(messageTextRemaining, UTF_8);
                        messageTextRemaining = null;
                    } else {
                        String remaining = new String(messageTextRemaining, UTF_8);
                        // The cut is made on a String, and the rest is taken by the char length of
                        // that cut, then re-encoded to bytes for the next pass.
                        messageTextSBD[fragmentPos] = MessagePackUtil.extractRemainingTextByBytes(remaining, remainingMessageTextCapacityInBytes);
                        messageTextRemaining = remaining.substring(messageTextSBD[fragmentPos].length()).getBytes(UTF_8);
                    }

                    if (messageTextRemaining != null && messageTextRemaining.length > 0) {
                        // After four fragments the loop stops even if text remains. Those bytes
                        // stay in messageTextRemaining and are subtracted from bytesRemaining
                        // below.
                        if (fragmentCount >= 4) {
                            break;
                        } else {
                            fragmentPos++;
                            fragmentCount++;
                        }
                    }

                }
            } else {
                totalBytesRequired = singleHeader + ((messageType == MessageType.SMS) ? messageText.length : MessagePackUtil.getByteLengthForString(messageTextString));
                // One fragment holds all the text, and clearing messageTextRemaining means no
                // leftover is subtracted.
                messageTextSBD[fragmentPos] = new String(messageTextRemaining, UTF_8);
                messageTextRemaining = null;
            }

            // Each fragment pays the full header, the fragment header and its
            // getByteLengthForString length. With the example header of 31, two fragments carry 2
            // × (31 + 4) = 70 bytes of overhead.
            if (fragmentCount > 1) {
                totalBytesRequired = 0;
                for (int i = 0; i < fragmentCount; i++) {
                    totalBytesRequired += singleHeader + ByteSize.FRAGMENT_HEADER_BYTE_SIZE + MessagePackUtil.getByteLengthForString(messageTextSBD[i]);
                }
            } else {
                // SMS counts chars with String.length(); other types use the length from
                // getByteLengthForString.
                totalBytesRequired = singleHeader + ((messageType == MessageType.SMS) ? messageTextSBD[0].length() : MessagePackUtil.getByteLengthForString(messageTextSBD[0]));
            }
            // A 10-char SMS, for example, leaves SMSMESSAGE_LIMIT - 10.
            bytesRemaining = totalByteLimit - totalBytesRequired - ((messageTextRemaining == null) ? 0 : messageTextRemaining.length);

            // Multi-fragment counts show as remaining/fragments, for example 120/2.
            if (fragmentCount > 1) {
                tvByteCount.setText(String.format(Locale.getDefault(), "%s/%d", String.valueOf(bytesRemaining), fragmentCount));
            } else {
                tvByteCount.setText(String.valueOf(bytesRemaining));
            }

            if (bytesRemaining < 0 ) {
                tvByteCount.setTextColor(Color.RED);
            } else {
                tvByteCount.setTextColor(Color.BLACK);
            }
        }

    }

    /**
     * At zero or below, a LengthFilter fixed at the current length stops further typing but still
     * allows deletions. With room left, the filter list is emptied.
     */
    private void applyInputFilterBytesRemaining() {
        if (etMessageInput != null) {
            if (bytesRemaining <= 0) {
                etMessageInput.setFilters( new InputFilter[] {new InputFilter.LengthFilter(etMessageInput.getText().length())});
            } else {
                etMessageInput.setFilters( new InputFilter[] {});
            }
        }
    }

    /**
     * The title prefers the display name and falls back to contactDetail. The subtitle repeats
     * contactDetail except for GEOS, CHECKIN and SOS_EVENT, where it is hidden. Before the view
     * exists the call only logs.
     */
    private void updateToolbar() {
        if (tvToolbarTitle != null) {
            if (contactDisplayName != null && !contactDisplayName.equals("")) {
                tvToolbarTitle.setText(contactDisplayName);
            } else {
                tvToolbarTitle.setText(contactDetail);
            }

            if (messageType != MessageType.GEOS && messageType != MessageType.CHECKIN && messageType != MessageType.SOS_EVENT) {
                tvToolbarSubtitle.setText(contactDetail);
                tvToolbarSubtitle.setVisibility(View.VISIBLE);
            } else {
                tvToolbarSubtitle.setVisibility(View.GONE);
            }
        } else {
            L.d(TAG, "tvToolbarTitle not yet set, onCreateView likely not called yet");
        }
    }

    /**
     * Ask to turn on the GPS
     */
    private void askToTurnOnGPS(final Context context) {

        // A low-power request is enough for the settings check to report whether location is
        // switched off.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

        LocationSettingsRequest.Builder settingsRequestBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        settingsRequestBuilder.setAlwaysShow(true);

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        L.d(TAG, "google API client connected");
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        L.d(TAG, "google API client connection suspended");
                    }
                })
                .addOnConnectionFailedListener(result -> L.d(TAG, "google API client connection failed"))
                .build();
        googleApiClient.connect();

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, settingsRequestBuilder.build());

        // Only RESOLUTION_REQUIRED leads to the system prompt, started on the activity with
        // request code 1000. The client is disconnected once any result arrives. This callback
        // never calls getLocation; that happens through onGPSModeChangedEvent.
        result.setResultCallback(settingsResult -> {
            Status status = settingsResult.getStatus();
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    // NOOP
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        status.startResolutionForResult(getActivity(), 1000);
                    } catch (IntentSender.SendIntentException e) {
                        L.s(TAG, "GPS Start resolution failed", e);
                    }
                    break;
            }
            if(googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
        });
    }

    /**
     * Runs once per confirmed request, because the flag is cleared first. Any typed text is sent
     * through the send button, then a placeholder at 0,0 with OBTAINING_LOCATION is stored and
     * shown, and the LocationProvider callback either fills it in and sends it or deletes it.
     */
    private void getLocation() {
        L.d(TAG, "getLocation, isWaitingForLocation: " + isWaitingForLocation);
        if(isWaitingForLocation) {
            isWaitingForLocation = false;
            if(getActivity() != null) {

                if (etMessageInput.getText() != null && etMessageInput.getText().length() > 0) {
                    // callOnClick runs all the send checks, so the text goes out, or an error
                    // shows, before the location message is added.
                    ivSend.callOnClick();
                }

                long timestamp = System.currentTimeMillis();
                L.d(TAG, "location message timestamp set to: " + timestamp);
                // Transport is chosen from the network state now, and switches to SATELLITE if the
                // fix is later sent over BLE.
                final MessageModel messageModel = new MessageModel(
                        MessageData.getNextMessageId(),
                        null,
                        timestamp,
                        messageType,
                        0f,
                        0f,
                        "",
                        true,
                        contactDetail,
                        contactDetail,
                        SettingsPrefs.myAppId,
                        contactDetail,
                        null,
                        null,
                        NetworkUtils.isNetworkAvailable(getContext()) ? MessageTransport.INTERNET : MessageTransport.SATELLITE,
                        MessageStatus.OBTAINING_LOCATION,
                        SettingsPrefs.getMyZoleoAuthedIMEI(),
                        null,
                        MessageDirection.MO_MESSAGE
                );

                MessageData.addOrUpdateMessage(messageModel);
                conversationAdapter.add(messageModel);
                rvMessages.scrollToPosition(conversationAdapter.getItemCount() - 1);

                // Callbacks fill in the placeholder once a fix arrives, or delete it when location
                // services are off. The other three only log.
                LocationProvider.LocationCallback locationCallback = new LocationProvider.LocationCallback() {
                    @Override
                    public void onNewLocationAvailable(float lat, float lon) {
                        L.d(TAG, "Location received: " + lat + ", " + lon);
                        // update message info
                        messageModel.setTextAsString(String.format(Locale.US, "%.5f, %.5f", lat, lon));
                        messageModel.setStatus(MessageStatus.SENDING);
                        // Formatting to five decimals and parsing back rounds the stored
                        // coordinates like the text, so 45.1234567 becomes 45.12346.
                        messageModel.setLatitude(Float.valueOf(String.format(Locale.US, "%.5f", lat)));
                        messageModel.setLongitude(Float.valueOf(String.format(Locale.US, "%.5f", lon)));
                        MessageData.addOrUpdateMessage(messageModel);
                        conversationAdapter.updateMessageTextAndStatus(messageModel);

                        // Send mo message to server
                        Context context = getContext();
                        if (context != null) {
                            L.d(TAG, "Sending location message: lat dbl: " + messageModel.getLatitude() + ", lat lng: " + messageModel.getLatitude().longValue());
                            // The network state is read again when the fix arrives, so the route
                            // can differ from the transport set on the placeholder.
                            if (NetworkUtils.isNetworkAvailable(context)) {
                                L.d(TAG, "Sending MO with location via INTERNET");
                                Api210RestClient.getInstance(context)
                                        .sendMOMessage(SettingsPrefs.messagingAccountDeviceId, new MOMessageRequest(
                                                MessageType.getRESTMessageTypeFromDBMessageType(messageModel.getMessageType()),
                                                DateTimeUtils.getUTCDateFromTimestamp(messageModel.getTimestamp()),
                                                messageModel.getTextAsString(),
                                                new MessagePosition(messageModel.getLatitude(), messageModel.getLongitude()),
                                                new MessageProperties(null, null, messageModel.getRecipients(), messageModel.getSender(), String.valueOf(messageModel.getTimestamp()), null, null),
                                                messageModel.getRecipients()
                                        ), messageModel.getMessageId(), messageModel);
                            } else {
                                if (BLEManager.getInstance(getContext()).isConnected()) {
                                    L.d(TAG, "Sending location MO via SBD");
                                    final byte[] rollingId = BLEManager.getInstance(getContext()).getNextBLEMessageId(prefs);
                                    L.i(TAG, "Setting BLE rolling id: " + rollingId[0]);
                                    messageModel.setBleMessageId((int) rollingId[0]);
                                    messageModel.setTransport(MessageTransport.SATELLITE);
                                    MessageData.addOrUpdateMessage(messageModel);
                                    BLEApi.sendMOMessage(getContext(), messageModel, rollingId);

                                    if(messageType != MessageType.CHECKIN && messageType != MessageType.GEOS) {
                                        ZoleoDetails.setAvailableSlots(ZoleoDetails.getAvailableSlots() - 1);
                                        L.d(TAG, "MO message with location sending using normal queue, decreasing available slots: " + ZoleoDetails.getAvailableSlots());
                                    } else {
                                        L.d(TAG, "MO message with location sending GEOS/CHECKIN queue, ignoring decreasing. Available slots: " + ZoleoDetails.getAvailableSlots());
                                    }

                                    JobUtils.scheduleInternetJob(context);
                                } else {
                                    L.e(TAG, "Failed to send, no internet or ble");
                                    // With no route, the placeholder stays in the list, marked
                                    // FAILED in both database and adapter.
                                    messageModel.setStatus(MessageStatus.FAILED);
                                    MessageData.addOrUpdateMessage(messageModel);
                                    conversationAdapter.updateMessageStatus(messageModel.getMessageId(), MessageStatus.FAILED);
                                }
                            }
                        }
                    }

                    @Override
                    public void locationServicesNotEnabled() {
                        L.d(TAG, "locationServicesNotEnabled");
                        EventBus.getDefault().post(new UserAlertEvent(getString(R.string.title_text_error), getString(R.string.general_text_failedToObtainLocation)));
                        L.e(TAG, "Marking location message as failed: " + messageModel.getMessageId());
                        // Deleting from both database and adapter leaves no message stuck in
                        // OBTAINING_LOCATION.
                        MessageData.deleteMessageByMessageId(messageModel.getMessageId());
                        conversationAdapter.remove(messageModel);
                    }

                    @Override
                    public void updateLocationInBackground(float lat, float lon) {
                        L.d(TAG, "updateLocationInBackground");
                    }

                    @Override
                    public void networkListenerInitialised() {
                        L.d(TAG, "networkListenerInitialised");
                    }

                    @Override
                    public void locationRequestStopped() {
                        L.d(TAG, "locationRequestStopped");
                    }
                };

                // A new provider is built for each request; the field holds the most recent one.
                locationProvider = new LocationProvider.Builder()
                        .setContext(getContext())
                        .setListener(locationCallback)
                        .setLoggingEnabled(true)
                        .setGPSTimeout(GPS_TIMEOUT)
                        .create();

                locationProvider.requestLocation();
            } else {
                L.e(TAG, "getLocation - Activity is null");
            }
        }
    }

    /**
     * Switches the fragment to a contact. The reload, mark-read and icon steps run here only when
     * a different, non-empty contact was shown before; otherwise onStart does the loading. View
     * updates are skipped while the views do not exist.
     */
    public void setDetails(ContactInfo contactInfo) {
        L.d(TAG, "setDetails - current messageType: " + messageType);
        if (contactInfo != null) {
            L.d(TAG, "Contact detail: " + contactInfo.getContactDetail() + ", contact Name: " + contactInfo.getContactDisplayName());
            if (contactDetail != null && !contactDetail.equals("") && !contactDetail.equals(contactInfo.getContactDetail())) {
                L.i(TAG, "Conversation changed, reloading data and marking as read");
                markConversationAsReadAsync();
                getConversationFromDatabaseAsync();
                setContactIcon();
            }
            contactDisplayName = contactInfo.getContactDisplayName();
            contactPhotoURI = contactInfo.getContactPhotoURI();
            contactDetail = contactInfo.getContactDetail();
            messageType = contactInfo.getMessageType();
            if(messageType == MessageType.SOS_EVENT) {
                messageType = MessageType.GEOS;
            }
            L.d(TAG, "setDetails - new messageType: " + messageType);

            updateToolbar();
            setContactIcon();
            updateMessageTypeFromZOLEOAccountStatus();
            updateByteCount();
        } else {
            L.e(TAG,"Contact info is null");
        }
    }

    /**
     * Same recount and filter reset as the text watcher, for changes that do not come from typing.
     */
    private void updateByteCount() {
        if (etMessageInput != null) {
            updateBytesRemaining();
            applyInputFilterBytesRemaining();
        }
    }

    /**
     * An '@' marks an email address, which never counts as an app account; any other detail is
     * looked up as a phone number. contactDetail must be non-null here. The result feeds
     * updateSendIconColorAndContactOverlay, which may switch messageType.
     */
    private void updateMessageTypeFromZOLEOAccountStatus() {
        if (!contactDetail.contains("@")) {
            isZoleoAccount = ZoleoAccountNumberData.getZoleoAppStatusByPhoneNumber(contactDetail);
        } else {
            isZoleoAccount = false;
        }

        L.d(TAG, "isZoleoAccount: " + isZoleoAccount);
        updateSendIconColorAndContactOverlay();
    }

    private void setContactIcon() {

        Context context = getContext();

        // Do not update anything if does not have context or the views are not created yet.
        if (context == null || mliContact == null) {
            return;
        }

        // GEOS, CHECKIN and SOS_EVENT show no avatar. For CHECKIN, the spinner or the check-in
        // icon follows ZoleoDetails.isAwaitingCheckInResponse.
        switch(messageType) {
            case MessageType.CHECKIN:
            case MessageType.SOS_EVENT:
            case MessageType.GEOS:
                mliContact.setVisibility(View.GONE);
                ivContactImage.setVisibility(View.GONE);

                // Deal with CheckIn/SOS progress bar.
                if (ZoleoDetails.isAwaitingCheckInResponse() && messageType == MessageType.CHECKIN) {
                    L.d(TAG, "Awaiting check in response and conversation is checkin type, showing progress");
                    checkinProgressBar.setVisibility(View.VISIBLE);
                    ivCheckin.setVisibility(View.GONE);
                } else if (messageType == MessageType.CHECKIN) {
                    L.d(TAG, "Checkin but not awaiting response, hiding progress");
                    checkinProgressBar.setVisibility(View.GONE);
                    ivCheckin.setVisibility(View.VISIBLE);
                } else {
                    L.d(TAG, "Not checkin, hiding progress and refresh");
                    checkinProgressBar.setVisibility(View.GONE);
                    ivCheckin.setVisibility(View.GONE);
                }
                break;
            default:
                // Set contact image.
                if (contactDisplayName == null || contactDisplayName.equals("")) {
                    mliContact.setVisibility(View.INVISIBLE);
                    ivContactImage.setVisibility(View.VISIBLE);
                    ivContactImage.setImageResource(R.drawable.contact_person);
                } else {
                    if (contactPhotoURI == null || contactPhotoURI.equals("")) {
                        mliContact.setVisibility(View.VISIBLE);
                        ivContactImage.setVisibility(View.INVISIBLE);
                        mliContact.setLetter(contactDisplayName);
                    } else {
                        mliContact.setVisibility(View.INVISIBLE);
                        ivContactImage.setVisibility(View.VISIBLE);
                        Glide.with(getContext()).load(contactPhotoURI).apply(RequestOptions.circleCropTransform().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.contact_person)).into(ivContactImage);
                    }
                }
                break;
        }
    }

    /**
     * Sets the input area for the message type. For any type other than SOS_EVENT, GEOS, CHECKIN
     * and EMAIL it also writes messageType. Check-in conversations hide the text input and show
     * the check-in controls. Does nothing before the views exist.
     */
    private void updateSendIconColorAndContactOverlay() {
        if(ivSend != null) {
            switch(messageType) {
                case MessageType.SOS_EVENT:
                case MessageType.GEOS:
                    ivSend.setImageResource(R.drawable.send_button_sos);
                    ivContactType.setVisibility(View.GONE);
                    vInputShadow.setVisibility(View.VISIBLE);
                    etMessageInput.setVisibility(View.VISIBLE);
                    ivSend.setVisibility(View.VISIBLE);
                    ivAddLocation.setVisibility(View.VISIBLE);
                    ivCheckin.setVisibility(View.GONE);
                    clCheckIn.setVisibility(View.GONE);
                    break;
                case MessageType.CHECKIN:
                    ivContactType.setVisibility(View.GONE);
                    ivCheckin.setVisibility(View.VISIBLE);
                    clCheckIn.setVisibility(View.VISIBLE);
                    vInputShadow.setVisibility(View.GONE);
                    etMessageInput.setVisibility(View.GONE);
                    ivSend.setVisibility(View.GONE);
                    ivAddLocation.setVisibility(View.GONE);
                    break;
                case MessageType.EMAIL:
                    ivSend.setImageResource(R.drawable.send_button_sms);
                    ivContactType.setVisibility(View.VISIBLE);
                    ivContactType.setImageResource(R.drawable.ind_email);
                    vInputShadow.setVisibility(View.VISIBLE);
                    etMessageInput.setVisibility(View.VISIBLE);
                    ivSend.setVisibility(View.VISIBLE);
                    ivAddLocation.setVisibility(View.VISIBLE);
                    ivCheckin.setVisibility(View.GONE);
                    clCheckIn.setVisibility(View.GONE);
                    break;
                default:
                    L.i(TAG, "isZoleoAccount: " + isZoleoAccount + ", isLinked: " + SettingsPrefs.isLinked());
                    // A known app user, or any contact while unlinked, gets APP2APP; only a linked
                    // account talking to a non-user gets SMS. For example, isZoleoAccount false
                    // and linked gives SMS, while isZoleoAccount false and unlinked gives APP2APP.
                    if (!isZoleoAccount && SettingsPrefs.isLinked()) {
                        L.i(TAG, "not zoleo account or linked so using SMS");
                        ivSend.setImageResource(R.drawable.send_button_sms);
                        ivContactType.setImageResource(R.drawable.ind_sms);
                        messageType = MessageType.SMS;
                    } else {
                        L.i(TAG, "zoleo account or not linked so using A2A");
                        ivSend.setImageResource(R.drawable.send_button_zoleo);
                        ivContactType.setImageResource(R.drawable.ind_app);
                        messageType = MessageType.APP2APP;
                    }
                    ivContactType.setVisibility(View.VISIBLE);
                    vInputShadow.setVisibility(View.VISIBLE);
                    etMessageInput.setVisibility(View.VISIBLE);
                    ivSend.setVisibility(View.VISIBLE);
                    ivAddLocation.setVisibility(View.VISIBLE);
                    ivCheckin.setVisibility(View.GONE);
                    clCheckIn.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Pairs with onStop. It registers for EventBus and the location-mode broadcast, marks the
     * conversation read, reloads it, and refreshes margins, the SOS toolbar and the icon. The
     * isRegistered check avoids a double registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        L.i(TAG,"onStart");
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        markConversationAsReadAsync();
        getConversationFromDatabaseAsync();

        Context context = getContext();

        if(context != null) {
            context.registerReceiver(locationProviderChangedReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
        }

        // Here the margin follows whether BLE is connected with an authed device;
        // onStatusBarVisibilityChangedEvent later sets it from the bar's actual visibility.
        updateMarginsForStatusBar(BLEManager.getInstance(getContext()).isConnected() && ZoleoDetails.isDeviceAuthed());

        SOSUtils.updateSOSModeToolbar(getContext(), conversationToolbar, new ImageView[] {ivBack});
        setContactIcon();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on resume from the current BLE and auth state.
        updateMarginsForStatusBar(BLEManager.getInstance(getContext()).isConnected() && ZoleoDetails.isDeviceAuthed());
    }

    /**
     * Does the database and notification work off the UI thread. The cancelled notification id is
     * NOTIFICATION_SIMPLE_ID plus the hashCode of the display name, or of contactDetail when the
     * name is empty, so it only cancels a notification created with that same id. The new unread
     * total goes to the tab badge.
     */
    @SuppressLint("StaticFieldLeak")
    private void markConversationAsReadAsync() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                MessageData.markConversationAsRead(messageType, contactDetail);
                NotificationHandler.getInstance(getContext()).cancelById(NotificationHandler.NOTIFICATION_SIMPLE_ID + ((contactDisplayName != null && !contactDisplayName.equals("")) ? contactDisplayName : contactDetail).hashCode());
                int unreadTotal = MessageData.getTotalUnreadCount();
                L.d(TAG, "Marked conversation as read, new total unread count is: " + unreadTotal);
                EventBus.getDefault().post(new UpdateTabMessageBadge(unreadTotal));
                return null;
            }
        }.execute();
    }

    /**
     * Skips loading before the adapter exists; onStart loads again once it does.
     */
    private void getConversationFromDatabaseAsync() {
        if (conversationAdapter != null) {
            new AsyncMessageLoader().execute();
        }
    }

    /**
     * Reads the whole conversation in ascending timestamp order in the background and replaces the
     * adapter's data. A conversation with one's own app id uses the sender-to-sender query.
     */
    @SuppressLint("StaticFieldLeak")
    private class AsyncMessageLoader extends AsyncTask<Void, Void, ArrayList<MessageModel>> {

        @Override
        protected ArrayList<MessageModel> doInBackground(Void... voids) {
            ArrayList<MessageModel> messages;
            if(contactDetail != null && contactDetail.equals(SettingsPrefs.myAppId)) {
                messages = MessageData.getMessagesBySenderToSender(contactDetail, MessageModel.COLUMN_TIMESTAMP, Sort.ASCENDING);
            } else {
                messages = MessageData.getMessagesBySender(contactDetail, MessageModel.COLUMN_TIMESTAMP, Sort.ASCENDING);
            }
            return messages;
        }

        /**
         * AsyncTask already calls this on the UI thread, so runOnUiThread runs the block at once.
         * An empty adapter means a first load, which plays the layout animation; a reload jumps to
         * the newest message.
         */
        @Override
        protected void onPostExecute(ArrayList<MessageModel> messages) {
            L.d(TAG, "Finished obtaining messages, size: " + ((messages == null) ? 0 : messages.size()));

            final Activity activity = getActivity();
            if(activity != null) {
                activity.runOnUiThread(() -> {
                    if (conversationAdapter.getItemCount() == 0) {
                        conversationAdapter.updateData(messages);
                        rvMessages.scheduleLayoutAnimation();
                    } else {
                        conversationAdapter.updateData(messages);
                        rvMessages.scrollToPosition(conversationAdapter.getItemCount() - 1);
                    }
                });
            }
        }
    }

    /**
     * Reverses onStart and saves the current input as this contact's draft for onCreateView to
     * restore. unregisterReceiver throws for a receiver that is not registered, so that failure is
     * logged and ignored.
     */
    @Override
    public void onStop() {
        L.i(TAG, "onStop");
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        Context context = getContext();
        if(context != null) {
            try {
                context.unregisterReceiver(locationProviderChangedReceiver);
            } catch (Exception e) {
                e.printStackTrace();
                L.e(TAG, "Failed to unregister location receiver");
            }
        }

        L.v(TAG, "Saving draft");
        if (prefs != null && etMessageInput != null) {
            prefs.saveString("messageDraft" + contactDetail, etMessageInput.getText().toString());
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // onCreateView makes a new pool for each view, so the pool is released with its view.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
            newMessageSoundId = -1;
        }
        super.onDestroyView();
    }

    /**
     * The bottom margin is 50 when the status bar is visible and 0 otherwise, applied by
     * ViewUtils.setViewBottomMargin. It is skipped without the layout or a live activity.
     */
    private void updateMarginsForStatusBar(boolean statusVisible) {
        final Activity activity = getActivity();

        if (clChatsConversation != null && (activity != null && !activity.isFinishing())) {
            ViewUtils.setViewBottomMargin(activity, (statusVisible) ? 50 : 0, clChatsConversation);
        }
    }

    /**
     * These handlers use EventBus's default mode, which runs them on the posting thread, so view
     * work here goes through runOnUiThread. They return early without a live activity.
     */
    @Subscribe
    public void onMessageDataUpdatedEvent(MessageDataUpdatedEvent event) {
        L.i(TAG, "received MessageDataUpdatedEvent");

        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        activity.runOnUiThread(() -> {

            // reload data
            getConversationFromDatabaseAsync();
            // Re-derives app-user status, message type and byte count from the current data after
            // the reload is started.
            updateMessageTypeFromZOLEOAccountStatus();
            updateByteCount();

        });
    }

    /**
     * Each delivery receipt marks the matching sent message DELIVERED. A new message from this
     * contact sets the beep, and one from another sender raises a notification. Only an
     * unfragmented message or a first fragment can set the beep. All responses are then written to
     * the database.
     */
    @Subscribe
    public void onProcessMTMessagesResponseEvent(ProcessMTMessagesResponseEvent event) {
        L.i(TAG, "received ProcessMTMessagesResponseEvent: " + event.mtMessageListResponses.length);

        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        boolean shouldPlayBeepSound = false;

        // check if it's for current contact, if not, play notification
        for (MTMessageListResponse mtMessageListResponse : event.mtMessageListResponses) {
            switch (mtMessageListResponse.getMessageType()) {
                case MessageType.REST_DELIVERY_RECEIPT:
                    L.d(TAG, "Updating message status to delivered: " + mtMessageListResponse.getProperties().getDestinations() + " - " + mtMessageListResponse.getProperties().getTimestamp());
                    conversationAdapter.updateMessageStatus(SettingsPrefs.myAppId, mtMessageListResponse.getProperties().getTimestamp(), MessageStatus.DELIVERED);
                    break;
                case MessageType.REST_APP2APPMESSAGE:
                case MessageType.REST_SMSEMAILRECEIVE:
                    if (mtMessageListResponse.getSender().equals(contactDetail)) {
                        L.d(TAG, "Message is for current conversation: " + mtMessageListResponse.getProperties() + "->" + mtMessageListResponse.getMessageText());
                        // This existence check runs before addMessagesToDatabase below; after that
                        // call every id would already exist, and no beep would play.
                        if (!MessageData.serverMessageIdExists(Long.parseLong(mtMessageListResponse.getServerMessageId()))) {
                            L.d(TAG, "Server message id is new");
                            if (mtMessageListResponse.getProperties() == null || (mtMessageListResponse.getProperties().getFragmentNumber() == null || mtMessageListResponse.getProperties().getFragmentNumber().equals("1"))) {
                                shouldPlayBeepSound = true;
                            } else {
                                L.d(TAG, "Message fragment not relevant: " + mtMessageListResponse.getProperties().getFragmentNumber() + "/" + mtMessageListResponse.getProperties().getTotalFragments());
                            }
                        }
                    } else {
                        L.i(TAG, "Processing notification for received message: " + mtMessageListResponse.getSender() + " - " + mtMessageListResponse.getMessageText());
                        MTMessageSync.displayNotificationsForNewMessages(activity.getApplicationContext(), new MTMessageListResponse[] { mtMessageListResponse });
                    }
                    break;
            }
        }

        // Every response, for this contact or not, is stored here after the loop.
        MTMessageSync.addMessagesToDatabase(activity.getApplicationContext(), event.mtMessageListResponses, false);

        // The beep also marks the conversation read, and clears the unread LED when BLE is
        // connected and a chats tab is selected.
        if (shouldPlayBeepSound) {
            playBeepSound();
            markConversationAsReadAsync();
            if (BLEManager.getInstance(activity.getApplicationContext()).isConnected() && MainTab.isTabSelected(MainTab.CHATS_TAB, MainTab.CHATS_TAB_NOT_CONNECTED)) {
                L.v(TAG, "Clearing message LED");
                BLEApi.clearUnreadMessageLED(activity.getApplicationContext());
            }

        }
    }

    private void playBeepSound() {
        // -1 means no sound was loaded, because the resource was missing or there was no context
        // at creation, or the pool was released with the view.
        if (newMessageSoundId != -1) {
            soundPool.play(newMessageSoundId, 1, 1, 0, 0, 0);
        }
    }

    /**
     * Handles a message arriving over BLE. A segment after the first returns at once. A message
     * from this contact beeps, marks read and may clear the LED; any other sender gets a system
     * notification.
     */
    @Subscribe
    public void onProcessNewSBDMessageForConversationEvent(NewSBDMTMessageEvent event) {
        L.i(TAG, "received ProcessNewSBDMessageForConversationEvent");

        if (event.mtMessage.getSegmentNo() != null && event.mtMessage.getSegmentNo() != 1) {
            L.v(TAG, "not part 1, ignoring part: " + event.mtMessage.getSegmentNo());
            return;
        }

        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        // play new message alert if SBD message is for the current conversation
        if (event.mtMessage.getSender().equals(contactDetail)) {
            if ((event.mtMessage.getSegmentNo() == null || event.mtMessage.getSegmentNo() == 1)) {
                L.d(TAG, "Conversation Contact is same as new message, playing beep");
                playBeepSound();
                markConversationAsReadAsync();
                if (BLEManager.getInstance(activity.getApplicationContext()).isConnected() && MainTab.isTabSelected(MainTab.CHATS_TAB, MainTab.CHATS_TAB_NOT_CONNECTED)) {
                    L.v(TAG, "Clearing message LED");
                    BLEApi.clearUnreadMessageLED(activity.getApplicationContext());
                } else {
                    L.d(TAG, "Chats tab not active, skipping clear LED");
                }
            } else {
                L.d(TAG, "Message is not first fragment, ignoring (" + event.mtMessage.getSegmentNo() + "/" + event.mtMessage.getTotalSegments() + ")");
            }
        } else {
            L.d(TAG, "Conversation Contact is NOT the same as new message");

            if ((event.mtMessage.getSegmentNo() == null || event.mtMessage.getSegmentNo() == 1)) {
                L.d(TAG, "Showing notification for SBD message: " + event.mtMessage.getSender() + " -> " + event.mtMessage.getTextAsString());

                // send notification for SBD message
                String notificationTitle = event.mtMessage.getSender();
                Uri notificationUri = null;
                String notificationPhotoURI = null;

                // Without READ_CONTACTS, the notification shows the raw sender. With it, an email
                // sender is matched by email, and a sender with '+' by normalized number, or by
                // either form when PhoneUtils finds an original number. The first match supplies
                // name, lookup URI and photo. A sender with neither '@' nor '+' is not looked up.
                if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    List<Contact> contacts = null;
                    Query query = Contacts.getQuery();

                    if (event.mtMessage.getSender().contains("@")) {
                        query.whereEqualTo(Contact.Field.Email, event.mtMessage.getSender());
                        contacts = query.find();
                    } else if (event.mtMessage.getSender().contains("+")) {
                        String originalNumber = PhoneUtils.getOriginalNumber(activity.getApplicationContext(), event.mtMessage.getSender());
                        if (!originalNumber.equals("")) {
                            Query normalizedNumberQuery = Contacts.getQuery();
                            normalizedNumberQuery.whereEqualTo(Contact.Field.PhoneNormalizedNumber, event.mtMessage.getSender());

                            Query phoneNumberQuery = Contacts.getQuery();
                            phoneNumberQuery.whereEqualTo(Contact.Field.PhoneNumber, originalNumber);

                            List<Query> queries = new ArrayList<>();
                            queries.add(normalizedNumberQuery);
                            queries.add(phoneNumberQuery);

                            query.or(queries);
                        } else {
                            query.whereEqualTo(Contact.Field.PhoneNormalizedNumber, event.mtMessage.getSender());
                        }
                        contacts = query.find();
                    }

                    if (contacts != null && contacts.size() > 0) {
                        notificationTitle = contacts.get(0).getDisplayName();
                        notificationUri = ContactsContract.Contacts.getLookupUri(contacts.get(0).getId(), contacts.get(0).getLookupKey());
                        notificationPhotoURI = contacts.get(0).getPhotoUri();
                    }
                }

                // Tone and vibration come from the current SettingsPrefs values, and the lookup
                // URI is passed as a string or null.
                NotificationHandler.getInstance(activity.getApplicationContext()).createChatMessageNotification(
                        activity.getApplicationContext(),
                        MainActivity.class,
                        notificationTitle,
                        event.mtMessage.getSender(),
                        event.mtMessage.getMessageType(),
                        notificationUri != null ? notificationUri.toString() : null,
                        notificationPhotoURI,
                        R.drawable.navigation_tab_chats,
                        event.mtMessage.getTextAsString(),
                        SettingsPrefs.messageNotificationTone,
                        SettingsPrefs.messageNotificationVibrationType
                );
            } else {
                L.d(TAG, "SBD message is not first fragment, ignoring (" + event.mtMessage.getSegmentNo() + "/" + event.mtMessage.getTotalSegments() + ")");
            }

        }
    }

    @Subscribe
    public void onStatusBarVisibilityChangedEvent(StatusBarVisibilityChangedEvent event) {
        L.i(TAG, "received onStatusBarVisibilityChangedEvent: visibility: " + event.visibility);

        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Only View.VISIBLE adds the margin; any other visibility removes it.
            activity.runOnUiThread(() -> updateMarginsForStatusBar(event.visibility == View.VISIBLE));
        }
    }

    /**
     * Finishes a pending location request when a GPSModeChangedEvent arrives. getLocation clears
     * the flag itself, so only one arrival acts, and with no pending request nothing happens.
     */
    @Subscribe
    public void onGPSModeChangedEvent(GPSModeChangedEvent event) {
        L.i(TAG, "GPSModeChangedEvent received");

        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && isWaitingForLocation) {
            activity.runOnUiThread(() -> getLocation());
        }
    }

    @Subscribe
    public void onLinkedStateChangedEvent(LinkedStateChangedEvent event) {
        L.i(TAG, "LinkedStateChangedEvent received: " + event.linked);

        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // The link state decides SMS versus APP2APP in the overlay's default branch, so icons
            // and messageType are refreshed.
            activity.runOnUiThread(() -> updateSendIconColorAndContactOverlay());
        }
    }

    @Subscribe
    public void onSOSUpdatedEvent(SOSUpdatedEvent event) {
        L.i(TAG, "received SOSUpdatedEvent");

        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Redraws the toolbar for the new SOS state with the same call onStart makes.
            activity.runOnUiThread(() -> SOSUtils.updateSOSModeToolbar(getContext(), conversationToolbar, new ImageView[] {ivBack}));
        }
    }

    @Subscribe
    public void onCheckinMOCreatedEvent(CheckinMOCreatedEvent e) {
        L.i(TAG, "received CheckinMOCreatedEvent");

        // Only check-in conversations react: the spinner started by the check-in button gives way
        // to the icon again.
        if (messageType == MessageType.CHECKIN) {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(() -> {
                    checkinProgressBar.setVisibility(View.GONE);
                    ivCheckin.setVisibility(View.VISIBLE);
                });
            }
        }
    }

    @Subscribe
    public void onCheckInIgnoredEvent(CheckInIgnoredEvent e) {
        L.i(TAG, "received CheckInIgnoredEvent");

        // Same reset as onCheckinMOCreatedEvent, triggered by a CheckInIgnoredEvent.
        if (messageType == MessageType.CHECKIN) {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(() -> {
                    checkinProgressBar.setVisibility(View.GONE);
                    ivCheckin.setVisibility(View.VISIBLE);
                });
            }
        }
    }

    @Subscribe
    public void onSBDActionProgressTerminatedEvent(SBDActionProgressTerminatedEvent e) {
        L.i(TAG, "received SBDActionProgressTerminatedEvent");

        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // The spinner is hidden for every conversation type, but the check-in icon returns
            // only in check-in conversations, where the overlay shows it.
            activity.runOnUiThread(() -> {
                checkinProgressBar.setVisibility(View.GONE);
                if (messageType == MessageType.CHECKIN) {
                    ivCheckin.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
