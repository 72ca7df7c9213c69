// Stands in for the Contacts library's Query (com.github.tamir7.contacts, not served by any
// registry): conditions on the rows of ContactsContract.Data, all of which must hold (or() adds
// one that holds when any of the given queries' conditions hold). find() reads the contacts that
// have a row meeting them, with all their phone numbers and emails, through the ContentResolver.
package com.github.tamir7.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Query {
    private static final String[] PROJECTION = {Data.CONTACT_ID, Data.LOOKUP_KEY, Data.DISPLAY_NAME,
            Data.PHOTO_URI, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4};

    private final Context context;
    private final List<String> conditions = new ArrayList<>();
    private final List<String> args = new ArrayList<>();

    Query(Context context) {
        this.context = context;
    }

    public Query whereEqualTo(Contact.Field field, String value) {
        return where(field, "=", value);
    }

    public Query whereNotEqualTo(Contact.Field field, String value) {
        return where(field, "!=", value);
    }

    public Query hasPhoneNumber() {
        conditions.add(Data.HAS_PHONE_NUMBER + " = 1");
        return this;
    }

    public Query or(List<Query> queries) {
        List<String> any = new ArrayList<>();
        for (Query q : queries) {
            any.add(q.selection());
            args.addAll(q.args);
        }
        conditions.add("(" + TextUtils.join(") OR (", any) + ")");
        return this;
    }

    private Query where(Contact.Field field, String operator, String value) {
        conditions.add(Data.MIMETYPE + " = ? AND " + field.column + " " + operator + " ?");
        args.add(field.mimeType);
        args.add(value);
        return this;
    }

    private String selection() {
        return conditions.isEmpty() ? "1" : "(" + TextUtils.join(") AND (", conditions) + ")";
    }

    public List<Contact> find() {
        ContentResolver resolver = context.getContentResolver();
        Set<Long> ids = new HashSet<>();
        try (Cursor c = resolver.query(Data.CONTENT_URI, new String[]{Data.CONTACT_ID}, selection(),
                args.toArray(new String[0]), null)) {
            while (c != null && c.moveToNext()) ids.add(c.getLong(0));
        }
        if (ids.isEmpty()) return new ArrayList<>();
        Map<Long, Contact> contacts = new LinkedHashMap<>();
        try (Cursor c = resolver.query(Data.CONTENT_URI, PROJECTION, Data.MIMETYPE + " IN (?, ?, ?)",
                new String[]{CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                Data.DISPLAY_NAME + ", " + Data.CONTACT_ID + ", " + Data._ID)) {
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                if (!ids.contains(id)) continue;
                Contact contact = contacts.get(id);
                if (contact == null) {
                    contact = new Contact(id, c.getString(1), c.getString(2), c.getString(3));
                    contacts.put(id, contact);
                }
                String mimeType = c.getString(4);
                Integer type = c.isNull(6) ? null : c.getInt(6);
                if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.phoneNumbers.add(new PhoneNumber(c.getString(5), c.getString(8),
                            type == null ? null : PhoneNumber.Type.of(type), c.getString(7)));
                } else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.emails.add(new Email(c.getString(5), type == null ? null : Email.Type.of(type), c.getString(7)));
                }
            }
        }
        return new ArrayList<>(contacts.values());
    }
}
