package pritenia.zoleo;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.ArrayList;

import pritenia.core.DateTimeUtils;
import pritenia.core.L;
import pritenia.core.NetworkUtils;
import pritenia.core.SettingsPrefs;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.core.message.MessageType;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.rest.service.model.MOMessageRequest;
import pritenia.rest.service.model.MessagePosition;
import pritenia.rest.service.model.MessageProperties;

/**
 * Runs to retry resending unsent sbd messages over internet
 */
public class RetrySBDOverInternetJobService extends JobService {

	private final static String TAG = RetrySBDOverInternetJobService.class.getSimpleName();

	// Flag indicating whether job should be retried as per onStopJob guidelines
	private boolean didJobFail;

	/**
	 * The work runs on a background thread, and this method returns before that work completes.
	 */
	@Override
	public boolean onStartJob(JobParameters params) {
		L.v(TAG, "onStartJob");

		// Initialize flag to indicate job failure (set to false once job executes successfully)
		didJobFail = true;

		// Run time consuming code in thread
		new Thread(() -> {
			L.i(TAG, "Starting thread for retry sbd over internet, pausing 5000ms for internet checks");

			// Pause for 5s before checking network availability
			try {
				// Gives connectivity 5 s to settle before it is checked. An interrupt only skips
				// the rest of the wait.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Check for network availability
			boolean hasNetwork = NetworkUtils.isNetworkAvailable(getApplicationContext());

			// With no network, nothing is sent, but the job is still reported finished without a
			// reschedule.
			if (hasNetwork) {

				// Check for unsent SBD MO messages
				ArrayList<MessageModel> unsentSBDMOMessages = MessageData.getUnsentSBDMOMessages();

				// A null or empty list means there is nothing to send.
				if (unsentSBDMOMessages != null && unsentSBDMOMessages.size() > 0) {

					L.i(TAG, unsentSBDMOMessages.size() + " unsent messages found");

					// We have unsent SBD MO messages, so populate array of messages needed for API call
					MOMessageRequest[] requestsArray = new MOMessageRequest[unsentSBDMOMessages.size()];

					// Each stored message becomes one request in the same order as the list.
					// Position and segment fields are null when the stored values are null.
					// Coordinates go out both as floats in the position and as strings in the
					// properties.
					for (int i = 0; i < unsentSBDMOMessages.size(); i++) {
						// Create array of MOMessageRequest, which wraps each message and its Recipient list
						requestsArray[i] = new MOMessageRequest(MessageType.getRESTMessageTypeFromDBMessageType(unsentSBDMOMessages.get(i).getMessageType()),
								DateTimeUtils.getUTCDateFromTimestamp(unsentSBDMOMessages.get(i).getTimestamp()),
								unsentSBDMOMessages.get(i).getTextAsString(),
								unsentSBDMOMessages.get(i).getLatitude() == null ? null : new MessagePosition(unsentSBDMOMessages.get(i).getLatitude().floatValue(), unsentSBDMOMessages.get(i).getLongitude().floatValue()),
								new MessageProperties(unsentSBDMOMessages.get(i).getSegmentNo() == null ? null : String.valueOf(unsentSBDMOMessages.get(i).getSegmentNo()),
										unsentSBDMOMessages.get(i).getTotalSegments() == null ? null : String.valueOf(unsentSBDMOMessages.get(i).getTotalSegments()),
										unsentSBDMOMessages.get(i).getRecipients(),
										unsentSBDMOMessages.get(i).getSender(),
										String.valueOf(unsentSBDMOMessages.get(i).getTimestamp()),
										unsentSBDMOMessages.get(i).getLatitude() == null ? null : String.valueOf(unsentSBDMOMessages.get(i).getLatitude()),
										unsentSBDMOMessages.get(i).getLongitude() == null ? null : String.valueOf(unsentSBDMOMessages.get(i).getLongitude())),
								unsentSBDMOMessages.get(i).getRecipients()
						);
					}

					// Send request array to server
					Api210RestClient.getInstance(getApplicationContext())
							.sendMOMessageBulk(SettingsPrefs.messagingAccountDeviceId, requestsArray, -1, unsentSBDMOMessages);

				} else {
					L.i(TAG, "no unsent messages found");
				}
			}

			// The flag is cleared only after the work completes, so onStopJob before this point
			// returns true and asks for a retry.
			didJobFail = false;
			L.i(TAG, "JobFinished");
			jobFinished(params, false);
		}).start();

		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		L.v(TAG, "onStopJob: " + didJobFail);
		return didJobFail;
	}
}
