/*
 * Keeps a HeadsetReceiver registered for headset plug broadcasts while the service lives: onCreate
 * registers it and onDestroy unregisters it.
 */
package com.brirozo.ultimatecardock;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class HeadsetMonitoringService extends Service {

	HeadsetReceiver mReceiver;
	
	@Override
	public IBinder onBind(Intent i) 
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// START_STICKY asks the system to recreate the service, and so re-register the receiver,
		// after it is killed.
		return START_STICKY;
	}
	
	@Override
	public void onCreate() 
	{
		mReceiver = new HeadsetReceiver();
		IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        registerReceiver(mReceiver, filter);
	}
	
	@Override
	public void onDestroy() 
	{
		unregisterReceiver(mReceiver);
	}
}
