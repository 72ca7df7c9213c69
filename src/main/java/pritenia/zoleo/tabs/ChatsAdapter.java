/*
 * Feeds a RecyclerView with one row per MessageModel, each row standing for a conversation with
 * one contact. data holds every entry and chatsListFiltered holds the rows shown; outside a search
 * both fields point to the same list, and the Filter swaps in a matching subset and sets
 * searchTerm for highlighting. updateData, add and addOrUpdateMessage change data and point the
 * shown list back at it. Binding picks the title, avatar, status icon and contact-type marker from
 * the model's type and status. Tapping a row clears its unread count and posts a
 * ChatsTransactionEvent that opens the conversation, while the delete icon drops the row and
 * either calls the server or queues the deletion.
 */
package pritenia.zoleo.tabs;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.ivbaranov.mli.MaterialLetterIcon;
import com.matrixxun.starry.badgetextview.MaterialBadgeTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import me.dorvilix.swipeactionview.SwipeActionView;
import me.dorvilix.swipeactionview.SwipeDirection;
import me.dorvilix.swipeactionview.SwipeGestureListener;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import pritenia.core.DateTimeUtils;
import pritenia.core.DeletionType;
import pritenia.core.L;
import pritenia.core.NetworkUtils;
import pritenia.core.PhoneUtils;
import pritenia.core.SettingsPrefs;
import pritenia.core.TextUtils;
import pritenia.core.ZoleoAccountNumberData;
import pritenia.core.message.MTDeletionData;
import pritenia.core.message.MTDeletionModel;
import pritenia.core.message.MessageComparator;
import pritenia.core.message.MessageData;
import pritenia.core.message.MessageModel;
import pritenia.core.message.MessageStatus;
import pritenia.core.message.MessageType;
import pritenia.rest.service.client.Api210RestClient;
import pritenia.zoleo.R;
import pritenia.zoleo.SOSEventType;
import pritenia.zoleo.events.ChatsTransactionEvent;
import pritenia.zoleo.events.UpdateTabMessageBadge;

public class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ViewHolder> implements Filterable {

    private static final String TAG = ChatsAdapter.class.getSimpleName();

    /**
     * Full list of entries. After updateData it is the caller's own list object, so changes made
     * by either side affect the same list.
     */
    private ArrayList<MessageModel> data = new ArrayList<>();
    /**
     * List the rows are drawn from. It is the same object as data unless a non-empty search built
     * a separate subset, and add tests the two by identity to tell which case holds.
     */
    private ArrayList<MessageModel> chatsListFiltered = new ArrayList<>();

    /**
     * Lower-cased query from the last published filter. It is null until updateData or a filter
     * sets it, and null or empty turns highlighting off.
     */
    private String searchTerm;
    private int searchTermHighlightColor;
    /**
     * Fixed titles for check-in and GEOS rows. Binding also writes them into the model's contact
     * name.
     */
    private String checkInTitle;
    private String geosTitle;
    private Context context;

    /**
     * sdf formats dates of messages not sent today, and sdfShort formats the time of today's
     * messages; both patterns come from DateTimeUtils for the default locale.
     */
    private SimpleDateFormat sdf;
    private SimpleDateFormat sdfShort;

    /**
     * Reads the colour and title strings once here, so binding does not look up resources for
     * every row.
     */
    public ChatsAdapter(Context context) {
        this.context = context;
        this.sdf = new SimpleDateFormat(DateTimeUtils.getBestDatePattern(Locale.getDefault(),"dd/MM/yyyy"), Locale.getDefault());
        this.sdfShort = new SimpleDateFormat(DateTimeUtils.getBestDatePattern(Locale.getDefault(),"h:mm a"), Locale.getDefault());
        searchTermHighlightColor = ContextCompat.getColor(context, R.color.colorAccent);
        checkInTitle = context.getString(R.string.messaging_title_checkin);
        geosTitle = context.getString(R.string.messaging_title_geos);
    }

