// Stands in for the Contacts library's Contact (com.github.tamir7.contacts, not served by any
// registry): one contact of the phone's address book with its phone numbers and emails.
package com.github.tamir7.contacts;

import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class Contact {
    /** The fields a query can compare, each a column of one kind of ContactsContract.Data row. */
    public enum Field {
        Email(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.ADDRESS),
        PhoneNumber(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER),
        PhoneNormalizedNumber(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);

        final String mimeType;
        final String column;

        Field(String mimeType, String column) {
            this.mimeType = mimeType;
            this.column = column;
        }
    }

    private final long id;
    private final String lookupKey;
    private final String displayName;
    private final String photoUri;
    final List<PhoneNumber> phoneNumbers = new ArrayList<>();
    final List<Email> emails = new ArrayList<>();

    Contact(long id, String lookupKey, String displayName, String photoUri) {
        this.id = id;
        this.lookupKey = lookupKey;
        this.displayName = displayName;
        this.photoUri = photoUri;
    }

    public long getId() {
        return id;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public List<Email> getEmails() {
        return emails;
    }
}
