package pritenia.zoleo.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.dorvilix.swipeactionview.SwipeActionView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.realm.Sort;
import pritenia.core.DB;
import pritenia.core.DeletionType;
import pritenia.core.MessageDirection;
import pritenia.core.message.MTDeletionData;
import pritenia.core.message.MTDeletionModel;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.zoleo.R;
import pritenia.zoleo.events.ChatsTransactionEvent;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatsAdapterTest {
    private static final String CONTACT = "+15550100";

    private final List<ChatsTransactionEvent> opened = new ArrayList<>();
    private MessageModel message;
    private ChatsAdapter adapter;
    private SwipeActionView row;

    @Subscribe
    public void onChatsTransaction(ChatsTransactionEvent event) {
        opened.add(event);
    }

    @Before
    public void setUp() {
        DB.initRealm(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(this);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        message = new MessageModel(1, 77L, System.currentTimeMillis(), 0, null, null, "hi", false, null,
                "+15559999", CONTACT, CONTACT, null, null, 1, 1, null, null, MessageDirection.MT_MESSAGE);
        message.setConversationUnreadCount(2);
        MessageData.addOrUpdateMessage(message);

        adapter = new ChatsAdapter(activity);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        adapter.updateData(new ArrayList<>(Collections.singletonList(message)));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        row = (SwipeActionView) list.getChildAt(0);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /** Drags a finger across the row from fromX to toX, then lets the row settle. */
    private void drag(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 20, 0));
        for (int i = 1; i <= 4; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 20, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void leftSwipeRevealsDeleteThatRemovesAndQueuesTheConversationWhenOffline() {
        View delete = row.findViewById(R.id.ivDeleteConversation);
        drag(row.getWidth() * 0.9f, row.getWidth() * 0.2f);
        assertEquals(-delete.getWidth(), row.getChildAt(row.getChildCount() - 1).getTranslationX(), 0.5f);
        assertTrue(opened.isEmpty());

        // Robolectric's network is not validated, so the adapter takes its offline branch.
        delete.performClick();

        assertEquals(0, adapter.getItemCount());
        MTDeletionModel deletion = MTDeletionData.getNextDeletion();
        assertEquals(CONTACT, deletion.getContact());
        assertEquals(DeletionType.CONVERSATION, deletion.getDeletionType());
        assertTrue(MessageData.getAllMessages(MessageModel.COLUMN_TIMESTAMP, Sort.ASCENDING).get(0).isFlaggedForDeletion());
    }

    @Test
    public void tapOpensTheConversationAndClearsItsUnreadCount() {
        drag(100, 100);

        assertEquals(1, opened.size());
        assertEquals(ChatsContainerFragment.CONVERSATION_TAG, opened.get(0).fragmentTag);
        assertEquals(CONTACT, opened.get(0).contactInfo.getContactDetail());
        assertEquals(0, message.getConversationUnreadCount());
    }
}
