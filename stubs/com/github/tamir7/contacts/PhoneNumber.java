// Stands in for the Contacts library's PhoneNumber (com.github.tamir7.contacts, not served by any
// registry): one phone number of a contact, as a ContactsContract Phone data row holds it.
package com.github.tamir7.contacts;

import java.util.Locale;

public class PhoneNumber {
    /** ContactsContract's phone types, in the order of their codes (TYPE_CUSTOM = 0 ...). */
    public enum Type {
        CUSTOM, HOME, MOBILE, WORK, FAX_WORK, FAX_HOME, PAGER, OTHER;

        /** The type of a row's type code, or null for a code this list does not name. */
        static Type of(int code) {
            return code >= 0 && code < values().length ? values()[code] : null;
        }

        @Override
        public String toString() {
            return name().toLowerCase(Locale.US).replace('_', ' ');
        }
    }

    private final String number;
    private final String normalizedNumber;
    private final Type type;
    private final String label;

    PhoneNumber(String number, String normalizedNumber, Type type, String label) {
        this.number = number;
        this.normalizedNumber = normalizedNumber;
        this.type = type;
        this.label = label;
    }

    public String getNumber() {
        return number;
    }

    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    public Type getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }
}
