/*
 * Starts StartupService with ACTION_START_SERVICE for any broadcast, without the background extra
 * that other receivers set; SDK 26 and later use startForegroundService.
 */
package com.brirozo.ultimatecardock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brirozo.ultimatecardock.services.StartupService;

/**
 * Restarts the startup service.
 */
public class RestartServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, StartupService.class);
        serviceIntent.setAction("ACTION_START_SERVICE");
        if (android.os.Build.VERSION.SDK_INT > 25) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
