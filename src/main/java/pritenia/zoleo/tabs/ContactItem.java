/*
 * Immutable value type for one contact entry: the constructor sets six final fields, and the
 * getters only return them. equals and hashCode both use all six fields, so the type works as a
 * key in hash-based collections.
 */
package pritenia.zoleo.tabs;

import java.util.Objects;

/**
 * One row of the new-message contact list: a phone number or an email address of a contact.
 * Items with the same values are equal, so the list can skip duplicates.
 */
public class ContactItem {
    /**
     * Any of the string fields may be null; the Objects helpers below treat two nulls as equal.
     */
    private final String phoneNumber;
    private final String emailAddress;
    private final String displayName;
    private final String label;
    private final String photoUri;
    private final boolean zoleoAccount;

    public ContactItem(String phoneNumber, String emailAddress, String displayName, String label, String photoUri, boolean zoleoAccount) {
        this.phoneNumber = phoneNumber;
        this.emailAddress = emailAddress;
        this.displayName = displayName;
        this.label = label;
        this.photoUri = photoUri;
        this.zoleoAccount = zoleoAccount;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLabel() {
        return label;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public boolean isZoleoAccount() {
        return zoleoAccount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactItem)) return false;
        ContactItem that = (ContactItem) o;
        // Every field must match, so the same phone number under a different label or display name
        // is a separate item.
        return zoleoAccount == that.zoleoAccount
                && Objects.equals(phoneNumber, that.phoneNumber)
                && Objects.equals(emailAddress, that.emailAddress)
                && Objects.equals(displayName, that.displayName)
                && Objects.equals(label, that.label)
                && Objects.equals(photoUri, that.photoUri);
    }

    @Override
    public int hashCode() {
        // The hash uses the same six fields as equals, so equal items always hash alike, as
        // HashSet and HashMap require.
        return Objects.hash(phoneNumber, emailAddress, displayName, label, photoUri, zoleoAccount);
    }
}
