/*
 * ACTION_HEADSET_PLUG is delivered only to receivers registered at runtime, so the receiver is
 * registered in onCreate and removed in onDestroy, tying its lifetime to this service.
 */
package com.brirozo.ultimatecardock.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.brirozo.ultimatecardock.receivers.HeadsetPlugReceiver;

/**
 * Keeps a headset plug receiver registered while the service is running.
 */
public class HeadsetMonitoringService extends Service {

    HeadsetPlugReceiver receiver;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        receiver = new HeadsetPlugReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and re-registers the receiver.
        return START_STICKY;
    }
}
