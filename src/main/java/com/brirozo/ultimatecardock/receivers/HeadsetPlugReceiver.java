/*
 * Launches the car dock when a wired headset is plugged in, as long as the "set_autocable"
 * preference is on and the dock is not already active. Both of those checks run before the
 * intent's action is read, so an active dock or a disabled preference ends the call at once. On
 * plug-in, the "set_autostart_background" preference chooses between starting StartupService in
 * background mode and opening the UltimateCarDock activity directly.
 */
package com.brirozo.ultimatecardock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.brirozo.ultimatecardock.UltimateCarDock;
import com.brirozo.ultimatecardock.services.StartupService;
import com.brirozo.ultimatecardock.util.Functions;

public class HeadsetPlugReceiver extends BroadcastReceiver {
    public HeadsetPlugReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Functions.isDockActive()) {
            /*already active*/
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("set_autocable", false)) {
            /*only start on cable if preference set*/
            return;
        }

        String action = intent.getAction();
        if(action == null){
            return;
        }

        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // The extra is 0 for unplugged and 1 for plugged. A missing extra yields -1, which
            // matches no case and is ignored.
            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 0:
                    //Headset is unplugged
                    break;
                case 1:
                    //Headset is plugged
                    if (prefs.getBoolean("set_autostart_background", false)) {
                        /*if background start activated and not active, start via service*/
                        Intent serviceIntent = new Intent(context, StartupService.class);
                        serviceIntent.setAction("ACTION_START_SERVICE");
                        serviceIntent.putExtra("background", true);
                        // Above N_MR1 means API 26 or later, where a service started from the
                        // background has to be started as a foreground service.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            context.startForegroundService(serviceIntent);
                        } else {
                            context.startService(serviceIntent);
                        }
                    } else {
                        /*start main activity instead*/
                        Intent dockIntent = new Intent(context, UltimateCarDock.class);
                        // NEW_TASK is needed because a receiver's context is not an activity.
                        // CLEAR_TOP clears any activities above an existing dock instance in that
                        // task.
                        dockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        dockIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Unlike the activity launch in TransitionReceiver, this one carries
                        // autoStarted=true.
                        dockIntent.putExtra("autoStarted", true);
                        context.startActivity(dockIntent);
                    }
                    break;

            }
        }
    }
}
