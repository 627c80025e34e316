/*
 * Tracks phone state broadcasts in the shared Functions flags and, for a ringing call, decides
 * whether to start StartCallService. onReceive records the state in Functions.callState, sets
 * callInProgress on ringing or off-hook, and clears it and callScreenShowing on idle. Non-ringing
 * states are also rebroadcast locally as com.brirozo.phonestate. A ringing call goes to
 * handleCallState, whose checks run in a fixed order and stop at the first match, and then to
 * startCallService, which reads the incomingNumber saved by onReceive.
 */
package com.brirozo.ultimatecardock.receivers;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brirozo.ultimatecardock.services.StartCallService;
import com.brirozo.ultimatecardock.util.Functions;

/**
 *  This class listens for phone state changes and starts the call service
 *  for incoming calls when appropriate.
 */
public class CallListener extends BroadcastReceiver {
	/**
	 * Both fields are set in onReceive and read by the helper methods, so those must only run
	 * after onReceive stores them.
	 */
	private Context context;
	private String incomingNumber;

	@Override public void onReceive(Context c, Intent intent) {
		context = c;
		String action = intent.getAction();
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// Broadcasts lacking an action or a state are ignored and leave callState unchanged.
		if (action != null && state != null) {
			Functions.callState = state;
		} else {
			return;
		}
		if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			// A null number keeps any earlier value of incomingNumber.
			if(number != null){
				incomingNumber = number;
			}
			Functions.callInProgress = true;
			handleCallState();
		} else {
			if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				Functions.callInProgress = true;
			}
			if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				Functions.callInProgress = false;
				Functions.callScreenShowing = false;
			}
            //broadcast phone state locally
			Intent stateIntent = new Intent("com.brirozo.phonestate");
			stateIntent.putExtra("state", state);
			LocalBroadcastManager.getInstance(context).sendBroadcast(stateIntent);
		}
	}
	
	/**
	 * Starts the call service for a ringing call if calls are handled always, the dock is active,
	 * background mode is on with the hotword on, car mode is on, or Google Maps or
	 * a configured compatible app is in front.
	 */
	private void handleCallState() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// With set_handle_call off nothing is started; set_call_always then takes precedence over
		// every later check.
		if(!prefs.getBoolean("set_handle_call", true)){
			return;
		}
		if (prefs.getBoolean("set_call_always", false)) {
			startCallService();
			return;
		}
		if(!Functions.isDockActive()){
			boolean background_enabled = prefs.getBoolean("set_backgroundmode", false);
			if (background_enabled && Functions.hotwordState.equals("on")) {
				startCallService();
				return;
			}
			if (prefs.getBoolean("set_carmodecalls", false)) {
				UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
				// A missing UiModeManager yields 0, which never equals UI_MODE_TYPE_CAR.
				int current = uiModeManager != null ? uiModeManager.getCurrentModeType() : 0;
				if (current == Configuration.UI_MODE_TYPE_CAR) {
					startCallService();
					return;
				}
			}


			String packname = "";
			String activityname = "";
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (activityManager != null) {
				// If the top task can't be read, packname and activityname stay empty, so the Maps
				// check below fails.
				try {
					packname = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
					activityname = activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
				} catch (Exception e) {
					Log.e("UCD", "Error getting running tasks: " + e);
				}
			}
			if (packname.equalsIgnoreCase("com.google.android.apps.maps")) {
				startCallService();
				return;
			}
			if (prefs.getBoolean("set_compatabillity", false)) {
				String comp_act = prefs.getString("set_comp_act", "");
				String comp_act2 = prefs.getString("set_comp_act2", "");
				String comp_act3 = prefs.getString("set_comp_act3", "");
				// An exact class match on any of the three saved activities starts the service;
				// failing that, a saved Waze activity lets any com.waze. activity in front match.
				if (activityname.equals(comp_act) || activityname.equals(comp_act2) || activityname.equals(comp_act3)) {
					startCallService();
					return;
				}
				if (comp_act.startsWith("com.waze.") || comp_act2.startsWith("com.waze.") || comp_act3.startsWith("com.waze.")) {
					if (activityname.startsWith("com.waze.")) {
						startCallService();
						return;
					}
				}
				// For each player package, the front package must equal it and some saved activity
				// must start with that package plus a dot.
				String[] players = new String[]{"com.tbig.playerpro", "com.tbig.playerprotrial", "com.clov4r.android.nil"};
				for (String s : players) {
					if (packname.equals(s) && (comp_act.startsWith(s + ".") || comp_act2.startsWith(s + ".") || comp_act3.startsWith(s + "."))) {
						startCallService();
						return;
					}
				}
			}
		} else {
			// With the dock active, a ringing call always goes on to startCallService, which still
			// applies its own ringing check.
			startCallService();
		}
	}
	
	/**
	 * This method starts the call service if the phone is still ringing.
	 */
	private void startCallService(){
		// Re-checks the shared callState, which onReceive sets before calling here; SDK 26 and
		// later need startForegroundService.
		if(Functions.callState.equals(TelephonyManager.EXTRA_STATE_RINGING)){
			Intent intent = new Intent(context, StartCallService.class);
			intent.putExtra("incomingNumber", incomingNumber);
			if (android.os.Build.VERSION.SDK_INT > 25) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		}
	}
}
