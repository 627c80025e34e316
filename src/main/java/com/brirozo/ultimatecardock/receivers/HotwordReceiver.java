package com.brirozo.ultimatecardock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brirozo.ultimatecardock.HotwordDetected;
import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.util.Functions;

/**
 * This receives the broadcast from the setup class if the setup is completed.
 * It also receives broadcasts from the hotword service if it is active.
 * If hotword is detected, then the hotword activity starts.
 */
public class HotwordReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	//Setup is completed
        if(intent.hasExtra("setup")){
            if(intent.getBooleanExtra("setup", false)){
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("set_hotword", true);
                editor.apply();
            }
        } else if(intent.hasExtra("res")) {
        	//hotword failed to start
        	if (intent.getStringExtra("res").equals("failed")){
			    Functions.showToast(context, context.getString(R.string.d_hotword_failed), true);
		    } else if (intent.getStringExtra("res").equals("started")) {
        		//hotword listening started
		        Functions.showToast(context, context.getString(R.string.m_hotword_on), false);
	        } else if (Functions.screenBusy || Functions.callInProgress) {
	        	//only flag the detection instead of starting the dock
		        Functions.remoteActive = true;
	        } else {
		        if (intent.getStringExtra("res").equals("detected")) {
		        	//Start dock as normal from hotword
			        Functions.remoteStarted = false;
			        Intent i = new Intent(context, HotwordDetected.class);
			        i.putExtra("autostart", true);
			        i.putExtra("hotword_detected", true);
			        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        context.startActivity(i);
		        }
	        }
        }
    }
}
