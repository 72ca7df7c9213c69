package pritenia.zoleo;

import android.content.Context;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;

import pritenia.core.L;

/**
 * Starts the SMS Retriever to listen for the SMS containing the verification code
 */
public class SMSReceiver {

	private static final String TAG = SMSReceiver.class.getSimpleName();

	/**
	 * The start result is only logged. If it fails, the user can still type the code manually.
	 */
	public static void startSMSRetriever(Context context) {

		// Start listening for SMS messages containing the verification code
		Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();

		// Listen for success/failure of the start Task.
		task.addOnSuccessListener(
				aVoid -> L.d(TAG, "SMS Retriever listening"));

		task.addOnFailureListener(
				e -> L.d(TAG, "SMS Retriever failed to start"));
	}
}
