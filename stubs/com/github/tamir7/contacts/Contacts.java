// Stands in for the Contacts library (com.github.tamir7.contacts, not served by any registry):
// the entry point that holds the context whose ContentResolver the queries read the phone's
// contacts through.
package com.github.tamir7.contacts;

import android.content.Context;

public final class Contacts {
    private static Context context;

    private Contacts() {
    }

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Query getQuery() {
        if (context == null) throw new IllegalStateException("Contacts.initialize has not been called");
        return new Query(context);
    }
}
