/*
 * Does its work inside onStartCommand on the main thread. It enters the foreground, queries the
 * "applabel" column of CarProvider.appsUri, copies the labels into an array in cursor order and
 * broadcasts them as the "labels" extra of a "com.brirozo.returnLabels" intent. It then waits half
 * a second and stops itself.
 */
package com.brirozo.ultimatecardock.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.brirozo.ultimatecardock.data.CarProvider;
import com.brirozo.ultimatecardock.util.ForegroundNotification;

/**
 * One-shot service that broadcasts all app labels from CarProvider, except rows with packagename
 * 'brirozo', and then stops.
 */
public class GetLabelsService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        // Notification id 9 is also used by LoudspeakerService, so the two post to the same
        // notification slot.
        startForeground(9, new ForegroundNotification().createNotification(context));
        String[] PROJECTION = new String[] {
                "applabel"
        };

        Cursor cur = getApplicationContext().getContentResolver()
                .query(CarProvider.appsUri,
                        PROJECTION,
                        "packagename != 'brirozo'",
                        null, // selection args - none.
                        null); // sort order
        // A null cursor leaves an empty array, so listeners still get a "labels" extra, just with
        // no entries.
        String[] labelsList = new String[0];

        if (cur != null) {
            // The array is sized from getCount, so every row fits and count never exceeds its
            // length.
            labelsList = new String[cur.getCount()];
        }

        int count = 0;
        if (cur != null) {
            for (boolean hasItem = cur.moveToFirst(); hasItem; hasItem = cur.moveToNext()) {
                labelsList[count] = cur.getString(0);
                count++;

            }
            cur.close();
        }
        Intent labelsIntent = new Intent("com.brirozo.returnLabels");
        labelsIntent.putExtra("labels", labelsList);
        sendBroadcast(labelsIntent);
        try {
            // Holds the main thread for 500 ms between the broadcast and stopSelf.
            Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }
        stopSelf();
        // Returns the default start mode from Service.
        return super.onStartCommand(intent, flags, startId);
    }
}
