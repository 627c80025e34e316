/*
 * Creates and migrates the local SQLite database: onCreate builds the applist and billing tables
 * and seeds one applist row, while onUpgrade adds the extra and icon columns to databases made
 * under older schema versions.
 */
package com.brirozo.ultimatecardock.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brirozo.ultimatecardock.R;

public class CarDbHelper extends SQLiteOpenHelper {
    private final static String DATABASE_NAME = "cardb";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, while fresh
     * installs get the full current schema from onCreate instead.
     */
    private final static int DATABASE_VERSION = 3;
    private Context appContext;

    public CarDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table applist ("
                + "_id integer primary key autoincrement, " + "applabel text, " + "actname text, " + "packagename text, "
                + "page text, " + "pos text, " + "extra text, " + "icon blob);");

	    //create table that holds purchase information
	    db.execSQL("create table billing ("
	            + "_id integer primary key autoincrement, " + "lastcheck text, " + "firstinstall text, "
	            + "ispaid text, " + "deviceid text, " + "orderid text, " + "productid text, " + "purchasetime text, "
			    + "purchasestate text, " + "developerpayload text, " + "purchasetocken text); ");

        //Set default action for Voice Commands
        String item;
        // Falls back to a fixed English label if the string resource can't be read.
        try {
            item = appContext.getString(R.string.ic3);
        } catch (Exception e) {
            item = "Voice Command";
        }
        // The label is bound as a parameter and the seeded row goes on page 0, position 2.
        db.execSQL("insert into applist (applabel, actname, packagename, page, pos) values (?"
                + ", 'Voice', 'brirozo', '0', '2')", new Object[]{item});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 1 both steps run, adding extra and then icon; from version 2 only the icon
        // step runs.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE applist ADD COLUMN extra TEXT");
        }
        if (oldVersion < 3 && newVersion >= 3) {
            db.execSQL("ALTER TABLE applist ADD COLUMN icon BLOB");
        }

    }

}
