/*
 * Reacts to Google Play services activity-recognition transitions for the in-vehicle activity:
 * entering a vehicle can auto-start the dock, and leaving one shuts it down. Each event in the
 * result is first shown as a toast of its transition and activity type numbers, and only
 * IN_VEHICLE events are then acted on. Leaving while the dock is active sends a
 * permission-restricted broadcast. Otherwise it tells StartupService to stop, and DockStateReset
 * clears the stored state. Entering starts the dock in background mode or as an activity,
 * depending on preferences.
 */
package com.brirozo.ultimatecardock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.brirozo.ultimatecardock.UltimateCarDock;
import com.brirozo.ultimatecardock.services.StartupService;
import com.brirozo.ultimatecardock.util.DockStateReset;
import com.brirozo.ultimatecardock.util.Functions;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

public class TransitionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i("UCD", "received transtion intent");
        if (ActivityTransitionResult.hasResult(intent)) {
            final ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (result != null) {
                for (ActivityTransitionEvent event : result.getTransitionEvents()) {

                    // For example, an exit from IN_VEHICLE shows "1-0", since
                    // ACTIVITY_TRANSITION_EXIT is 1 and IN_VEHICLE is 0 in the Play services
                    // constants.
                    Toast.makeText(context, event.getTransitionType() + "-" + event.getActivityType(), Toast.LENGTH_LONG).show();

                    String type = "";
                    if(event.getActivityType() == DetectedActivity.IN_VEHICLE) {

                        if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_EXIT) {
                            type = "exit";
                            if (Functions.isDockActive()) {
                                // The second argument limits delivery to receivers that hold
                                // "brirozo.ucd.permission".
                                context.sendBroadcast(new Intent("com.brirozo.ucd.exitonunplug"), "brirozo.ucd.permission");
                            } else {
                                Intent serviceIntent = new Intent(context, StartupService.class);
                                serviceIntent.setAction("ACTION_STOP_SERVICE");
                                try {
                                    // Starting the service can throw, for example when background
                                    // service starts are refused on newer releases. The failure is
                                    // ignored, and the state reset below still runs.
                                    context.startService(serviceIntent);
                                } catch (Exception ex) {

                                }

                                new DockStateReset().resetState(context);
                            }
                        }
                        if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                            type = "enter";
                            // Nothing starts unless auto-start on driving is enabled and the dock
                            // is not already running.
                            if (prefs.getBoolean("set_autostart_driving", false) && !Functions.isDockActive()) {
                                if (prefs.getBoolean("set_autostart_background", false)) {
                                    Intent serviceIntent = new Intent(context, StartupService.class);
                                    serviceIntent.setAction("ACTION_START_SERVICE");
                                    serviceIntent.putExtra("background", true);
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                        context.startForegroundService(serviceIntent);
                                    } else {
                                        context.startService(serviceIntent);
                                    }
                                    // This returns from onReceive, so any later events in the same
                                    // result are skipped and the log line below is not written.
                                    return;
                                } else {
                                    // NEW_TASK is needed outside an activity, and CLEAR_TOP clears
                                    // anything above an existing dock instance in that task.
                                    Intent i = new Intent(context, UltimateCarDock.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);
                                }
                            }
                        }

                        // type stays "" when the event is neither ENTER nor EXIT.
                        Log.i("UCD", type + " " + event.getActivityType());
                    }
                }
            }
        }
    }
}
