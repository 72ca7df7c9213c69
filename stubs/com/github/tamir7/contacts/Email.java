// Stands in for the Contacts library's Email (com.github.tamir7.contacts, not served by any
// registry): one email address of a contact, as a ContactsContract Email data row holds it.
package com.github.tamir7.contacts;

import java.util.Locale;

public class Email {
    /** ContactsContract's email types, in the order of their codes (TYPE_CUSTOM = 0 ...). */
    public enum Type {
        CUSTOM, HOME, WORK, OTHER, MOBILE;

        /** The type of a row's type code, or null for a code this list does not name. */
        static Type of(int code) {
            return code >= 0 && code < values().length ? values()[code] : null;
        }

        @Override
        public String toString() {
            return name().toLowerCase(Locale.US);
        }
    }

    private final String address;
    private final Type type;
    private final String label;

    Email(String address, Type type, String label) {
        this.address = address;
        this.type = type;
        this.label = label;
    }

    public String getAddress() {
        return address;
    }

    public Type getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }
}
