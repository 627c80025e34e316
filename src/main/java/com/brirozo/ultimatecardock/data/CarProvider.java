/*
 * Exposes the applist and billing tables of the CarDbHelper database to other components through
 * content URIs. A UriMatcher maps each URI to one of four codes, either a whole table or a single
 * row by id. Every operation switches on that code to choose the table and, for single rows, adds
 * an _id condition. Queries register their URI for change notifications, and each update, delete
 * or successful insert notifies it, so cursors from query can be refreshed after writes.
 */
package com.brirozo.ultimatecardock.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class CarProvider extends ContentProvider {
	//Providers URI
    public static final Uri appsUri = Uri
			    .parse("content://com.brirozo.ultimatecardock.data.CarProvider/apps");
    public static final Uri billUri = Uri
		    .parse("content://com.brirozo.ultimatecardock.data.CarProvider/bill");

    //URI Codes
    private static final int apps = 100;
    private static final int app_id = 110;
    private static final int bill = 200;
    private static final int bill_id = 210;

    /**
     * Created in onCreate and shared by all operations; SQLiteOpenHelper opens the database only
     * on the first getReadableDatabase or getWritableDatabase call.
     */
    private CarDbHelper dbHelper;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
    	//App URIs
        uriMatcher.addURI("com.brirozo.ultimatecardock.data.CarProvider", "apps", apps);
        // The # wildcard matches only digits, so for app_id and bill_id the last path segment is a
        // numeric row id.
        uriMatcher.addURI("com.brirozo.ultimatecardock.data.CarProvider", "apps/#", app_id);
        //Bill URIs
	    uriMatcher.addURI("com.brirozo.ultimatecardock.data.CarProvider", "bill", bill);
	    uriMatcher.addURI("com.brirozo.ultimatecardock.data.CarProvider", "bill/#", bill_id);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new CarDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Unknown URIs throw here, before any database is opened.
        switch (uriMatcher.match(uri)) {
            case app_id:
                queryBuilder.setTables("applist");
                // SQLiteQueryBuilder ANDs this id test with any selection the caller passes to
                // query below.
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case apps:
                queryBuilder.setTables("applist");
                break;

            case bill:
	            queryBuilder.setTables("billing");
            	break;

            case bill_id:
	            queryBuilder.setTables("billing");
	            queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
            	break;

            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        // No grouping or having is applied; the caller's projection, selection, arguments and sort
        // order go straight to the database.
        Cursor cursor = queryBuilder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // Lets observers of this URI hear about later writes that call notifyChange on it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String id;
        int count;
        int match = uriMatcher.match(uri);
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();

        switch (match) {
            case apps:
                count = sqlDB.delete("applist", selection, selectionArgs);
                break;

            case app_id:
                id = uri.getLastPathSegment();
                // Without a caller selection the row is picked by id alone; otherwise both are
                // joined, e.g. apps/4 with selection page=? deletes where page=? and _id=4.
                if (TextUtils.isEmpty(selection)) {
                    count = sqlDB.delete("applist", "_id=" + id, null);
                } else {
                    count = sqlDB.delete("applist", selection + " and "
                            + "_id=" + id, selectionArgs);
                }
                break;

            case bill:
	            count = sqlDB.delete("billing", selection, selectionArgs);
            	break;
            case bill_id:
            	id = uri.getLastPathSegment();
            	if (TextUtils.isEmpty(selection)) {
		            count = sqlDB.delete("billing", "_id=" + id, null);
	            } else {
		            count = sqlDB.delete("billing", selection + " and "
				            + "_id=" + id, selectionArgs);
	            }
            break;
            default:
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Only the applist URIs report a MIME type; billing URIs fall through to null.
        switch (uriMatcher.match(uri)) {
            case apps:
                return "vnd.android.cursor.dir/c-apps";
            case app_id:
                return "vnd.android.cursor.item/c-apps";
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays 0 for URIs other than apps and bill, and SQLiteDatabase.insert returns -1 on
        // failure, so both cases fail the id > 0 test and throw SQLException.
        long id = 0;
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case apps:
                id = sqlDB.insert("applist", null, values);
                break;
	        case bill:
		        id = sqlDB.insert("billing", null, values);
		    break;
        }
        if (id > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            // Returns the new row's URI, e.g. apps/12 for row id 12.
            return ContentUris.withAppendedId(uri, id);
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String id;
        int count;
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case apps:
                count = sqlDB.update("applist", values, selection, selectionArgs);
                break;

            case app_id:
                id = uri.getLastPathSegment();
                // The id test comes first here, e.g. apps/5 with selection pos=? becomes _id=5 AND
                // pos=?, and selectionArgs still fill the caller's placeholders.
                StringBuilder modSelection = new StringBuilder("_id=" + id);
                if (!TextUtils.isEmpty(selection)) {
                    modSelection.append(" AND " + selection);
                }
                count = sqlDB.update("applist", values, modSelection.toString(), selectionArgs);
                break;

	        case bill:
		        count = sqlDB.update("billing", values, selection, selectionArgs);
	        break;

	        case bill_id:
	        	id = uri.getLastPathSegment();
	            StringBuilder modBillSelection = new StringBuilder("_id=" + id);
	            if (!TextUtils.isEmpty(selection)) {
		            modBillSelection.append(" AND " + selection);
	            }
	            count = sqlDB.update("billing", values, modBillSelection.toString(), null);
        	break;

            default:
                throw new IllegalArgumentException("Unknown URI");
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
