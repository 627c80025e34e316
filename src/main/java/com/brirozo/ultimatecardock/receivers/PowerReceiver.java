package com.brirozo.ultimatecardock.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.brirozo.ultimatecardock.UltimateCarDock;
import com.brirozo.ultimatecardock.services.StartupService;
import com.brirozo.ultimatecardock.util.DockStateReset;
import com.brirozo.ultimatecardock.util.Functions;

public class PowerReceiver extends BroadcastReceiver {

	/**
	 * Set on each onReceive so launchDock can use them.
	 */
	private SharedPreferences prefs;
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
        //Handles power being connected or disconnected.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String action = intent.getAction();
		this.context = context;
		if(action != null && action.equals(Intent.ACTION_POWER_CONNECTED)) {
			//Start app on any power connection
			if (prefs.getBoolean("set_startplugac", false)) {
				launchDock();
				return;
			}
			//plugged in via USB
			if (isPluggedUsb(context) && !Functions.isDockActive()){
				if (prefs.getBoolean("set_startplug", false)){
					launchDock();
				}
			} else if (isPluggedWireless(context) && !Functions.isDockActive()) {
				if (prefs.getBoolean("set_startplugwifi", false)) {
					launchDock();
				}
			}
		}else if(action != null && action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            //power disconnected
			if (prefs.getBoolean("set_stopplug", false)) {
				if (Functions.isDockActive()) {
					// Only receivers holding brirozo.ucd.permission get this exit request.
					context.sendBroadcast(new Intent("com.brirozo.ucd.exitonunplug"), "brirozo.ucd.permission");
				} else {
					//Stop the background service
					Intent i = new Intent(context, StartupService.class);
					i.setAction("ACTION_STOP_SERVICE");
					// Starting the service can throw, for example when started from the background
					// on newer releases. The error is ignored and the state reset still runs.
					try {
						context.startService(i);
					} catch (Exception ignored) {
					}
                    //Reset the dock state
					new DockStateReset().resetState(context);
				}
			} 
		}
	}
	
	/**
	 * This method starts the Ultimate Car Dock.
	 */
	private void launchDock(){
		if(prefs.getBoolean("set_autostart_background", false)) {
			//Start service if background is enabled
			Intent i = new Intent(context, StartupService.class);
			i.setAction("ACTION_START_SERVICE");
			i.putExtra("background", true);
			if (android.os.Build.VERSION.SDK_INT > 25) {
				context.startForegroundService(i);
			} else {
				context.startService(i);
			}
		} else {
			//Start full dock
			Intent i = new Intent(context, UltimateCarDock.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	/**
	 * Check if the device is plugged in via USB.
	 */
    public static boolean isPluggedUsb(Context context) {
        Intent intent = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // With no sticky battery intent the value is 0, and with a missing extra it is -1; neither
        // equals a plugged type.
        int pluggedValue = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : 0;
        return pluggedValue == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /**
     * Check if the device is plugged in a wireless charger.
     * 
     * This type of connection is considered as plugged in.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isPluggedWireless(Context context) {
        // The wireless plug type exists only from API 17.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return false;

        Intent intent = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int pluggedValue = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : 0;
        return pluggedValue == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }
}
