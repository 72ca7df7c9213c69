/*
 * Handles the SMS Retriever's broadcast: anything other than a successful retrieval with a message
 * is logged and dropped, and a code found in the SMS text is posted on the default EventBus.
 */
package pritenia.zoleo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.greenrobot.eventbus.EventBus;

import pritenia.core.Events.SMSCodeReceivedEvent;
import pritenia.core.L;
import pritenia.core.SMSVerificationUtils;

/**
 * Receives the verification SMS that the SMS Retriever (started by SMSReceiver) hands over, and
 * posts its code for the verification screen.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = SMSBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// Other actions and intents without extras are ignored without logging.
		if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null) {
			return;
		}

		Status status = extras.getParcelable(SmsRetriever.EXTRA_STATUS);
		// A timeout or any other failed status ends here; a missing status is guarded before its
		// code is read.
		if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
			L.d(TAG, "SMS Retriever ended without a message: " + (status == null ? "no status" : status.getStatusCode()));
			return;
		}

		String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
		// A missing message body is treated like an SMS with no code.
		String code = message == null ? null : SMSVerificationUtils.extractCodeFromSMS(message);
		if (code != null) {
			L.i(TAG, "Verification code received by SMS");
			// Posted as a normal, non-sticky event, so only subscribers registered at this moment
			// receive the code.
			EventBus.getDefault().post(new SMSCodeReceivedEvent(code));
		} else {
			L.d(TAG, "No verification code found in the SMS");
		}
	}
}
