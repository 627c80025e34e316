/*
 * Lets clients in the same process reach startSco and stopSco through LocalBinder, which hands
 * back the service object itself. startSco resets any earlier routing, turns on Bluetooth SCO and
 * communication mode, waits two seconds and then takes music audio focus; stopSco undoes each of
 * those steps. The focus listener takes focus back after a permanent loss, and onDestroy runs
 * stopSco when the service goes away.
 */
package com.brirozo.ultimatecardock.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that routes audio over Bluetooth SCO and keeps music audio focus. audioManager is
 * set only in onBind, so startSco/stopSco must not be called before binding.
 */
public class BTscoService extends Service {

    public final IBinder binder = new LocalBinder();
    private Context appContext;
    private AudioManager audioManager;

    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss is answered by requesting focus again. Transient losses and
                    // ducking are left alone.
                    audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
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
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        return binder;
    }

    public void startSco() {
        // Each start begins from a stopped state. stopSco also drops focus, which is requested
        // again at the end of this method.
        stopSco();
        try {
            // SCO routing is switched on both before and after the start request. Any exception
            // from these calls is swallowed, so the focus request below still runs.
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            try {
                // A SecurityException from the mode change is ignored, so SCO stays on.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } catch (SecurityException ignored) {
            }
        } catch (Exception ignored) {
        }
        try {
            // Blocks the calling thread for two seconds before taking focus. Abandoning first
            // means the request starts fresh with the same listener.
            Thread.sleep(2000);
            audioManager.abandonAudioFocus(focusListener);
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        } catch (InterruptedException ignored) {
        }
    }

    public void stopSco() {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        try {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (SecurityException ignored) {
        }
        audioManager.abandonAudioFocus(focusListener);
    }

    @Override
    public void onDestroy() {
        stopSco();
    }

    public class LocalBinder extends Binder {
        public BTscoService getService() {
            // Return this instance so clients can call public methods
            return BTscoService.this;
        }
    }
}
