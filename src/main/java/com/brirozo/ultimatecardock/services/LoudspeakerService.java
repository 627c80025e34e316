/*
 * Switches audio to in-call mode with the speakerphone on two seconds after being started, then
 * stops itself. It runs as a foreground service during the wait. The delay is posted to a Handler,
 * so onStartCommand returns at once.
 */
package com.brirozo.ultimatecardock.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;

import com.brirozo.ultimatecardock.util.ForegroundNotification;

public class LoudspeakerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        startForeground(9, new ForegroundNotification().createNotification(context));
        // Handler() binds to the calling thread's looper, here the main thread where
        // onStartCommand runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioManager audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                if(audio != null){
                    // A SecurityException from the mode change is ignored, so the speakerphone is
                    // still switched on.
                    try{audio.setMode(AudioManager.MODE_IN_CALL);}catch(SecurityException ex){}
                    audio.setSpeakerphoneOn(true);
                }
                // The service stops after one attempt, and each new start posts its own delayed
                // run.
                stopSelf();

            }
        }, 2000);
        return super.onStartCommand(intent, flags, startId);
    }
}
