/*
 * Formats "Type:" labels for phone and email entries from the contacts library, and runs a
 * background contact sync. The sync gathers every phone number on the device into "+digits"
 * strings and passes them to ContactSync.syncCheck. Runs that stop early report through EventBus:
 * a completed event when there are no contacts, a failed event when permission or network is
 * missing. It also offers a loose email-shape check.
 */
package pritenia.zoleo.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Email;
import com.github.tamir7.contacts.PhoneNumber;
import com.github.tamir7.contacts.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import pritenia.core.L;
import pritenia.core.NetworkUtils;
import pritenia.core.PhoneUtils;
import pritenia.core.Prefs;
import pritenia.core.TextUtils;
import pritenia.zoleo.ContactSync;
import pritenia.zoleo.events.ContactSyncCompletedEvent;
import pritenia.zoleo.events.ContactSyncFailedEvent;

public class ContactUtils {

    private static final String TAG = ContactUtils.class.getSimpleName();

    /**
     * A non-custom type replaces the default with the enum's toString(). A CUSTOM type with a
     * non-empty label uses that label. A null type, or CUSTOM with a null or empty label, keeps
     * defaultLabel. Example: CUSTOM with label "sat" goes through String.format to "sat:" and then
     * to TextUtils.capitalizeFirstLetter.
     */
    public static String getPhoneLabel(PhoneNumber phone, String defaultLabel){


        if(phone.getType() != null && phone.getType() != PhoneNumber.Type.CUSTOM){
            defaultLabel = phone.getType().toString();
        }
        else if (phone.getType() != null && phone.getType() == PhoneNumber.Type.CUSTOM && phone.getLabel() != null && !phone.getLabel().equals("")){
            defaultLabel = phone.getLabel();
        }

        return TextUtils.capitalizeFirstLetter(String.format(Locale.getDefault(), "%s:", defaultLabel));
    }

    /**
     * Uses the same type and label rules as getPhoneLabel, applied to an email entry.
     */
    public static String getEmailLabel(Email email, String defaultLabel){

        if(email.getType() != null && email.getType() != Email.Type.CUSTOM){
            defaultLabel = email.getType().toString();
        }
        else if (email.getType() != null && email.getType() == Email.Type.CUSTOM && email.getLabel() != null && !email.getLabel().equals("")){
            defaultLabel = email.getLabel();
        }

        return TextUtils.capitalizeFirstLetter(String.format(Locale.getDefault(), "%s:", defaultLabel));
    }

    /**
     * Only the first contact is consulted. An address containing "@" is treated as email, any
     * other address as a phone number. Precondition: the list is non-empty and its first contact
     * has at least one entry of the matching kind, or get(0) throws.
     */
    public static String getLabel(List<Contact> contacts, String address, String phoneDefaultLabel, String emailDefaultLabel)
    {
        if(address.contains("@"))
        {
            for (Email e : contacts.get(0).getEmails())
            {
                if (e.getAddress().equals(address))
                {
                    return getEmailLabel(e, emailDefaultLabel);
                }
            }
            // When no email matches exactly, the label of the first email is used instead.
            return getEmailLabel(contacts.get(0).getEmails().get(0), emailDefaultLabel);
        }
        for (PhoneNumber p : contacts.get(0).getPhoneNumbers())
        {
            // Compares against the normalized number only, so entries whose normalized number is
            // null are never matched and fall through to the first-number label.
            if (p.getNormalizedNumber() != null && p.getNormalizedNumber().equals(address))
            {
                return getPhoneLabel(p, phoneDefaultLabel);
            }
        }
        return getPhoneLabel(contacts.get(0).getPhoneNumbers().get(0), phoneDefaultLabel);
    }


    /**
     * The work runs on a new background thread. Calls after this return immediately, and the
     * EventBus events are posted from that thread.
     */
    public static void contactSync(final boolean manualRefresh, final Prefs prefs, final Context context) {

        new Thread() {
            @Override
            public void run() {

                // The library must be initialized with a context before Contacts.getQuery() is
                // used.
                Contacts.initialize(context);

                if (NetworkUtils.isNetworkAvailable(context)) {

                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                        Query q = Contacts.getQuery();
                        // Restricts the query to contacts that have at least one phone number.
                        q.hasPhoneNumber();
                        List<Contact> contacts = q.find();

                        if (contacts.size() > 0) {

                            ArrayList<String> contactList = new ArrayList<>();

                            for (Contact contact : contacts) {

                                List<PhoneNumber> phoneNumberList = contact.getPhoneNumbers();

                                for (PhoneNumber phone : phoneNumberList) {

                                    String number;

                                    // When the library gives no normalized number, the raw number
                                    // goes through PhoneUtils.applyCountryPrefix first.
                                    if (phone.getNormalizedNumber() == null)
                                        number = PhoneUtils.applyCountryPrefix(phone.getNumber());
                                    else
                                        number = phone.getNormalizedNumber();

                                    // Every non-digit is stripped and a single "+" is put in
                                    // front. For example, a normalized "+15551234567" becomes
                                    // "15551234567" and then "+15551234567". Numbers are not
                                    // deduplicated.
                                    number = "+" + number.replaceAll("\\D", "");

                                    contactList.add(number);
                                }

                            }

                            String[] contactsStringArray = new String[contactList.size()];
                            contactList.toArray(contactsStringArray);

                            // Reached only when at least one contact was found.
                            ContactSync.syncCheck(manualRefresh, prefs, context, contactsStringArray);
                        }
                        else {
                            L.v(TAG, "No contacts, skipping");
                            // Having no contacts counts as a finished sync, not a failure.
                            EventBus.getDefault().post(new ContactSyncCompletedEvent());
                        }
                    }
                    else{
                        L.v(TAG, "No contact permission, skipping sync");
                        // A missing READ_CONTACTS permission is reported as a failed sync, the
                        // same as having no network.
                        EventBus.getDefault().post(new ContactSyncFailedEvent());
                    }

                } else {
                    L.v(TAG, "Skipping contact sync, no internet available");
                    EventBus.getDefault().post(new ContactSyncFailedEvent());
                }

            }
        }.start();

    }

    public static boolean isValidEmailAddress(String email){
        L.d(TAG, "Validating email; "+email);
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(".+@.+\\..+");
        java.util.regex.Matcher m = p.matcher(email);
        return m.find();
    }
}
