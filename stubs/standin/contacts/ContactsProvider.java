// Stand-in for the phone's contacts provider, the host's part that Robolectric does not run: it
// answers queries on ContactsContract.Data (authority "com.android.contacts") from an in-memory
// table of the contacts put into it with addContact, addPhone and addEmail. Register it with
// Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;
    private long lastContactId;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT,"
                + " display_name TEXT, photo_uri TEXT, has_phone_number INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT)");
        return true;
    }

    /** Adds a contact with its name and returns its contact id. */
    public long addContact(String displayName) {
        long id = ++lastContactId;
        ContentValues row = new ContentValues();
        row.put(Data.CONTACT_ID, id);
        row.put(Data.LOOKUP_KEY, "contact" + id);
        row.put(Data.DISPLAY_NAME, displayName);
        row.put(Data.HAS_PHONE_NUMBER, 0);
        row.put(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        row.put(CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
        db.insert("data", null, row);
        return id;
    }

    /**
     * Adds a number to a contact. The host stores the number as typed and, when it can tell the
     * country, its E.164 form (e.g. "+15550100000"), else null; type is a Phone.TYPE_* code and
     * label the name of a TYPE_CUSTOM number.
     */
    public void addPhone(long contactId, String number, String normalizedNumber, int type, String label) {
        ContentValues row = detail(contactId, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, type, label);
        row.put(CommonDataKinds.Phone.NORMALIZED_NUMBER, normalizedNumber);
        db.insert("data", null, row);
        ContentValues hasPhone = new ContentValues();
        hasPhone.put(Data.HAS_PHONE_NUMBER, 1);
        db.update("data", hasPhone, Data.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)});
    }

    /** Adds an email address to a contact; type is an Email.TYPE_* code. */
    public void addEmail(long contactId, String address, int type) {
        db.insert("data", null, detail(contactId, CommonDataKinds.Email.CONTENT_ITEM_TYPE, address, type, null));
    }

    /** A data row of the contact, copying the contact's own columns from its name row. */
    private ContentValues detail(long contactId, String mimeType, String value, int type, String label) {
        ContentValues row = new ContentValues();
        try (Cursor c = db.query("data", new String[]{Data.LOOKUP_KEY, Data.DISPLAY_NAME, Data.HAS_PHONE_NUMBER},
                Data.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null, null, null)) {
            if (!c.moveToFirst()) throw new IllegalArgumentException("No contact " + contactId);
            row.put(Data.LOOKUP_KEY, c.getString(0));
            row.put(Data.DISPLAY_NAME, c.getString(1));
            row.put(Data.HAS_PHONE_NUMBER, c.getInt(2));
        }
        row.put(Data.CONTACT_ID, contactId);
        row.put(Data.MIMETYPE, mimeType);
        row.put(Data.DATA1, value);
        row.put(Data.DATA2, type);
        row.put(Data.DATA3, label);
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Contacts are added with addContact");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