    /**
     * Clears the search term and redraws every row. The list is stored by reference, not copied.
     */
    public void updateData(ArrayList<MessageModel> chatsList){
        this.searchTerm = "";
        this.data = chatsList;
        this.chatsListFiltered = data;
        notifyDataSetChanged();
    }

    /**
     * A model whose message id equals one already in data is ignored. Otherwise it is appended,
     * and the filter is reset to data. Without a search the new last index is the row to insert;
     * a search's subset is replaced by the whole list.
     */
    public void add(MessageModel model){
        for(MessageModel message : data){
            if(message.getMessageId() == model.getMessageId()){
                return;
            };
        }
        boolean wasFiltered = chatsListFiltered != data;
        data.add(model);
        this.chatsListFiltered = data;
        if (wasFiltered) {
            notifyDataSetChanged();
        } else {
            // With no search active the new entry is the last row. For example, with 5 rows before
            // the call it lands at index 5, and only that row is animated in.
            notifyItemInserted(chatsListFiltered.size() - 1);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.recycleritem_chats, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // position indexes the shown list, which during a search is a subset and not data.
        final MessageModel model = chatsListFiltered.get(position);
        // SOS events show a description from SOSEventType for the event type, not the message
        // text.
        if(model.getMessageType() == MessageType.SOS_EVENT) {
            holder.tvConversationDescription.setText(SOSEventType.getEventDescription(context, model.getSosEventType()));
        }else{
            holder.tvConversationDescription.setText(model.getTextAsString());
        }
        Date date = new Date(model.getTimestamp());

        // A message from today shows only its time, for example 3:05 PM, and an older one shows
        // its date.
        if(DateUtils.isToday(model.getTimestamp())) {
            holder.tvConversationDate.setText(sdfShort.format(date));
        }else {
            holder.tvConversationDate.setText(sdf.format(date));
        }

        // RECEIVED hides the status icon. Any status not listed here gets the sending icon.
        switch(model.getStatus()){
            case MessageStatus.SENT:
                holder.ivConversationStatus.setVisibility(View.VISIBLE);
                holder.ivConversationStatus.setImageResource(R.drawable.ic_zoleo_chat_sent);
                break;
            case MessageStatus.DELIVERED:
                holder.ivConversationStatus.setVisibility(View.VISIBLE);
                holder.ivConversationStatus.setImageResource(R.drawable.message_status_delivered_green);
                break;
            case MessageStatus.FAILED:
                holder.ivConversationStatus.setVisibility(View.VISIBLE);
                holder.ivConversationStatus.setImageResource(R.drawable.message_failed);
                break;
            case MessageStatus.RECEIVED:
                holder.ivConversationStatus.setVisibility(View.GONE);
                break;
            case MessageStatus.UNSENT:
                holder.ivConversationStatus.setVisibility(View.VISIBLE);
                holder.ivConversationStatus.setImageResource(R.drawable.ic_message_unsent);
                break;
            default:
                holder.ivConversationStatus.setVisibility(View.VISIBLE);
                holder.ivConversationStatus.setImageResource(R.drawable.ic_msg_status_sending_2px);
                break;
        }

        // Check-in, SOS and GEOS rows get a fixed title and icon with no type marker. Email and
        // all other types show the contact, with either a photo, a letter icon or a generic
        // picture.
        switch(model.getMessageType()){
            case MessageType.CHECKIN:
                holder.tvConversationTitle.setText(checkInTitle);
                holder.mliContact.setVisibility(View.INVISIBLE);
                holder.ivContactImage.setVisibility(View.VISIBLE);
                holder.ivContactImage.setImageResource(R.drawable.ic_icon_checkin_contact_blue);
                holder.ivContactType.setVisibility(View.GONE);
                // Writing the title into the model means a later row tap sends it in ContactInfo,
                // and the filter, which skips rows with a null name, can then match this row by
                // that title.
                model.setContactName(checkInTitle);
                break;
            case MessageType.SOS_EVENT:
            case MessageType.GEOS:
                holder.tvConversationTitle.setText(geosTitle);
                holder.mliContact.setVisibility(View.INVISIBLE);
                holder.ivContactImage.setVisibility(View.VISIBLE);
                holder.ivContactImage.setImageResource(R.drawable.ic_sos_ava);
                holder.ivContactType.setVisibility(View.GONE);
                model.setContactName(geosTitle);
                break;
            case MessageType.EMAIL:
                holder.ivContactType.setVisibility(View.VISIBLE);
                // With no name, the raw contact is shown as the title. The name becomes "" rather
                // than null, so the filter, which requires a non-null name, can still match this
                // row by its contact.
                if(model.getContactName() == null || model.getContactName().equals("")) {
                    model.setContactName("");
                    holder.tvConversationTitle.setText(model.getContact());
                    holder.mliContact.setVisibility(View.INVISIBLE);
                    holder.ivContactImage.setVisibility(View.VISIBLE);
                    holder.ivContactImage.setImageResource(R.drawable.contact_person);
                }else{
                    // A photo URI is loaded by Glide with a circle crop, a placeholder and full
                    // disk caching. Without one, a letter icon is built from the name.
                    if(model.getContactPhotoURI() != null) {
                        holder.mliContact.setVisibility(View.INVISIBLE);
                        holder.ivContactImage.setVisibility(View.VISIBLE);
                        Glide.with(context)
                                .load(model.getContactPhotoURI())
                                .apply(RequestOptions.circleCropTransform().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.contact_person))
                                .into(holder.ivContactImage);
                    }else{
                        holder.mliContact.setVisibility(View.VISIBLE);
                        holder.ivContactImage.setVisibility(View.INVISIBLE);
                        holder.mliContact.setLetter(model.getContactName());
                    }
                    holder.tvConversationTitle.setText(model.getContactName());
                }
                // Email rows always get the email marker, whatever the link state.
                holder.ivContactType.setImageResource(R.drawable.ind_email);
                break;
            default:
                holder.ivContactType.setVisibility(View.VISIBLE);
                if(model.getContactName() == null || model.getContactName().equals("")) {
                    model.setContactName("");
                    holder.tvConversationTitle.setText(model.getContact());
                    holder.mliContact.setVisibility(View.INVISIBLE);
                    holder.ivContactImage.setVisibility(View.VISIBLE);
                    holder.ivContactImage.setImageResource(R.drawable.contact_person);
                }else{
                    if(model.getContactPhotoURI() != null) {
                        holder.mliContact.setVisibility(View.INVISIBLE);
                        holder.ivContactImage.setVisibility(View.VISIBLE);
                        Glide.with(context)
                                .load(model.getContactPhotoURI())
                                .apply(RequestOptions.circleCropTransform().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.contact_person))
                                .into(holder.ivContactImage);
                    }else{
                        holder.mliContact.setVisibility(View.VISIBLE);
                        holder.ivContactImage.setVisibility(View.INVISIBLE);
                        holder.mliContact.setLetter(model.getContactName());
                    }
                    holder.tvConversationTitle.setText(model.getContactName());
                }
                // Unlinked, every non-email row shows the app marker. Linked, the marker depends
                // on whether ZoleoAccountNumberData reports the app for this contact's number, and
                // falls back to SMS otherwise.
                if(!SettingsPrefs.isLinked()){
                    holder.ivContactType.setImageResource(R.drawable.ind_app);
                }else {
                    if(ZoleoAccountNumberData.getZoleoAppStatusByPhoneNumber(model.getContact())){
                        holder.ivContactType.setImageResource(R.drawable.ind_app);
                    }else{
                        holder.ivContactType.setImageResource(R.drawable.ind_sms);
                    }
                }
                break;
        }
        holder.mbUnread.setBadgeCount(model.getConversationUnreadCount(), true);

