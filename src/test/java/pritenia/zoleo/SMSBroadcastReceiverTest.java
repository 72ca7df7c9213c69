package pritenia.zoleo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pritenia.core.Events.SMSCodeReceivedEvent;

@RunWith(RobolectricTestRunner.class)
public class SMSBroadcastReceiverTest {
    private final List<String> codes = new ArrayList<>();

    @Subscribe
    public void onCode(SMSCodeReceivedEvent event) {
        codes.add(event.smsVerificationCode);
    }

    private void receive(int status, String message) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        new SMSBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void onlyARetrievedMessagePostsItsCode() {
        EventBus.getDefault().register(this);
        receive(CommonStatusCodes.TIMEOUT, "Your code is 123456");
        receive(CommonStatusCodes.SUCCESS, "Your code is 654321 FA+9qCX9VSu");
        EventBus.getDefault().unregister(this);

        assertEquals(1, codes.size());
        assertEquals("654321", codes.get(0));
    }
}
