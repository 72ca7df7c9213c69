/*
 * Sends at most one pending offline deletion to the server per call, and only when a network is
 * available. MTDeletionData supplies the next item; a single message is deleted under the MO or MT
 * messages path chosen by its direction, and a whole conversation by its contact, both for the
 * messaging account device id held in SettingsPrefs.
 */
package pritenia.zoleo;

import android.content.Context;

import pritenia.core.DeletionType;
import pritenia.core.L;
import pritenia.core.MessageDirection;
import pritenia.core.NetworkUtils;
import pritenia.core.SettingsPrefs;
import pritenia.core.message.MTDeletionData;
import pritenia.core.message.MTDeletionModel;
import pritenia.rest.core.RestCode;
import pritenia.rest.service.client.Api210RestClient;

public class DeletionUtils {
    private final static String TAG = MTDeletionModel.class.getSimpleName();

    public static void getNextDeletion(Context context) {
        L.i(TAG, "Checking for offline deletions");
        if (NetworkUtils.isNetworkAvailable(context)) {
            // getNextDeletion is not called offline, so the check above runs before anything is
            // fetched.
            MTDeletionModel deletionModel = MTDeletionData.getNextDeletion();
            if (deletionModel != null) {
                // Deletion types other than MESSAGE and CONVERSATION match no case and send
                // nothing.
                switch (deletionModel.getDeletionType()) {
                    case DeletionType.MESSAGE: // single message
                        L.v(TAG, "Deleting message for: " + deletionModel.getServerMessageId());
                        // Any direction other than MO_MESSAGE maps to the MT messages path.
                        String path = deletionModel.getMessageDirection() == MessageDirection.MO_MESSAGE
                                ? RestCode.MOMESSAGES
                                : RestCode.MTMESSAGES;
                        Api210RestClient.getInstance(context).deleteMessage(
                                SettingsPrefs.messagingAccountDeviceId, path, deletionModel.getServerMessageId());
                        break;
                    case DeletionType.CONVERSATION: // whole conversation
                        L.v(TAG, "Deleting conversation for: " + deletionModel.getContact());
                        Api210RestClient.getInstance(context).deleteConversation(
                                SettingsPrefs.messagingAccountDeviceId, deletionModel.getContact());
                        break;
                }
            } else {
                L.i(TAG, "No more deletions");
            }
        } else {
            L.e(TAG, "Stopping, no internet connection available");
        }
    }
}
