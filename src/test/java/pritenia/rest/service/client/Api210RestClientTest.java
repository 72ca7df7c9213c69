package pritenia.rest.service.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pritenia.core.SettingsPrefs;
import pritenia.core.message.MessageModel;
import pritenia.core.message.MessageType;
import pritenia.rest.core.RestCode;
import pritenia.rest.core.base.BaseResponseEvent;
import pritenia.rest.service.event.AuthenticateResponseEvent;
import pritenia.rest.service.event.ChangeFriendlyNameResponseEvent;
import pritenia.rest.service.event.DeleteAccountResponseEvent;
import pritenia.rest.service.event.DeleteConversationResponseEvent;
import pritenia.rest.service.event.DeleteMessageResponseEvent;
import pritenia.rest.service.event.DeviceInfoResponseEvent;
import pritenia.rest.service.event.GetMTMessagesResponseEvent;
import pritenia.rest.service.event.SMSVerificationResponseEvent;
import pritenia.rest.service.event.SendDeliveryReceiptsResponseEvent;
import pritenia.rest.service.event.SendMessageResponseEvent;
import pritenia.rest.service.event.UnlinkResponseEvent;
import pritenia.rest.service.event.ZoleoSignupResponseEvent;
import pritenia.rest.service.model.AuthenticateResponse;
import pritenia.rest.service.model.MOMessageRequest;
import pritenia.rest.service.model.MTMessageListResponse;
import pritenia.rest.service.model.MessageProperties;
import pritenia.zoleo.EscalationContactTypes;
import standin.DeviceKeys;
import standin.backend.BackendServer;

