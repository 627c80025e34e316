package com.brirozo.ultimatecardock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brirozo.ultimatecardock.services.StartupService;
import com.brirozo.ultimatecardock.util.DockStateReset;

/**
 * This class resets the dock state and asks the dock to exit; with turnoffServices it also stops
 * the startup service.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // State is reset even if no dock is running. The exit broadcast here carries no receiver
        // permission, unlike the one in PowerReceiver.
        new DockStateReset().resetState(context);

        context.sendBroadcast(new Intent("com.brirozo.ucd.exitonunplug"));

        if (intent.getBooleanExtra("turnoffServices", false)) {
            Intent i = new Intent(context, StartupService.class);
            i.setAction("ACTION_STOP_SERVICE");
            context.startService(i);
        }

    }
}
