/*
 * Foreground service that reopens the UltimateCarDock activity when the dock is not active, then
 * stops itself. The dock state is checked when the service starts and again after a 2.5 s delay,
 * so the activity is started only if the dock is still inactive then; a call screen showing at
 * that moment cancels the relaunch.
 */
package com.brirozo.ultimatecardock.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.brirozo.ultimatecardock.UltimateCarDock;
import com.brirozo.ultimatecardock.util.Functions;
import com.brirozo.ultimatecardock.util.ForegroundNotification;

public class RestartUcdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final Context context = getApplicationContext();

        Notification notification = new ForegroundNotification().createNotification(context);
        // Notification id 9 is also the one StartCallService uses.
        startForeground(9, notification);

        final Handler handler = new Handler();
        final Runnable restartTask = new Runnable() {
            @Override
            public void run() {

                // A call screen is open: nothing is started, and the service stops.
                if (Functions.callScreenShowing) {
                    stopSelf();
                    return;
                }

                if (!Functions.isDockActive()) //check UCD is still stopped
                {
                    Intent dockIntent = new Intent(context, UltimateCarDock.class);
                    // NEW_TASK is required to start an activity from the application context.
                    dockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(dockIntent);
                }
                stopSelf();
            }
        };

        if (!Functions.isDockActive()) handler.postDelayed(restartTask, 2500);
        else stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }
}
