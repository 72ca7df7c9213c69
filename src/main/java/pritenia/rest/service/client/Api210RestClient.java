/*
 * Wraps the Retrofit Api210 interface in one shared instance. Each public method builds the body
 * from its arguments, creates a fresh response event and hands the call and the event to enqueue,
 * which wraps them in RestRequest and RestCallback and remembers the call for cancelRequest. The
 * interceptor reads the static apiKey on every request, so a new key applies from the next call
 * without rebuilding the client. The base URL is fixed when initRetrofit runs, so a later change
 * of the useProdRESTAPI setting needs initRetrofit again. Several events carry ids, a contact,
 * coordinates or a tag so their handlers can tell the results apart.
 */
package pritenia.rest.service.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import pritenia.core.DateTimeUtils;
import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.core.SecurePreferences;
import pritenia.core.SettingsPrefs;
import pritenia.core.message.MessageModel;
import pritenia.core.message.MessageType;
import pritenia.rest.AuthUtils;
import pritenia.rest.core.RestCall;
import pritenia.rest.core.RestCallback;
import pritenia.rest.core.RestRequest;
import pritenia.rest.core.base.BaseResponseEvent;
import pritenia.rest.service.api.Api210;
import pritenia.rest.service.event.AuthenticateResponseEvent;
import pritenia.rest.service.event.ChangeFriendlyNameResponseEvent;
import pritenia.rest.service.event.ChangeNumberResponseEvent;
import pritenia.rest.service.event.ContactsLookupResponseEvent;
import pritenia.rest.service.event.DeleteAccountResponseEvent;
import pritenia.rest.service.event.DeleteConversationResponseEvent;
import pritenia.rest.service.event.DeleteMessageResponseEvent;
import pritenia.rest.service.event.DeviceInfoResponseEvent;
import pritenia.rest.service.event.GetMOMessagesResponseEvent;
import pritenia.rest.service.event.GetMTMessagesResponseEvent;
import pritenia.rest.service.event.SMSVerificationResponseEvent;
import pritenia.rest.service.event.SendDeliveryReceiptsResponseEvent;
import pritenia.rest.service.event.SendMessageResponseEvent;
import pritenia.rest.service.event.UnlinkResponseEvent;
import pritenia.rest.service.event.VersionReportResponseEvent;
import pritenia.rest.service.event.WeatherForecastResponseEvent;
import pritenia.rest.service.event.ZoleoSignupResponseEvent;
import pritenia.rest.service.interceptor.RetryInterceptor;
import pritenia.rest.service.model.ChangeNumberRequest;
import pritenia.rest.service.model.MOMessageRequest;
import pritenia.rest.service.model.MOVersionReportRequest;
import pritenia.rest.service.model.MessageProperties;
import pritenia.rest.service.model.RestAuthenticationMessageRequest;
import pritenia.rest.service.model.UnlinkRequest;
import pritenia.rest.service.model.ZoleoSignupRequest;
import pritenia.rest.service.retrystrategy.FixedIntervalRetryStrategy;
import pritenia.zoleo.EscalationContactTypes;
import pritenia.zoleo.R;

/**
 * Makes every backend call asynchronously and answers with the call's response event on the
 * EventBus, delivered on the main thread. Requests carry Basic auth (device id and api key) once
 * an api key is known, and are retried by RetryInterceptor.
 */
public class Api210RestClient {
    private static final String TAG = Api210RestClient.class.getSimpleName();

    /**
     * Set from the verification response, or reloaded from SecurePreferences; "" after logout.
     */
    public static String apiKey;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static Api210RestClient instance;

    /**
     * Null until initRetrofit has run; getInstance runs it before returning a new instance.
     */
    private Api210 api;
    /**
     * Only the most recent call: each enqueue overwrites it, so earlier calls still in flight
     * cannot be canceled from here.
     */
    private RestCall lastRestCall;

    /**
     * Synchronized so two threads cannot build two clients. The context is only used on the first
     * call; later contexts are ignored.
     */
    public static synchronized Api210RestClient getInstance(Context context) {
        if (instance == null) {
            instance = new Api210RestClient();
            instance.initRetrofit(context);
        }
        return instance;
    }

    /**
     * Takes effect on the next request, because the interceptor reads apiKey each time it runs.
     */
    public static void reloadApiData(SecurePreferences securePreferences) {
        apiKey = securePreferences.getString("keyAuthToken");
    }

