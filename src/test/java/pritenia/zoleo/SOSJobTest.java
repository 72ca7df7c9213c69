/*
 * Exercises the SOS tab of a signed-up account with a linked device: a touch hold on the progress
 * bar, the active SOS screen, cancelling, and the operator chat. openTab does the setup both tests
 * share, and touch dispatches one touch event at the view's origin. timeline and operatorMessages
 * both read the operator's conversation in timestamp order. timeline keeps the SOS event types of
 * type 4 messages, and operatorMessages keeps the type 5 messages.
 */
package pritenia.zoleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

import io.realm.Sort;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pritenia.ble.api.BLEApi;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.zoleo.tabs.MainActivity;
import pritenia.zoleo.tabs.MainTab;

/**
 * A 5 s hold on the SOS button starts an SOS that the device takes to active, with its
 * timeline in the operator conversation and the SOS toolbar; cancelling takes it back.
 * The operator chat is open while the SOS is active, and closed once it is over.
 */
public class SOSJobTest extends JobTestBase {

    private MainActivity openTab(int tab) {
        signUp("+15555550103", "Cleo");
        connectAndLinkDevice();
        MainActivity main = launch(MainActivity.class);
        selectTab(main, tab);
        return main;
    }

    private static void touch(View view, int action) {
        // Down time and event time are both now, at x 0, y 0, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    private static List<Integer> timeline() {
        List<Integer> events = new ArrayList<>();
        for (MessageModel m : MessageData.getMessagesBySender("operator@geos.com", "timestamp", Sort.ASCENDING)) {
            if (m.getMessageType() == 4) events.add(m.getSosEventType());
        }
        return events;
    }

    @Test
    public void fiveSecondHoldStartsSOSAndCancelEndsIt() {
        MainActivity main = openTab(MainTab.SOS_TAB);
        // Animations run to their end within one idle here, so a short hold is a release before it.
        View hold = main.findViewById(R.id.sosHoldProgress);
        // A press released at once, well short of the 5 s hold.
        touch(hold, MotionEvent.ACTION_DOWN);
        touch(hold, MotionEvent.ACTION_UP);
        advance(15000);
        // Fifteen seconds later the screen still shows the inactive SOS view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iSOSInactive).getVisibility());
        // the released bar empties again
        assertEquals(0f, ((CircularProgressBar) hold).getProgress(), 0f);

        touch(hold, MotionEvent.ACTION_DOWN);
        // Held with no release for 30 s, long past 5 s, so the device has time to take the SOS to
        // active.
        advance(30000);
        assertEquals(SOSState.ACTIVE, ZoleoDetails.getSosState());
        View active = main.findViewById(R.id.iSOSActive);
        assertEquals(View.VISIBLE, active.getVisibility());
        // The toolbar background turns to the SOS color while active.
        assertEquals(ContextCompat.getColor(app, R.color.colorSOSBackground),
                ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        String log = ((TextView) active.findViewById(R.id.tvSOSList)).getText().toString();
        // The active log holds both the started and activated entries.
        assertTrue(log.contains(app.getString(R.string.sos_text_emergencyModeStarted)));
        assertTrue(log.contains(app.getString(R.string.sos_text_emergencyModeActivated)));

        active.findViewById(R.id.btnCancelSOS).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(15000);
        assertEquals(0, ZoleoDetails.getSosState());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iSOSInactive).getVisibility());
        // The conversation's timeline runs from pending to cancelled (events of one second are one).
        List<Integer> timeline = timeline();
        assertEquals(2, (int) timeline.get(0));
        assertEquals(5, (int) timeline.get(timeline.size() - 1));
    }

    @Test
    public void operatorChatSendsOverSatelliteOnlyWhileSOSIsActive() {
        MainActivity main = openTab(MainTab.SOS_TAB);
        // Starts the SOS through the device API directly rather than by a hold.
        BLEApi.sosControlRequest(app, 1);
        advance(30000);
        // The operator chat is opened from the active SOS view.
        main.findViewById(R.id.iSOSActive).findViewById(R.id.btnGEOSChat).performClick();
        idle();

        // Offline, so the operator message must go through the device, which the status 1 check
        // then shows.
        setOnline(false);
        EditText input = main.findViewById(R.id.etMessageInput);
        input.setText("Two of us, one hurt");
        click(main, R.id.ivSend);
        waitFor(() -> operatorMessages().size() == 1 && operatorMessages().get(0).getStatus() == 1);

        // Ends the SOS; afterwards a send is refused with the SOS-inactive message and nothing new
        // is stored.
        BLEApi.sosControlRequest(app, 0);
        advance(15000);
        input.setText("Still there?");
        click(main, R.id.ivSend);
        assertEquals(app.getString(R.string.general_text_cantSendGEOSSOSInactive), dialogMessage());
        assertEquals(1, operatorMessages().size());
    }

    private static List<MessageModel> operatorMessages() {
        List<MessageModel> messages = new ArrayList<>();
        for (MessageModel m : MessageData.getMessagesBySender("operator@geos.com", "timestamp", Sort.ASCENDING)) {
            if (m.getMessageType() == 5) messages.add(m);
        }
        return messages;
    }
}
