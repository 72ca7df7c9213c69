package pritenia.zoleo;

import static org.junit.Assert.assertEquals;

import android.view.View;

import io.realm.Sort;
import org.junit.Test;

import pritenia.ble.api.BLEApi;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.zoleo.tabs.MainActivity;

/**
 * A check-in sent from the chats list goes out over satellite and lands in its conversation;
 * from that conversation, one the device ignores (SOS under way) brings the icon back with an alert.
 */
public class CheckInJobTest extends JobTestBase {

    @Test
    public void checkInIsSentFromTheChatsListAndIgnoredInSOSFromItsConversation() {
        signUp("+15555550101", "Ann");
        connectAndLinkDevice();
        MainActivity main = launch(MainActivity.class);

        click(main, R.id.ivCheckin);
        waitFor(() -> !MessageData.getMessagesBySender("CHECKIN", "timestamp", Sort.ASCENDING).isEmpty());
        MessageModel checkIn = MessageData.getMessagesBySender("CHECKIN", "timestamp", Sort.ASCENDING).get(0);
        assertEquals(1, checkIn.getStatus());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivCheckin).getVisibility());

        // The conversation row opens the check-in conversation, which has its own button.
        waitFor(() -> main.findViewById(R.id.swipeView) != null);
        click(main, R.id.swipeView);
        View checkInButton = main.findViewById(R.id.clCheckIn).findViewById(R.id.ivCheckin);
        BLEApi.sosControlRequest(app, 1);
        idle();
        checkInButton.performClick();
        idle();
        assertEquals(View.VISIBLE, checkInButton.getVisibility());
        assertEquals(app.getString(R.string.checkIn_error_checkInIgnoredSOS), lastAlert());
        assertEquals(1, MessageData.getMessagesBySender("CHECKIN", "timestamp", Sort.ASCENDING).size());
    }
}