    /**
     * Builds the Retrofit api against the production or the development base URL, as the
     * useProdRESTAPI setting picks.
     */
    public void initRetrofit(Context context) {
        // When the setting has never been saved, the default true picks the production URL.
        String baseUrl = context.getString(new Prefs(context).getBoolean("useProdRESTAPI", true)
                ? R.string.rest_base_url_prod : R.string.rest_base_url_dev);
        L.i(TAG, "REST base URL: " + baseUrl);

        // The auth interceptor is added before RetryInterceptor, so its chain.proceed passes the
        // already-authorized request on, and retries reuse the header.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // A null or empty key sends the request without Authorization, as happens for
                    // signup and verification before any key exists. The device id is read from
                    // SettingsPrefs at request time, and header() replaces any Authorization
                    // header already present.
                    if (apiKey != null && !apiKey.equals("")) {
                        request = request.newBuilder()
                                .header("Authorization", "Basic " + AuthUtils.getAuthorizationValue(SettingsPrefs.messagingAccountDeviceId, apiKey))
                                .build();
                    }
                    return chain.proceed(request);
                })
                .addInterceptor(new RetryInterceptor(new FixedIntervalRetryStrategy()))
                .build();

        // Posting callbacks through a main-looper Handler makes RestCallback run on the main
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                // Strings travel as they are (contacts lookup, friendly name); everything else is JSON.
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(Api210.class);
    }

    /**
     * Cancels the last request made; its event is posted with isCanceled() true.
     */
    public void cancelRequest() {
        if (lastRestCall != null) {
            lastRestCall.cancel();
        }
    }

    /**
     * Each call gets its own RestRequest and RestCallback, and lastRestCall is replaced before the
     * call is queued.
     */
    private void enqueue(Call call, BaseResponseEvent event) {
        RestCallback callback = new RestCallback(new RestRequest(event));
        lastRestCall = new RestCall(call, callback);
        call.enqueue(callback);
    }

    // =============================== Auth ================================
    public void register(String phone, String friendlyName, String fcmToken) {
        // A null code makes this a signup request; verifyPhoneNumber sends the same body type with
        // the SMS code filled in.
        enqueue(api.register(new ZoleoSignupRequest(phone, friendlyName, fcmToken, null)), new ZoleoSignupResponseEvent());
    }

    public void verifyPhoneNumber(String phone, String code, String friendlyName, String fcmToken) {
        enqueue(api.verifyPhoneNumber(new ZoleoSignupRequest(phone, friendlyName, fcmToken, code)), new SMSVerificationResponseEvent());
    }

    public void verifyChangePhoneNumber(String phone, String code, String friendlyName, String fcmToken, String deviceId) {
        // The extra device id sets this verification apart as the one for a change of number.
        enqueue(api.verifyChangePhoneNumber(new ZoleoSignupRequest(phone, friendlyName, fcmToken, code, deviceId)), new SMSVerificationResponseEvent());
    }

    public void changeNumber(String deviceId, String phone) {
        enqueue(api.changeNumber(new ChangeNumberRequest(deviceId, phone)), new ChangeNumberResponseEvent());
    }

    public void authenticate(String deviceId, byte[] encryptedAuthPayload, byte[] iv, int protocolVersion) {
        // NO_WRAP keeps each Base64 string on one line with no line breaks; the protocol version
        // travels as text.
        RestAuthenticationMessageRequest request = new RestAuthenticationMessageRequest(
                Base64.encodeToString(encryptedAuthPayload, Base64.NO_WRAP),
                Base64.encodeToString(iv, Base64.NO_WRAP),
                String.valueOf(protocolVersion));
        enqueue(api.authenticate(deviceId, request), new AuthenticateResponseEvent());
    }

    // =============================== Messaging ================================
    /**
     * Server ids fall as messages get newer, so the newest id seen is the smallest; 0 asks for
     * every message.
     */
    public void getMOMessages(String deviceId, long newestServerMOMessageId) {
        // Example: a newest id of 500 gives the filter "MessageId lt 500", with results ordered by
        // MessageId.
        String filter = newestServerMOMessageId == 0 ? null : "MessageId lt " + newestServerMOMessageId;
        enqueue(api.getMOMessages(deviceId, filter, "MessageId"), new GetMOMessagesResponseEvent());
    }

    public void getMTMessages(String deviceId, long newestServerMTMessageId) {
        // Unlike the MO fetch, the id is passed to the api as it is, with no filter text built
        // here.
        enqueue(api.getMTMessages(deviceId, newestServerMTMessageId), new GetMTMessagesResponseEvent());
    }

    public void getContactsLookup(String[] contacts) {
        enqueue(api.getContactsLookup(contacts), new ContactsLookupResponseEvent());
    }

    public void sendMOMessage(String deviceId, MOMessageRequest request, int messageId, MessageModel message) {
        ArrayList<MessageModel> messages = new ArrayList<>();
        messages.add(message);
        // A single message goes as a one-element batch, so single and bulk sends share one path
        // and one event type.
        sendMOMessageBulk(deviceId, new MOMessageRequest[]{request}, messageId, messages);
    }

    public void sendMOMessageBulk(String deviceId, MOMessageRequest[] requests, int messageId, ArrayList<MessageModel> messages) {
        // The requests and the messages travel separately; the event keeps messageId and the
        // messages, not the requests.
        enqueue(api.sendMessages(deviceId, requests), new SendMessageResponseEvent(messageId, messages));
    }

    public void sendVersionReport(String deviceId, MOVersionReportRequest report) {
        // A version report is sent as a one-element batch through the same sendMessages endpoint,
        // and the event keeps the report.
        enqueue(api.sendMessages(deviceId, new MOMessageRequest[]{report}), new VersionReportResponseEvent(report));
    }

    public void sendDeliveryReceipts(MessageModel message, String deviceId) {
        ArrayList<MessageModel> messages = new ArrayList<>();
        messages.add(message);
        sendDeliveryReceipts(messages, deviceId);
    }

    /**
     * One receipt per received message, addressed as the message was (its sender, recipient and
     * timestamp), so the backend can tell the sender and the other syncs can match it.
     */
    public void sendDeliveryReceipts(ArrayList<MessageModel> messages, String deviceId) {
        // The array is sized to the list, so an empty list sends an empty batch.
        MOMessageRequest[] receipts = new MOMessageRequest[messages.size()];
        ArrayList<Integer> messageIds = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            MessageModel message = messages.get(i);
            // The receipt is stamped with the current UTC time, while the received message's own
            // timestamp goes as text in its properties.
            receipts[i] = new MOMessageRequest(MessageType.REST_DELIVERY_RECEIPT,
                    DateTimeUtils.getUTCDateFromTimestamp(System.currentTimeMillis()),
                    null,
                    null,
                    new MessageProperties(null, null, message.getRecipients(), message.getSender(), String.valueOf(message.getTimestamp()), null, null),
                    message.getSender());
            // Local ids are collected in the same order as the receipts, so the event can name the
            // messages the receipts covered.
            messageIds.add(message.getMessageId());
        }
        enqueue(api.sendMessages(deviceId, receipts), new SendDeliveryReceiptsResponseEvent(messageIds));
    }

    public void deleteMessage(String deviceId, String messageDirection, long serverMessageId) {
        // The server id rides in the event so its handler knows which queued deletion the answer
        // belongs to.
        enqueue(api.deleteMessage(deviceId, messageDirection, serverMessageId), new DeleteMessageResponseEvent(serverMessageId));
    }

    public void deleteConversation(String deviceId, String contact) {
        enqueue(api.deleteConversation(deviceId, contact), new DeleteConversationResponseEvent(contact));
    }

    // =============================== Device ================================
    /**
     * The contact type rides along as the event's tag, so a failure can be retried over the
     * satellite for that list.
     */
    public void getDeviceInfo(String deviceId, EscalationContactTypes contactType) {
        DeviceInfoResponseEvent event = new DeviceInfoResponseEvent();
        event.setTag(contactType);
        enqueue(api.getDeviceInfo(deviceId), event);
    }

    public void changeFriendlyName(String deviceId, String friendlyName) {
        // The body is built as a JSON object and sent as a String, so the scalars converter passes
        // it unchanged and JsonObject takes care of escaping the name.
        JsonObject body = new JsonObject();
        body.addProperty("FriendlyName", friendlyName);
        enqueue(api.changeFriendlyName(deviceId, body.toString()), new ChangeFriendlyNameResponseEvent());
    }

    public void deleteAccount(String deviceId) {
        enqueue(api.deleteAccount(deviceId), new DeleteAccountResponseEvent());
    }

    public void unlink(String deviceId) {
        // The IMEI is read when the request is made, so the event names the device this unlink was
        // for.
        enqueue(api.unlink(new UnlinkRequest(deviceId)), new UnlinkResponseEvent(SettingsPrefs.getMyZoleoAuthedIMEI()));
    }

    // =============================== Other ================================
    public void getWeatherForecast(String deviceId, String language, float latitude, float longitude, boolean canFallbackToSBD) {
        // The event keeps position and language; the tag is the Boolean canFallbackToSBD.
        WeatherForecastResponseEvent event = new WeatherForecastResponseEvent(latitude, longitude, language);
        event.setTag(canFallbackToSBD);
        enqueue(api.getWeatherForecast(deviceId, latitude, longitude, language), event);
    }
}
