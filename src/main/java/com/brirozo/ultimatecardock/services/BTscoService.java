package com.brirozo.ultimatecardock.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that routes audio over Bluetooth SCO and keeps music audio focus. am is set only
 * in onBind, so startSco/stopSco must not be called before binding.
 */
public class BTscoService extends Service {

    public final IBinder binder = new LocalBinder();
    private Context appContext;
    private AudioManager am;

    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
                // Permanent loss is answered by requesting focus again; transient losses are left
                // alone.
                case AudioManager.AUDIOFOCUS_LOSS:
                    am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        appContext = getApplicationContext();
        am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        return binder;
    }

    public void startSco() {
        // Resets any previous SCO session first, so repeated calls start from a known state.
        stopSco();
        try {
            // setBluetoothScoOn is called both before and after startBluetoothSco.
            am.setBluetoothScoOn(true);
            am.startBluetoothSco();
            am.setBluetoothScoOn(true);
            try {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } catch (SecurityException ignored) {
            }
        } catch (Exception ignored) {
        }
        try {
            // Blocks the calling thread for 2 s before re-taking focus. Focus is abandoned first
            // so the new request replaces the old one.
            Thread.sleep(2000);
            am.abandonAudioFocus(focusListener);
            am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        } catch (InterruptedException ignored) {
        }
    }

    public void stopSco() {
            am.stopBluetoothSco();
            am.setBluetoothScoOn(false);
        try {
            am.setMode(AudioManager.MODE_NORMAL);
        } catch (SecurityException ignored) {
        }
        am.abandonAudioFocus(focusListener);
    }

    @Override
    public void onDestroy() {
        // Ensures SCO and communication mode are released when the service goes away.
        stopSco();
    }

    public class LocalBinder extends Binder {
        public BTscoService getService() {
            // Return this instance so clients can call public methods
            return BTscoService.this;
        }
    }
}
