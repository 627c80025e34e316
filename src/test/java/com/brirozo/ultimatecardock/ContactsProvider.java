/*
 * Serves phone numbers to the code under test through a content provider registered under the
 * contacts authority. The provider is backed by an in-memory SQLite table that install fills.
 * Phone-lookup URIs are answered by matching the number in the last path segment, and every other
 * query runs against the whole table. Writes through the resolver change nothing, so rows enter
 * only through install.
 */
package com.brirozo.ultimatecardock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/** A phone's contacts: the phone numbers, as the contacts provider answers for them. */
public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Installs the provider with these contacts: name, number, phone type, ... */
    static void install(Object... contacts) {
        // Arguments come in triples of String name, String number and Integer type, so a count not
        // divisible by three or a wrong type throws. The name doubles as the lookup key.
        ContactsProvider provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        for (int i = 0; i < contacts.length; i += 3) {
            ContentValues row = new ContentValues();
            row.put("display_name", (String) contacts[i]);
            row.put("data1", (String) contacts[i + 1]);
            row.put("data2", (Integer) contacts[i + 2]);
            row.put("lookup", (String) contacts[i]);
            row.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            provider.db.insert("data", null, row);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table data (display_name text, data1 text, data2 integer, data3 text, lookup text, mimetype text, photo_uri text, photo_thumb_uri text)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (uri.getPathSegments().get(0).equals("phone_lookup")) {
            return db.query("data", projection, "data1 = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
        }
        // The rest of the path, such as a data URI ending in an id, is ignored here, so such a
        // query answers with every row the selection allows.
        return db.query("data", projection, selection, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