/**
 * The client against the backend stand-in on the production port, for the codes the handlers
 * branch on. A plain Application keeps the app's own handlers out of the way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Api210RestClientTest {
    private final List<BaseResponseEvent> events = new CopyOnWriteArrayList<>();
    private volatile boolean offMainThread;
    private BackendServer backend;
    private Api210RestClient client;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(8210);
        Context context = RuntimeEnvironment.getApplication();
        client = Api210RestClient.getInstance(context);
        Api210RestClient.apiKey = "";
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        backend.stop();
    }

    @Subscribe
    public void onEvent(BaseResponseEvent event) {
        offMainThread |= Looper.myLooper() != Looper.getMainLooper();
        events.add(event);
    }

    private <T extends BaseResponseEvent> T await(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (BaseResponseEvent event : events) {
                if (type.isInstance(event)) {
                    events.remove(event);
                    assertFalse("handlers run on the main thread", offMainThread);
                    return type.cast(event);
                }
            }
            Thread.sleep(20);
        }
        fail("no " + type.getSimpleName());
        return null;
    }

    /** Signs up and verifies phone, then uses that account as the app does. */
    private String signUp(String phone) throws InterruptedException {
        client.register(phone, "Name", null);
        assertEquals(200, await(ZoleoSignupResponseEvent.class).getCode());
        client.verifyPhoneNumber(phone, backend.lastSmsCode(phone), "Name", null);
        SMSVerificationResponseEvent verified = await(SMSVerificationResponseEvent.class);
        assertEquals(200, verified.getCode());
        Api210RestClient.apiKey = verified.getResponse().getApiKey();
        SettingsPrefs.messagingAccountDeviceId = verified.getResponse().getDeviceId();
        return verified.getResponse().getDeviceId();
    }

    private static MOMessageRequest message(String type, String from, String to, long timestamp) {
        return new MOMessageRequest(type, "2025-12-06 05:46:40.123+0000", "hello", null,
                new MessageProperties(null, null, to, from, String.valueOf(timestamp), null, null), to);
    }

    @Test
    public void signupAnswersWhatRegistrationBranchesOn() throws Exception {
        signUp("+15550001111");
        client.register("+15550002222", "Name", null);
        await(ZoleoSignupResponseEvent.class);
        String wrongCode = backend.lastSmsCode("+15550002222").equals("000000") ? "111111" : "000000";

        client.register("+15550001111", "Other", null);
        client.verifyPhoneNumber("+15550002222", wrongCode, "Name", null);
        ZoleoSignupResponseEvent inUse = await(ZoleoSignupResponseEvent.class);
        assertEquals(400, inUse.getCode());
        assertEquals(RestCode.RESPONSE_905, inUse.getErrorResponse());
        assertEquals(400, await(SMSVerificationResponseEvent.class).getCode());
    }

    @Test
    public void sendAnswers202OrTheMessagesComeBackForTheSatellite() throws Exception {
        signUp("+15550002222");
        String alice = signUp("+15550001111");
        ArrayList<MessageModel> sent = new ArrayList<>();
        sent.add(new MessageModel());

        client.sendMOMessageBulk(alice, new MOMessageRequest[]{message("AppToAppMessage", "15550001111", "+15550002222", 1765000000123L)}, 7, sent);
        SendMessageResponseEvent accepted = await(SendMessageResponseEvent.class);
        assertEquals(202, accepted.getCode());
        assertEquals(7, accepted.messageId);

        // An SMS leaves from the linked device's number, and no device is linked.
        client.sendMOMessageBulk(alice, new MOMessageRequest[]{message("SmsEmailMessage", "15550001111", "+15550003333", 1765000000456L)}, 8, sent);
        SendMessageResponseEvent refused = await(SendMessageResponseEvent.class);
        assertNotEquals(202, refused.getCode());
        assertSame(sent, refused.messages);
    }

    @Test
    public void deliveredMessagesAndReceiptsComeAfterTheSyncCursor() throws Exception {
        String bob = signUp("+15550002222");
        String bobKey = Api210RestClient.apiKey;
        String alice = signUp("+15550001111");
        String aliceKey = Api210RestClient.apiKey;
        client.sendMOMessageBulk(alice, new MOMessageRequest[]{message("AppToAppMessage", "15550001111", "+15550002222", 1765000000123L)}, 1, new ArrayList<>());
        await(SendMessageResponseEvent.class);

        Api210RestClient.apiKey = bobKey;
        SettingsPrefs.messagingAccountDeviceId = bob;
        client.getMTMessages(bob, 0);
        MTMessageListResponse[] inbox = await(GetMTMessagesResponseEvent.class).getResponse();
        assertEquals(1, inbox.length);
        assertEquals("+15550001111", inbox[0].getSender());
        // The sync keeps the smallest id it saw as the newest.
        long cursor = Long.parseLong(inbox[0].getServerMessageId());
        client.sendDeliveryReceipts(new MessageModel(1, cursor, 1765000000123L, 0, null, null, "hello", false,
                "15550002222", "15550002222", "+15550001111", "+15550001111", 1, 1, 1, 5, null, null, 1), bob);
        assertEquals(202, await(SendDeliveryReceiptsResponseEvent.class).getCode());
        client.getMTMessages(bob, cursor);
        assertEquals(0, await(GetMTMessagesResponseEvent.class).getResponse().length);
        client.deleteMessage(bob, RestCode.MTMESSAGES, cursor);
        assertEquals(204, await(DeleteMessageResponseEvent.class).getCode());

        Api210RestClient.apiKey = aliceKey;
        SettingsPrefs.messagingAccountDeviceId = alice;
        client.getMTMessages(alice, cursor);
        MTMessageListResponse[] receipts = await(GetMTMessagesResponseEvent.class).getResponse();
        assertEquals(MessageType.REST_DELIVERY_RECEIPT, receipts[0].getMessageType());
        assertEquals("1765000000123", receipts[0].getProperties().getTimestamp());
    }

    @Test
    public void linkAndAccountActionsAnswerTheirCodes() throws Exception {
        String deviceId = signUp("+15550001111");
        byte[] iv = new byte[16];
        client.authenticate(deviceId, DeviceKeys.encrypt(iv, ("300434060000010|" + deviceId + "|1765000000").getBytes(StandardCharsets.UTF_8)), iv, 0);
        AuthenticateResponse auth = await(AuthenticateResponseEvent.class).getResponse();
        assertEquals(0, auth.getCode());
        String forDevice = new String(DeviceKeys.decrypt(Base64.decode(auth.getIv(), Base64.NO_WRAP),
                Base64.decode(auth.getEncryptedPayload(), Base64.NO_WRAP)), StandardCharsets.UTF_8);
        assertTrue(forDevice.startsWith("300434060000010|" + deviceId + "|"));

        client.authenticate(deviceId, DeviceKeys.encrypt(iv, "300434060000010|another|1".getBytes(StandardCharsets.UTF_8)), iv, 0);
        assertNotEquals(0, await(AuthenticateResponseEvent.class).getResponse().getCode());

        client.getDeviceInfo(deviceId, EscalationContactTypes.SOS);
        DeviceInfoResponseEvent info = await(DeviceInfoResponseEvent.class);
        assertEquals("300434060000010", info.getResponse().getLinkedDeviceId());
        assertSame(EscalationContactTypes.SOS, info.getTag());

        client.unlink(deviceId);
        assertEquals(204, await(UnlinkResponseEvent.class).getCode());
        client.deleteConversation(deviceId, "+15550002222");
        assertEquals(202, await(DeleteConversationResponseEvent.class).getCode());
        client.changeFriendlyName(deviceId, "New name");
        assertEquals(204, await(ChangeFriendlyNameResponseEvent.class).getCode());
        client.deleteAccount(deviceId);
        assertEquals(204, await(DeleteAccountResponseEvent.class).getCode());
    }

    @Test
    public void canceledCallPostsACanceledEvent() throws Exception {
        client.deleteMessage("device", RestCode.MOMESSAGES, 1L);
        client.cancelRequest();
        DeleteMessageResponseEvent event = await(DeleteMessageResponseEvent.class);
        assertTrue(event.isCanceled());
        assertEquals(1L, event.serverMessageId);
    }
}
