/*
 * Feeds a RecyclerView with one row per MessageModel in a conversation. Each row is either an SOS
 * event banner or a chat bubble whose side, background and text colour depend on the message type,
 * sender and status, with status, transport and location icons around it. The backing list is
 * either swapped whole by updateData or changed in place by add, remove, the status updaters and
 * deleteMessage, each sending the narrowest change notification it can. A long press opens a
 * delete, copy and retry menu. Deleting removes the row at once, then deletes each stored part
 * remotely, or flags it locally and queues it when offline or without a server id.
 */
package pritenia.zoleo.tabs;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.dorvilix.swipeactionview.SwipeActionView;
import me.dorvilix.swipeactionview.SwipeDirection;
import me.dorvilix.swipeactionview.SwipeGestureListener;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import pritenia.core.DateTimeUtils;
import pritenia.core.DeletionType;
import pritenia.core.Events.UserAlertEvent;
import pritenia.core.L;
import pritenia.core.MessageDirection;
import pritenia.core.NetworkUtils;
import pritenia.core.SettingsPrefs;
import pritenia.core.message.MTDeletionData;
import pritenia.core.message.MTDeletionModel;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.core.message.MessageStatus;
import pritenia.core.message.MessageTransport;
import pritenia.core.message.MessageType;
import pritenia.rest.core.RestCode;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.zoleo.MessageUtils;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSEventType;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ViewHolder> {

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    /**
     * Held by reference: updateData stores the caller's list itself, so later add, remove and
     * delete calls change that same list object.
     */
    private ArrayList<MessageModel> data = new ArrayList<>();
    /**
     * Used for strings, colours, the clipboard service, starting the maps activity and obtaining
     * the REST client, so it must outlive the adapter's use.
     */
    private Context context;

    /**
     * Row date and SOS banner date formats, each built once from a skeleton pattern adjusted for
     * the default locale at construction.
     */
    private SimpleDateFormat sdf;
    private SimpleDateFormat sdfGEOSEvent;

    /**
     * Bubble colours are resolved once here rather than on every bind.
     */
    private int colourChatReceived;
    private int colourChatGeos;
    private int colourChatCheckin;
    private int colourChatZoleo;
    private int colourChatSMSEmail;

    /**
     * Light text goes on own and check-in bubbles, dark text on received bubbles.
     */
    private int textColourLight;
    private int textColourDark;

    public ConversationAdapter(Context context) {
        this.context = context;
        this.sdf = new SimpleDateFormat(DateTimeUtils.getBestDatePattern(Locale.getDefault(), "E, dd MMM hh:mm aa"), Locale.getDefault());
        this.sdfGEOSEvent = new SimpleDateFormat(DateTimeUtils.getBestDatePattern(Locale.getDefault(), "dd/MM/yyyy hh:mmaa"), Locale.getDefault());

        colourChatReceived = ContextCompat.getColor(context, R.color.colorChatReceived);
        colourChatGeos = ContextCompat.getColor(context, R.color.colorGEOSConversation);
        colourChatCheckin = ContextCompat.getColor(context, R.color.colorCheckInConversation);
        colourChatZoleo = ContextCompat.getColor(context, R.color.colorChatZoleo);
        colourChatSMSEmail = ContextCompat.getColor(context, R.color.colorChatSMSEmail);

        textColourLight = ContextCompat.getColor(context, R.color.text_color_primary_light);
        textColourDark = ContextCompat.getColor(context, R.color.text_color_primary);
    }

    public void updateData(ArrayList<MessageModel> messages) {
        // A null list fails here on messages.size() before anything is replaced.
        L.d(TAG, "Updating dataset from " + data.size() + " to " + messages.size());
        data = messages;
        // A full refresh, because no per-item difference between the old and new lists is worked
        // out.
        notifyDataSetChanged();
    }

    /**
     * Appends a single message unless a row with the same message id is already shown; a duplicate
     * id returns without any notification.
     */
    public void add(MessageModel message) {
        //only add the message if new
        for (MessageModel m : data) {
            if (m.getMessageId() == message.getMessageId()) {
                L.d(TAG, "Message id already exists in adapter, skipping add and notify: " + message.getMessageId());
                return;
            }
        }

        L.d(TAG, "Added message with id: " + message.getMessageId());

        // The new item is the last one, so its index is size - 1; with 4 rows it is inserted at
        // index 4.
        data.add(message);
        notifyItemInserted(data.size() - 1);
    }

    /**
     * Adds a message split into parts as one row. Only the first part's id is checked for
     * duplicates, so the array must be non-empty and its first element non-null.
     */
    public void add(MessageModel[] messageModels) {
        //only add the message if new
        for (MessageModel m : data) {
            if (m.getMessageId() == messageModels[0].getMessageId()) {
                L.d(TAG, "Message id already exists in adapter, skipping add and notify: " + messageModels[0].getMessageId());
                return;
            }
        }

        // The row shows the stored MO message found by the first part's type and timestamp, not
        // the passed part itself.
        MessageModel message = MessageData.getMOMessageByTypeAndTimestamp(messageModels[0].getMessageType(), messageModels[0].getTimestamp());

        L.d(TAG, "Added message with id: " + message.getMessageId());

        // Appends the text bytes of each later part in array order onto the stored message,
        // skipping null slots; with parts [p0, p1, null, p3], the bytes of p1 then p3 are added.
        for (int i = 1; i < messageModels.length; i++) {
            if (messageModels[i] != null)
                message.setTextBytes(message.getTextBytes(), messageModels[i].getTextBytes());
        }

        data.add(message);
        notifyItemInserted(data.size() - 1);
    }

    /**
     * Changes no data itself; it only redraws a row whose model was already changed. The id loop
     * decides whether to notify, while indexOf, which uses equals, picks the row position.
     */
    public void updateMessageTextAndStatus(MessageModel messageModel) {
        L.v(TAG, "updating message text and status for: " + messageModel.getMessageId() + ", text: " + messageModel.getTextBytes());
        for (MessageModel m : data) {
            if (m.getMessageId() == messageModel.getMessageId()) {
                notifyItemChanged(data.indexOf(messageModel));
                return;
            }
        }
    }

    /**
     * Only the first row with a matching id is updated. The model is changed in place before
     * notifying, so the rebind shows the new status icon.
     */
    public void updateMessageStatus(int messageId, int status) {
        L.v(TAG, "updating message status for: " + messageId + ", to: " + status);
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).getMessageId() == messageId) {
                    data.get(i).setStatus(status);
                    notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    /**
     * Matches on both timestamp and sender. The timestamp string is parsed for every row, so a
     * non-numeric value throws NumberFormatException as soon as the list is non-empty.
     */
    public void updateMessageStatus(String sender, String timestamp, int status) {
        L.v(TAG, "updating message status for: " + sender + ", at: " + timestamp + ", to: " + status);
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).getTimestamp() == Long.parseLong(timestamp) && data.get(i).getSender().equals(sender)) {
                    data.get(i).setStatus(status);
                    notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Not attached to the parent here, because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycleritem_conversation, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The click and menu lambdas below capture this message, not
        // a position, so they act on the right item even after the list shifts.
        MessageModel message = this.data.get(position);

        // Rows are recycled, so every view touched below is set on each bind rather than only when
        // it differs from the default.
        holder.tvMessage.setText(message.getTextAsString());
        holder.tvMessageDate.setText(sdf.format(new Date(message.getTimestamp())));
        // Hidden by default and shown again only for OBTAINING_LOCATION.
        holder.progressLocation.setVisibility(View.GONE);

        //status
        switch (message.getStatus()) {
            case MessageStatus.FAILED:
                holder.ivMessageStatus.setImageResource(R.drawable.message_failed);
                holder.ivMessageStatus.setContentDescription(context.getText(R.string.message_text_failedToSend));
                holder.ivMessageStatus.setTag("Failed to send");
                break;
            case MessageStatus.SENT:
                holder.ivMessageStatus.setImageResource(R.drawable.ic_zoleo_chat_sent);
                holder.ivMessageStatus.setContentDescription(context.getText(R.string.message_text_sent));
                holder.ivMessageStatus.setTag("Sent");
                break;
            case MessageStatus.DELIVERED:
                holder.ivMessageStatus.setImageResource(R.drawable.message_status_delivered_green);
                holder.ivMessageStatus.setContentDescription(context.getText(R.string.message_text_delivered));
                holder.ivMessageStatus.setTag("Delivered");
                break;
            case MessageStatus.OBTAINING_LOCATION:
                holder.ivMessageStatus.setImageResource(R.drawable.ic_msg_status_sending_2px);
                holder.progressLocation.setVisibility(View.VISIBLE);
                holder.ivMessageStatus.setContentDescription(context.getText(R.string.message_text_waitingForLocation));
                holder.ivMessageStatus.setTag("Waiting for location");
                break;
            case MessageStatus.UNSENT:
                holder.ivMessageStatus.setImageResource(R.drawable.ic_message_unsent);
                holder.ivMessageStatus.setContentDescription(context.getText(R.string.message_text_sending));
                holder.ivMessageStatus.setTag("Unsent");
                break;
            // Any status not listed, including RECEIVED, gets the sending icon; received rows then
            // hide it in the last bubble branch.
            default:
                holder.ivMessageStatus.setImageResource(R.drawable.ic_msg_status_sending_2px);
                holder.ivMessageStatus.setContentDescription(context.getText(R.string.message_text_sending));
                holder.ivMessageStatus.setTag("Sending");
                break;
        }

        //Display correct bubble
        if (message.getMessageType() == MessageType.CHECKIN) {
            holder.llSentBubbleWrap.setVisibility(View.VISIBLE);
            holder.flGEOSEvent.setVisibility(View.GONE);

            holder.blSentMessage.setBackgroundResource(R.drawable.chat_bubble_checkin);
            holder.tvMessage.setTextColor(textColourLight);
            holder.ivMessageStatus.setVisibility(View.VISIBLE);
            holder.llSentBubbleWrap.setGravity(Gravity.END);
        } else if (message.getMessageType() == MessageType.SOS_EVENT) {
            // SOS events replace the whole bubble with the banner, which shows the event time and
            // the description for its event type.
            holder.llSentBubbleWrap.setVisibility(View.GONE);
            holder.flGEOSEvent.setVisibility(View.VISIBLE);

            holder.tvGEOSEventDescription.setText(context.getString(R.string.sosEvent_format_eventMessageFormat,
                    sdfGEOSEvent.format(new Date(message.getTimestamp())),
                    SOSEventType.getEventDescription(context, message.getSosEventType())));
        } else if (message.getSender().equals(SettingsPrefs.myAppId) && message.getStatus() != MessageStatus.RECEIVED) { //sent by this app and not received
            holder.llSentBubbleWrap.setVisibility(View.VISIBLE);
            holder.flGEOSEvent.setVisibility(View.GONE);

            holder.tvMessage.setTextColor(textColourLight);
            holder.ivMessageStatus.setVisibility(View.VISIBLE);

            //set correct background based on type of message
            switch (message.getMessageType()) {
                case MessageType.APP2APP:
                    holder.blSentMessage.setBackgroundResource(R.drawable.chat_bubble_zoleo);
                    break;
                case MessageType.SMS:
                case MessageType.EMAIL:
                    holder.blSentMessage.setBackgroundResource(R.drawable.chat_bubble_smsemail);
                    break;
                case MessageType.GEOS:
                    holder.blSentMessage.setBackgroundResource(R.drawable.chat_bubble_geos);
                    break;
            }

            // Own messages sit at the end edge; received ones use START below, so the same bubble
            // views serve both sides.
            holder.llSentBubbleWrap.setGravity(Gravity.END);
        } else {
            holder.llSentBubbleWrap.setVisibility(View.VISIBLE);
            holder.flGEOSEvent.setVisibility(View.GONE);

            holder.blSentMessage.setBackgroundResource(R.drawable.chat_bubble_received);
            holder.llSentBubbleWrap.setGravity(Gravity.START);
            holder.ivMessageStatus.setVisibility(View.GONE);
            holder.tvMessage.setTextColor(textColourDark);
        }

        //transport
        if (message.getTransport() == MessageTransport.SATELLITE) {
            if (message.getStatus() == MessageStatus.RECEIVED) {
                holder.ivReceivedTransport.setVisibility(View.VISIBLE);
                holder.ivSentTransport.setVisibility(View.GONE);
            } else {
                holder.ivSentTransport.setVisibility(View.VISIBLE);
                holder.ivReceivedTransport.setVisibility(View.GONE);
            }
        } else {
            holder.ivSentTransport.setVisibility(View.GONE);
            holder.ivReceivedTransport.setVisibility(View.GONE);

        }

        //location?
        if (message.getLongitude() != null && message.getLatitude() != null) {
            //set correct icon side
            if (message.getDirection() == MessageDirection.MO_MESSAGE) {
                holder.ivSentLocation.setVisibility(View.VISIBLE);
                holder.ivReceivedLocation.setVisibility(View.GONE);

            } else {
                holder.ivReceivedLocation.setVisibility(View.VISIBLE);
                holder.ivSentLocation.setVisibility(View.GONE);
            }

            //setting clickable
            holder.swipeView.setOnClickListener(v -> {

                try {
                    // Locale.ENGLISH keeps a dot as the decimal separator, so the geo URI stays
                    // parseable in any locale. With latitude 45.5 and longitude -63.2 this gives
                    // geo:45.500000,-63.200000?q=45.500000,-63.200000.
                    String location = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f", message.getLatitude(), message.getLongitude(), message.getLatitude(), message.getLongitude());

                    L.i(TAG, "Opening maps with coords: " + location);

                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
                } catch (ActivityNotFoundException ex) {
                    EventBus.getDefault().post(new UserAlertEvent(context.getString(R.string.title_text_error), context.getString(R.string.messaging_error_noMapsAppFound)));
                }
            });
        } else {
            holder.ivSentLocation.setVisibility(View.GONE);
            holder.ivReceivedLocation.setVisibility(View.GONE);
            // Clears any click listener left from an earlier bind of this recycled holder that had
            // a location.
            holder.llSentBubbleWrap.setOnClickListener(null);
            holder.swipeView.setOnClickListener(null);
        }

        // Rebuilds the popup on every long press, so the retry item reflects the message status at
        // that moment.
        holder.swipeView.setOnLongClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(context, holder.tvMessage);
            popupMenu.inflate(R.menu.menu_message);

            //hide retry button on checkin
            if (message.getStatus() == MessageStatus.FAILED && message.getMessageType() != MessageType.CHECKIN) {
                popupMenu.getMenu().findItem(R.id.action_retry).setVisible(true);
            } else {
                popupMenu.getMenu().findItem(R.id.action_retry).setVisible(false);
            }

            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.action_delete: {
                        deleteMessage(message);
                        break;
                    }
                    case R.id.action_copy: {
                        // A null clipboard service leads to an error alert instead of a copy.
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText(context.getText(R.string.app_name), message.getTextAsString()));

                            Toast.makeText(context, context.getText(R.string.messaging_text_copied), Toast.LENGTH_SHORT).show();
                        } else {
                            EventBus.getDefault().post(new UserAlertEvent(context.getString(R.string.title_text_error), context.getString(R.string.message_text_unableToCopy)));
                        }
                        break;
                    }
                    case R.id.action_retry: {
                        // Resending is handed to MessageUtils with the captured message.
                        MessageUtils.resendMOMessage(context, message);
                        break;
                    }
                }

                return false;
            });
            popupMenu.show();

            return false;
        });

        // Resets any swipe offset a recycled holder kept from its previous row.
        holder.swipeView.animateToOriginalPosition();

        // Both swipe callbacks return false and do nothing else.
        holder.swipeView.setSwipeGestureListener(new SwipeGestureListener() {
            @Override
            public boolean onSwipedLeft(@NotNull SwipeActionView swipeActionView) {
                return false;
            }

            @Override
            public boolean onSwipedRight(@NotNull SwipeActionView swipeActionView) {
                return false;
            }
        });

        // SOS events cannot be swiped left, so their delete button cannot be reached that way; all
        // other rows can.
        if (message.getMessageType() == MessageType.SOS_EVENT) {
            holder.swipeView.setDirectionEnabled(SwipeDirection.Left, false);
        } else {
            holder.swipeView.setDirectionEnabled(SwipeDirection.Left, true);
        }

        // The delete button uses the same cascade as the menu's delete item.
        holder.ivDeleteMessage.setOnClickListener(view -> deleteMessage(message));

        // Right swipe is turned off for every row.
        holder.swipeView.setDirectionEnabled(SwipeDirection.Right, false);
    }

    /*
    Delete cascades for all matching parts of this message
     */
    private void deleteMessage(final MessageModel message) {
        L.v(TAG, "Deleting message with server id: " + message.getServerMessageId() + ", messageid: " + message.getMessageId() + "| " + message.getSender() + "->" + message.getTextBytes());

        //update adapter
        data.remove(message);
        notifyDataSetChanged();

        //update remote and local data
        for (MessageModel childMessage : MessageData.getAllPartsOfMessage(message)) {
            // Offline, or with no server id yet, the part is flagged as deleted in the database
            // and a MESSAGE deletion is queued with its direction, local id and possibly null
            // server id.
            if (!NetworkUtils.isNetworkAvailable(context) || childMessage.getServerMessageId() == null) {
                L.v(TAG, "No internet or no serverMessageId, queueing " + childMessage.getServerMessageId());
                //flag the message as deleted in the DB
                MessageData.setFlaggedAsDeletedByMessageId(childMessage.getMessageId(), true);
                //queue the deletion
                MTDeletionData.addDeletion(new MTDeletionModel(DeletionType.MESSAGE, childMessage.getDirection(), null, childMessage.getMessageId(), childMessage.getServerMessageId()));
            } else {
                // Online parts with a server id are deleted through the REST client: the MT
                // messages endpoint for RECEIVED parts and the MO endpoint for any other status.
                Api210RestClient.getInstance(context).deleteMessage(SettingsPrefs.messagingAccountDeviceId, childMessage.getStatus() == MessageStatus.RECEIVED ? RestCode.MTMESSAGES : RestCode.MOMESSAGES, childMessage.getServerMessageId());
            }
        }
    }

    /**
     * Uses the message id as the item id for positions inside the list. Out-of-range positions are
     * logged and fall back to the base adapter's value, which is RecyclerView.NO_ID.
     */
    @Override
    public long getItemId(int position) {
        if (data != null && data.size() > position) {
            return data.get(position).getMessageId();
        } else {
            L.e(TAG, "Position [" + position + "] outside of data size: " + (data != null ? data.size() : 0));
            return super.getItemId(position);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void remove(MessageModel messageToDelete) {
        // The index is taken before removal so the notification gets the old position. A message
        // not in the list gives -1 here.
        int index = this.data.indexOf(messageToDelete);
        this.data.remove(messageToDelete);
        notifyItemRemoved(index);
    }

    //region View Holder

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final SwipeActionView swipeView;
        public final ImageView ivDeleteMessage;
        public final LinearLayout llSentBubbleWrap;
        public final FrameLayout blSentMessage;
        public final TextView tvMessage;
        public final TextView tvMessageDate;
        public final ImageView ivMessageStatus;
        public final ImageView ivSentLocation;
        public final ImageView ivReceivedLocation;
        public final ImageView ivSentTransport;
        public final ImageView ivReceivedTransport;
        public final ProgressBar progressLocation;
        public final FrameLayout flGEOSEvent;
        public final TextView tvGEOSEventDescription;

        public ViewHolder(View v) {
            super(v);

            swipeView = v.findViewById(R.id.swipeView);
            ivDeleteMessage = v.findViewById(R.id.ivDeleteMessage);
            llSentBubbleWrap = v.findViewById(R.id.llSentBubbleWrap);
            blSentMessage = v.findViewById(R.id.blSentMessage);
            tvMessage = v.findViewById(R.id.tvSentMessage);
            tvMessageDate = v.findViewById(R.id.tvSentMessageDate);
            ivMessageStatus = v.findViewById(R.id.ivSentMessageStatus);
            ivSentLocation = v.findViewById(R.id.ivSentLocation);
            ivReceivedLocation = v.findViewById(R.id.ivReceivedLocation);
            ivSentTransport = v.findViewById(R.id.ivSentTransport);
            ivReceivedTransport = v.findViewById(R.id.ivReceivedTransport);

            progressLocation = v.findViewById(R.id.progressLocation);
            flGEOSEvent = v.findViewById(R.id.flGEOSEvent);
            tvGEOSEventDescription = v.findViewById(R.id.tvGEOSEventDescription);
        }
    }
    //endregion
}
