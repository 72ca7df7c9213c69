package pritenia.zoleo;

import android.content.Context;

import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;

/**
 * Keep track of SMS send time to ensure we don't spam user's phone
 */
public class SMSSpamUtils {

	/**
	 * Minimum amount of time (in ms) that has to elapse between SMS sends
	 */
	public static final long SMS_RESEND_TIME_LIMIT = 30000;

	private static final String TAG = SMSSpamUtils.class.getSimpleName();

	/**
	 * Updates the SMS last sent time
 	 * @param context Context
	 */
	public static void setLastSMSSentTime(Context context) {
		// Stored both in prefs and in memory. hasEnoughTimePassed reads only the in-memory copy.
		long lastSMSSent = System.currentTimeMillis();
		L.d(TAG, "Setting last sms time to " + lastSMSSent);

		// Save in prefs
		Prefs prefs = new Prefs(context);
		prefs.saveLong("lastSMSSent", lastSMSSent);

		// Also save in memory for quicker access
		SettingsPrefs.lastSMSSentTime = lastSMSSent;
	}

	/**
	 * Check if enough time has passed since the last SMS was sent to send a new one
	 * @return true if enough time has passed
	 */
	public static boolean hasEnoughTimePassed() {
		// A value of 0 means never sent, which makes elapsed huge and returns true. For a send at
		// time t, t+29,999 ms gives false and t+30,000 ms gives true.
		long timeElapsed = System.currentTimeMillis() - SettingsPrefs.lastSMSSentTime;
		L.d(TAG, "Checking if enough SMS send time elapsed: " + timeElapsed + "ms");
		return timeElapsed >= SMS_RESEND_TIME_LIMIT;
	}
}
