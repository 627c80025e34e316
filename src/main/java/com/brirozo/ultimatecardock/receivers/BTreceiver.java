/*
 * Reacts to a Bluetooth connection broadcast by launching the dock, but only if Bluetooth
 * auto-start is on, the device matches the saved one and the dock isn't already active. Depending
 * on the background setting it starts StartupService in background mode or opens the
 * UltimateCarDock activity.
 */
package com.brirozo.ultimatecardock.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.UltimateCarDock;
import com.brirozo.ultimatecardock.services.StartupService;
import com.brirozo.ultimatecardock.util.Functions;
import com.crashlytics.android.Crashlytics;

/**
 *  Starts the dock when the configured Bluetooth device connects.
 */
public class BTreceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		//Get device name & address
		String action = intent.getAction();
		// Normalised to an empty string, as are the device name and address below, so the
		// comparisons never see null.
		if (action == null) {
			action = "";
		}
		BluetoothDevice device = null;
		try {
			device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		} catch (NullPointerException ignored) {
		}
		String deviceName = "";
		String deviceAddress = "";
		if(device != null){
			deviceName = device.getName();
		}
		if(device !=null){
			deviceAddress = device.getAddress();
		}
		if(deviceName == null){
			deviceName = "";
		}
		if(deviceAddress == null){
			deviceAddress = "";
		}
		//Get correct Bluetooth device from settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String btDeviceDef = context.getString(R.string.set_btdevice);
		String btDevice = prefs.getString("set_btdevice", btDeviceDef);
		//the Bluetooth address may be stored as an integer
		String btAddress;
		// If the preference was stored as an int, getString throws ClassCastException; the value
		// is then read as an int and turned into text, and any further failure falls back to "0".
		try {
			btAddress = prefs.getString("set_btaddress", "0");
		} catch (ClassCastException e) {
			Crashlytics.logException(e);
			try {
				btAddress = String.valueOf(prefs.getInt("set_btaddress", 0));
			} catch (Exception f) {
				btAddress = "0";
				Crashlytics.logException(f);
			}
		}
		
        // The device test passes for any device while set_btdevice still holds its default
        // resource value, or when the name or the address matches, ignoring case.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)
                && prefs.getBoolean("set_autobt", false)
                && (btDeviceDef.equalsIgnoreCase(btDevice) || deviceName.equalsIgnoreCase(btDevice) || deviceAddress.equalsIgnoreCase(btAddress))
				&& !Functions.isDockActive()) {
	        //start on Bluetooth connect
	        // check if background mode is active
	        if(prefs.getBoolean("set_autostart_background", false)) {
		        Intent i = new Intent(context, StartupService.class);
		        i.setAction("ACTION_START_SERVICE");
		        i.putExtra("background", true);
		        // SDK 26 and later require startForegroundService to start a service from the
		        // background.
		        if (android.os.Build.VERSION.SDK_INT > 25) {
			        context.startForegroundService(i);
		        } else {
			        context.startService(i);
		        }
	        } else {
		        Intent i = new Intent(context, UltimateCarDock.class);
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP
		        // brings an existing dock activity forward by clearing activities above it.
		        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        context.startActivity(i);
	        }
        }

	}
}
