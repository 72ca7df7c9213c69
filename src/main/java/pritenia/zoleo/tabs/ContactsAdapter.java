/*
 * Shows a list of contacts in a RecyclerView, with text search, a tab-based type filter and
 * section letters for a fast scroller. updateData replaces both the full list and the shown list.
 * The Filter from getFilter builds a new shown list from the full list off the main thread.
 * publishResults then stores the term, may put an extra row built from the term at the top, and
 * refreshes the list. setContactFilter changes the tab and runs the filter again with the stored
 * term. Binding reads only the filtered list, and tapping a row posts an EventBus event that opens
 * a conversation or shows an error alert.
 */
package pritenia.zoleo.tabs;

import android.content.Context;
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
import com.l4digital.fastscroll.FastScroller;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import pritenia.core.Events.UserAlertEvent;
import pritenia.core.L;
import pritenia.core.PhoneUtils;
import pritenia.core.SettingsPrefs;
import pritenia.core.TextUtils;
import pritenia.core.message.MessageType;
import pritenia.zoleo.R;
import pritenia.zoleo.events.ChatsTransactionEvent;
import pritenia.zoleo.utils.ContactUtils;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> implements Filterable, FastScroller.SectionIndexer {

    private static final String TAG = "ContactsAdapter";

    /**
     * Used for the color lookups, Glide loads, string resources and error text.
     */
    private Context context;
    /**
     * Full contact list and the only source the Filter searches; it is never changed here, only
     * replaced by updateData.
     */
    private List<ContactItem> data = new ArrayList<ContactItem>();

    /**
     * Rows actually shown. Every read (count, bind, ids, section letters) goes through this list.
     * After updateData it is the same object as data. After filtering it is a new list, so adding
     * the extra search row never alters data.
     */
    private List<ContactItem> contactsListFiltered = new ArrayList<>();
    /**
     * Last published term, lower-cased; empty after updateData. Binding compares it with row 0 to
     * spot the extra row and uses it for highlighting.
     */
    private String searchTerm = "";
    /**
     * One of the ContactFilter tab positions. Both isCurrentContactFilterType overloads switch on
     * it, and any value other than the three named tabs counts as all.
     */
    private int contactFilter = ContactFilter.ALL_TAB_POSITION;

    /**
     * Colors are resolved once in the constructor, so binding only assigns stored ints.
     */
    private int zoleoContactBackgroundColor;
    private int normalContactBackgroundColor;
    private int searchTermHighlightColor;
    private int searchTermHighlightColorZoleoContact;
    private int textColorBlack;
    private int textColorWhite;

    public ContactsAdapter(Context context) {
        this.context = context;
        zoleoContactBackgroundColor = ContextCompat.getColor(context, R.color.colorZoleoContact);
        normalContactBackgroundColor = ContextCompat.getColor(context, R.color.colorNormalConversation);
        searchTermHighlightColor = ContextCompat.getColor(context, R.color.colorAccent);
        searchTermHighlightColorZoleoContact = ContextCompat.getColor(context, R.color.colorContactsSearchHighlight);
        textColorBlack = ContextCompat.getColor(context, R.color.text_color_primary);
        textColorWhite = ContextCompat.getColor(context, R.color.white);
    }

    /**
     * Shows the given list as is and clears the term without running the Filter, so contactFilter
     * is applied only the next time filtering runs, e.g. through setContactFilter.
     */
    public void updateData(List<ContactItem> contacts) {
        searchTerm = "";
        data = contacts;
        contactsListFiltered = contacts;
        this.notifyDataSetChanged();
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycleritem_contact, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Positions beyond the filtered list are logged and left unbound rather than throwing.
        if (position < contactsListFiltered.size()) {
            final ContactItem item = contactsListFiltered.get(position);

            holder.tvContactDisplayName.setText(item.getDisplayName());

            // Both branches set every color because recycled holders keep the colors of the row
            // they showed before.
            if (item.isZoleoAccount()) {
                holder.clContact.setBackgroundColor(zoleoContactBackgroundColor);
                holder.tvContactDetail.setTextColor(textColorWhite);
                holder.tvLabel.setTextColor(textColorWhite);
                holder.tvContactDisplayName.setTextColor(textColorWhite);
            } else {
                holder.clContact.setBackgroundColor(normalContactBackgroundColor);
                holder.tvContactDetail.setTextColor(textColorBlack);
                holder.tvLabel.setTextColor(textColorBlack);
                holder.tvContactDisplayName.setTextColor(textColorBlack);
            }

            // The detail line prefers a non-empty email and otherwise shows the phone number,
            // which may itself be null.
            if (item.getEmailAddress() != null && !item.getEmailAddress().equals("")) {
                holder.tvContactDetail.setText(item.getEmailAddress());
            } else {
                holder.tvContactDetail.setText(item.getPhoneNumber());
            }

            if (item.getLabel() != null && !item.getLabel().equals("")) {
                holder.tvLabel.setVisibility(View.VISIBLE);
                holder.tvLabel.setText(item.getLabel());
            } else {
                holder.tvLabel.setVisibility(View.GONE);
            }

            // With a photo URI, Glide loads a circle-cropped image and the letter icon is removed
            // from layout. Without one, the letter icon shows the display name and the image view
            // is only hidden.
            if (item.getPhotoUri() != null) {
                holder.mliContact.setVisibility(View.GONE);
                holder.ivContactImage.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(item.getPhotoUri())
                        .apply(RequestOptions.circleCropTransform()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.ic_contact_placeholder))
                        .into(holder.ivContactImage);
            } else {
                holder.mliContact.setVisibility(View.VISIBLE);
                holder.ivContactImage.setVisibility(View.INVISIBLE);
                holder.mliContact.setLetter(item.getDisplayName());
            }

            holder.clContact.setOnClickListener(v -> {
                // A chat opens when the email is null, empty or valid. The chat target is the
                // email, or the phone number when the email is null or empty.
                if ((item.getEmailAddress() == null || item.getEmailAddress().equals("")) || ContactUtils.isValidEmailAddress(item.getEmailAddress())) {
                    // The message type is derived from the phone, email and account flag together,
                    // so it matches the target chosen for the conversation.
                    EventBus.getDefault().post(new ChatsTransactionEvent(ChatsContainerFragment.CONVERSATION_TAG,
                            new ContactInfo(item.getDisplayName(), item.getEmailAddress() == null || item.getEmailAddress().equals("") ? item.getPhoneNumber() : item.getEmailAddress(), item.getPhotoUri(), MessageType.determineDBMessageTypeFromContactDetail(item.getPhoneNumber(), item.getEmailAddress(), item.isZoleoAccount()))));
                }
                else {
                    // Posted sticky, so EventBus also delivers the alert to a subscriber that
                    // registers after the tap.
                    EventBus.getDefault().postSticky(new UserAlertEvent(context.getString(R.string.title_text_error), context.getString(R.string.contact_text_pleaseEnterValidEmail)));
                }
            });

            // Row 0 becomes the "use this contact" entry when its display name equals the current
            // search term and it has no label (loaded contacts always have one), which is how the
            // row inserted by publishResults is recognised.
            if (holder.getAdapterPosition() == 0 && contactsListFiltered != null && contactsListFiltered.size() > 0 && searchTerm.equals(contactsListFiltered.get(0).getDisplayName()) && contactsListFiltered.get(0).getLabel() == null) {
                holder.mliContact.setLetter("+");
                holder.tvContactDisplayName.setText(context.getString(R.string.contact_text_useThisContact));
            } else if (searchTerm != null && !searchTerm.equals("") && contactsListFiltered != null && contactsListFiltered.size() > 0) {
                if (item.isZoleoAccount()) {
                    TextUtils.setHighLightedText(holder.tvContactDetail, searchTerm, searchTermHighlightColorZoleoContact);
                    TextUtils.setHighLightedText(holder.tvContactDisplayName, searchTerm, searchTermHighlightColorZoleoContact);
                } else {
                    TextUtils.setHighLightedText(holder.tvContactDetail, searchTerm, searchTermHighlightColor);
                    TextUtils.setHighLightedText(holder.tvContactDisplayName, searchTerm, searchTermHighlightColor);
                }
            }

            // Type icon: email when an email is present, SMS for non-Zoleo contacts while
            // SettingsPrefs.isLinked() is true, and the app icon otherwise. For example, the extra
            // row for a typed number has no email and is not a Zoleo account, so it shows SMS when
            // linked and the app icon when not.
            if ((item.getEmailAddress() != null && !item.getEmailAddress().equals("")))
                holder.ivContactType.setImageResource(R.drawable.ind_email);
            else if (!item.isZoleoAccount() && SettingsPrefs.isLinked())
                holder.ivContactType.setImageResource(R.drawable.ind_sms);
            else
                holder.ivContactType.setImageResource(R.drawable.ind_app);
        } else {
            L.e(TAG, "Index out of bounds: " + position + " -> " + (contactsListFiltered != null ? contactsListFiltered.size() : 0));
        }
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions fall back to the base adapter id.
        if (contactsListFiltered == null || contactsListFiltered.size() <= position) {
            return super.getItemId(position);
        } else {
            // The id is the hash of phone and email joined as strings, so a null part contributes
            // "null". Phone "123" with no email hashes "123null", and two rows with equal phone
            // and email get the same id.
            return (contactsListFiltered.get(position).getPhoneNumber() + contactsListFiltered.get(position).getEmailAddress())
                    .hashCode();
        }
    }

    @Override
    public int getItemCount() {
        return contactsListFiltered != null ? contactsListFiltered.size() : 0;
    }

    /**
     * Looks up the row's child views once per inflated item, so binding does not search the view
     * tree.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout clContact;
        public ImageView ivContactImage;
        public ImageView ivContactType;
        public final TextView tvContactDisplayName;
        public final TextView tvLabel;
        public final TextView tvContactDetail;
        public final MaterialLetterIcon mliContact;

        public ViewHolder(View itemView) {
            super(itemView);

            clContact = itemView.findViewById(R.id.clContact);
            ivContactImage = itemView.findViewById(R.id.ivContactImage);
            ivContactType = itemView.findViewById(R.id.ivContactType);
            tvContactDisplayName = itemView.findViewById(R.id.tvContactDisplayName);
            tvLabel = itemView.findViewById(R.id.tvLabel);
            tvContactDetail = itemView.findViewById(R.id.tvContactDetail);
            mliContact = itemView.findViewById(R.id.mliContact);
        }
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter object, including the one created on every
        // setContactFilter call.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // This runs on a worker thread while publishResults runs on the main thread, so
                // the term is kept local here; publishResults stores it in the searchTerm field,
                // lower-cased in the default locale, where it drives highlighting and the extra
                // first row.
                String searchTerm = constraint.toString().toLowerCase(Locale.getDefault());
                // The result list is always a new list, which publishResults may grow at index 0.
                List<ContactItem> filteredList = new ArrayList<>();
                // An empty term skips text matching, leaving only the tab filter.
                if (searchTerm.isEmpty()) {
                    for (ContactItem item : data) {
                        if (isCurrentContactFilterType(item)) {
                            filteredList.add(item);
                        }
                    }
                } else {
                    for (ContactItem contact : data) {
                        // Contacts with a null display name never match a non-empty term, even on
                        // email or phone. Name and email are compared case-insensitively; phone is
                        // lower-cased but compared against the constraint as given.
                        if (contact.getDisplayName() != null && (
                                contact.getDisplayName().toLowerCase(Locale.getDefault()).contains(searchTerm.toLowerCase(Locale.getDefault()))
                                || (contact.getEmailAddress() != null && contact.getEmailAddress().toLowerCase(Locale.getDefault()).contains(searchTerm))
                                || (contact.getPhoneNumber() != null &&
                                        (contact.getPhoneNumber().toLowerCase(Locale.getDefault()).contains(constraint)
                                        || (PhoneUtils.isNumber((String) constraint) && contact.getPhoneNumber().toLowerCase(Locale.getDefault()).contains(PhoneUtils.applyCountryPrefix((String) constraint))))))) {
                            if (isCurrentContactFilterType(contact)) {
                                filteredList.add(contact);
                            }
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;

                return filterResults;

            }

            @Override
            protected void publishResults(CharSequence sequence, FilterResults filterResults) {
                // The stored term is lower-cased, so a later setContactFilter re-runs the search
                // with the lower-cased text.
                searchTerm = sequence.toString().toLowerCase(Locale.getDefault());
                contactsListFiltered = (List<ContactItem>) filterResults.values;

                // No extra row is added for an empty term or for exactly "00".
                if (searchTerm != null && !searchTerm.equals("") && !searchTerm.equals("00")) {
                    // A numeric term is passed with the country prefix applied as the first
                    // constructor argument; any other term goes in the second. The term is also
                    // passed on its own, which is what lets binding recognise this row at position
                    // 0.
                    boolean isNumber = PhoneUtils.isNumber(searchTerm);
                    // The extra row is offered only in tabs that fit its kind, checked by the
                    // boolean overload below.
                    if (isCurrentContactFilterType(isNumber, searchTerm)) {
                        contactsListFiltered.add(0, new ContactItem(
                            isNumber ? PhoneUtils.applyCountryPrefix(searchTerm) : null,
                            isNumber ? null : searchTerm,
                            searchTerm,
                            null,
                            null,
                            false));
                    }
                }

                // The whole list is redrawn because both its contents and the highlighting term
                // may have changed.
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Decides whether a typed term fits the current tab: the Zoleo app and SMS tabs accept only
     * numbers, the email tab only non-numbers, and the all tab accepts both.
     */
    private boolean isCurrentContactFilterType(boolean isNumber, String searchTerm) {
        switch (contactFilter) {
            case ContactFilter.ZOLEOAPP_TAB_POSITION:
            case ContactFilter.SMS_TAB_POSITION:
                if (isNumber)
                    return true;
                break;
            case ContactFilter.EMAIL_TAB_POSITION:
                if (!isNumber)
                    return true;
                break;
            default: // all
                return true;
        }
        return false;
    }

    /**
     * Decides whether a stored contact fits the current tab. A Zoleo account with an email passes
     * both the Zoleo and the email tab, while the SMS tab takes only non-Zoleo contacts without an
     * email.
     */
    private boolean isCurrentContactFilterType(ContactItem contactItem) {
        switch (contactFilter) {
            case ContactFilter.ZOLEOAPP_TAB_POSITION:
                if (contactItem.isZoleoAccount())
                    return true;
                break;
            case ContactFilter.EMAIL_TAB_POSITION:
                if (contactItem.getEmailAddress() != null && !contactItem.getEmailAddress().equals(""))
                    return true;
                break;
            case ContactFilter.SMS_TAB_POSITION:
                if (!contactItem.isZoleoAccount() && (contactItem.getEmailAddress() == null || contactItem.getEmailAddress().equals("")))
                    return true;
                break;
            default: // all
                return true;
        }
        return false;
    }

    @Override
    public CharSequence getSectionText(int position) {
        if (contactsListFiltered != null && contactsListFiltered.size() > 0 && contactsListFiltered.get(position).getDisplayName() != null && !contactsListFiltered.get(position).getDisplayName().isEmpty()) {
            // The section letter is the upper-cased first character of the display name. An empty
            // list or a row without a name gives null.
            return String.valueOf(contactsListFiltered.get(position).getDisplayName().charAt(0)).toUpperCase();
        }

        return null;
    }

    /**
     * Filtering runs off the main thread, so the shown list changes only once publishResults runs,
     * not when this method returns.
     */
    public void setContactFilter(int contactFilter) {
        this.contactFilter = contactFilter;

        getFilter().filter(this.searchTerm);
    }
}