        // Only the title is highlighted, and this runs after every branch above has set the title
        // text.
        if(searchTerm != null && !searchTerm.equals("")) {
            TextUtils.setHighLightedText(holder.tvConversationTitle, searchTerm, searchTermHighlightColor);
        }

        // Holders are reused, so a row left swiped open by an earlier bind is moved back before
        // the new listeners are set.
        holder.swipeView.animateToOriginalPosition();

        holder.swipeView.setSwipeGestureListener(new SwipeGestureListener() {
            @Override public boolean onSwipedLeft(@NotNull SwipeActionView swipeActionView) { return false; }
            @Override public boolean onSwipedRight(@NotNull SwipeActionView swipeActionView) { return false; }
        });

        // The listener captures the bound model, not the position, so it deletes this entry even
        // if rows shift before the tap.
        holder.ivDeleteConversation.setOnClickListener(v -> {
            deleteConversation(model);
        });

        // Right swipes are switched off on every bind, because the holder may be reused from any
        // row.
        holder.swipeView.setDirectionEnabled(SwipeDirection.Right, false);

        // The tap zeroes the unread count in the model and redraws the row at its current adapter
        // position. The event then carries CONVERSATION_TAG and the contact details, which
        // ChatsContainerFragment uses to show the conversation.
        holder.swipeView.setOnClickListener(v -> {
            L.d(TAG,"Opening conversation for contact: " + model.getContact());
            model.setConversationUnreadCount(0);
            notifyItemChanged(holder.getAdapterPosition());
            EventBus.getDefault().post(new ChatsTransactionEvent(ChatsContainerFragment.CONVERSATION_TAG, new ContactInfo(model.getContactName(), model.getContact(), model.getContactPhotoURI(), model.getMessageType())));
        });
    }

    /**
     * The row is removed from data and from the shown list whether or not a network is
     * available. Online, the server delete is requested right away. Offline, the conversation is
     * flagged locally, a deletion is queued, and the tab badge gets the recomputed unread total.
     */
    private void deleteConversation(MessageModel messageModel) {
        L.v(TAG,"Deleting conversation for: " + messageModel.getContact());
        if(NetworkUtils.isNetworkAvailable(context)) {
            // When both fields hold the same list, the second remove finds nothing left to remove
            // for a single matching entry.
            data.remove(messageModel);
            chatsListFiltered.remove(messageModel);
            notifyDataSetChanged();
            // The server conversation is identified by the messaging account device id from
            // SettingsPrefs and the contact.
            Api210RestClient.getInstance(context).deleteConversation(SettingsPrefs.messagingAccountDeviceId, messageModel.getContact());
        }else{
            L.v(TAG,"No internet, queueing " + messageModel.getContact());
            data.remove(messageModel);
            chatsListFiltered.remove(messageModel);
            notifyDataSetChanged();
            // The local messages for this contact are flagged as deleted rather than removed. The
            // queued deletion carries the direction, contact and server message id for later
            // sending.
            MessageData.setFlaggedAsDeletedByContact(messageModel.getContact(),true);
            MTDeletionData.addDeletion(new MTDeletionModel(DeletionType.CONVERSATION, messageModel.getDirection(), messageModel.getContact(), null, messageModel.getServerMessageId()));
            EventBus.getDefault().post(new UpdateTabMessageBadge(MessageData.getTotalUnreadCount()));
        }
    }

    /**
     * The id is the shown row's timestamp plus its sender's hash, for example 1000 + 42 = 1042. An
     * index past the shown list gets the RecyclerView default.
     */
    @Override
    public long getItemId(int position) {
        if(chatsListFiltered == null){
            return super.getItemId(position);
        } else {
            if(chatsListFiltered.size() > position)
                return chatsListFiltered.get(position).getTimestamp() + chatsListFiltered.get(position).getSender().hashCode();
            else
                return super.getItemId(position);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the shown rows, not data.
        return chatsListFiltered == null ? 0 : chatsListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call, and it reads data at the moment filtering runs.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Runs on a worker thread, so the term and the list are kept in locals here and
                // only publishResults sets the fields onBindViewHolder reads.
                String searchTerm = charSequence.toString().toLowerCase(Locale.getDefault());
                ArrayList<MessageModel> chatsListFiltered;

                // An empty term shows data itself, the same object, so add afterwards sees no
                // search as active.
                if (searchTerm.isEmpty()) {
                    chatsListFiltered = data;
                } else {
                    ArrayList<MessageModel> filteredList = new ArrayList<>();
                    for (MessageModel row : data) {
                        // A row matches only if its name is non-null, and then only if the name
                        // contains the term, or the contact contains it, or, when PhoneUtils
                        // treats the raw query as a number, the contact contains the term after
                        // PhoneUtils adds a country prefix. For example, "ann" matches the name
                        // "Joanna".
                        if(row.getContactName() != null && (row.getContactName().toLowerCase(Locale.getDefault()).contains(searchTerm)
                                || (row.getContact() != null && row.getContact().toLowerCase(Locale.getDefault()).contains(searchTerm))
                                || (row.getContact() != null && PhoneUtils.isNumber((String) charSequence) && row.getContact()
                                .toLowerCase(Locale.getDefault()).contains(PhoneUtils.applyCountryPrefix(searchTerm))))) {
                            filteredList.add(row);
                        }
                    }

                    chatsListFiltered = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = chatsListFiltered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the shown list and the highlighted term, and redraws every row.
                searchTerm = charSequence.toString().toLowerCase(Locale.getDefault());
                // The value is the list built in performFiltering, which is either data itself or
                // a new subset.
                chatsListFiltered = (ArrayList<MessageModel>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * The first entry whose contact equals the model's, ignoring case, is replaced; otherwise the
     * model is appended. For example, "ABC" replaces an entry stored under "abc". Every entry in
     * data needs a non-null contact for this comparison to work.
     */
    public void addOrUpdateMessage(MessageModel model){
        if(data != null) {
            boolean contactExists = false;
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).getContact().equalsIgnoreCase(model.getContact())) {
                    data.set(i, model);
                    contactExists = true;
                    break;
                }
            }
            if (!contactExists){
                data.add(model);
            }
            // Sorting after the change moves an updated or new entry to its place under
            // MessageComparator, rather than leaving it at its old index or at the end.
            Collections.sort(data, new MessageComparator());
            // Any search subset is dropped, so the full sorted list is shown and redrawn.
            this.chatsListFiltered = data;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up each row's views once per inflated row, so later binds reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final SwipeActionView swipeView;
        public final ImageView ivDeleteConversation;
        public final TextView tvConversationTitle;
        public final TextView tvConversationDescription;
        public final TextView tvConversationDate;
        public final ConstraintLayout clConversationList;

        public final ImageView ivConversationStatus;

        public final MaterialLetterIcon mliContact;
        public final ImageView ivContactImage;

        public final ImageView ivContactType;

        public final MaterialBadgeTextView mbUnread;

        public ViewHolder(View v) {
            super(v);
            swipeView = v.findViewById(R.id.swipeView);
            ivDeleteConversation = v.findViewById(R.id.ivDeleteConversation);
            tvConversationTitle = v.findViewById(R.id.tvConversationTitle);
            tvConversationDescription = v.findViewById(R.id.tvConversationDescription);
            tvConversationDate = v.findViewById(R.id.tvSentMessageDate);
            clConversationList = v.findViewById(R.id.clConversationList);
            ivConversationStatus = v.findViewById(R.id.ivConversationStatus);
            mliContact = v.findViewById(R.id.mliContact);
            ivContactImage = v.findViewById(R.id.ivContactImage);
            ivContactType = v.findViewById(R.id.ivContactType);
            mbUnread = v.findViewById(R.id.mbUnread);
        }
    }
}
