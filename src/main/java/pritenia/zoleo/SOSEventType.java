/*
 * Maps the five SOS event type IDs, numbered 1 to 5, to localized description strings read from
 * the given context's resources.
 */
package pritenia.zoleo;

import android.content.Context;

/**
 * Wrapper class for SOS event types and their descriptions
 */
public class SOSEventType {

	/*
	Event type IDs
	 */

	public static final int SOS_EVENT_ACTIVATED = 1;
	public static final int SOS_EVENT_PENDING = 2;
	public static final int SOS_EVENT_SENDING = 3;
	public static final int SOS_EVENT_CANCELLING = 4;
	public static final int SOS_EVENT_CANCELLED = 5;

	/*
	Descriptions
	 */

	public static String getEventDescription(Context context, int eventId) {
		// Each case returns directly, so there is no fall-through; for example, eventId 3 yields
		// the sending text.
		switch (eventId) {
			case SOS_EVENT_ACTIVATED:
				return context.getString(R.string.sos_text_emergencyModeActivated);

			case SOS_EVENT_PENDING:
				return context.getString(R.string.sos_text_emergencyModeStarted);

			case SOS_EVENT_SENDING:
				return context.getString(R.string.sos_text_emergencyModeSending);

			case SOS_EVENT_CANCELLING:
				return context.getString(R.string.sos_text_emergencyModeCancelling);

			case SOS_EVENT_CANCELLED:
				return context.getString(R.string.sos_text_emergencyModeCancelled);
		}

		// Reached for 0, negative values or anything above 5, so callers get null rather than
		// text.
		return null;
	}

}
