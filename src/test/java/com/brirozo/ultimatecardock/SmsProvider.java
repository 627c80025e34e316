/*
 * A test content provider for the "sms" authority that keeps messages in an in-memory SQLite
 * table. The URI's first path segment picks the box: "sent" means type 2 and anything else means
 * type 1. Tests seed the inbox with receive() and read either box back with box(). install() must
 * run first, because onCreate is what creates the table.
 */
package com.brirozo.ultimatecardock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/** The phone's SMS store: the inbox (type 1) and the sent box (type 2). */
public class SmsProvider extends ContentProvider {

    /**
     * Stays null until onCreate, so receive and box can only be used on an instance returned by
     * install().
     */
    SQLiteDatabase db;

    static SmsProvider install() {
        return Robolectric.setupContentProvider(SmsProvider.class, "sms");
    }

    void receive(String address, String body, long date) {
        ContentValues row = new ContentValues();
        row.put("address", address);
        row.put("body", body);
        row.put("date", date);
        // New messages go in as type 1, the inbox. Their read column takes the table default of 0,
        // so box() shows them as unread.
        row.put("type", 1);
        db.insert("sms", null, row);
    }

    /** "address|body|read" of each message in the box, oldest first. */
    String box(int type) {
        // Rows are ordered by _id, so box() gives insertion order, not the date column. The result
        // is "address|body|read;" per row, for example "5551234|hi|0;".
        Cursor c = db.query("sms", new String[]{"address", "body", "read"}, "type = " + type, null, null, null, "_id");
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) rows.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getInt(2)).append(';');
        c.close();
        return rows.toString();
    }

    private int type(Uri uri) {
        return uri.getPathSegments().get(0).equals("sent") ? 2 : 1;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table sms (_id integer primary key, address text, body text, date integer, read integer default 0, type integer)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The sort order must hold " limit " in any case, for example "date DESC LIMIT 1" gives
        // order "date DESC" and limit "1". Without it, parts[1] is out of range and the call
        // throws. The selection and its arguments are ignored.
        String[] parts = order.split("(?i) limit ");
        // The phrase "COLLATE LOCALIZED" is removed from the order before it reaches the table.
        return db.query("sms", projection, "type = " + type(uri), null, null, null, parts[0].replace("COLLATE LOCALIZED", ""), parts[1]);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // The URI's box is ignored, so the selection alone decides which rows of either box
        // change.
        return db.update("sms", values, selection, args);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("type", type(uri));
        return Uri.withAppendedPath(uri, "" + db.insert("sms", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
