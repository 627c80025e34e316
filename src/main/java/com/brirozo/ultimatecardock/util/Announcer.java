package com.brirozo.ultimatecardock.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Routes speech through a Bluetooth headset's SCO link while started. isConnected tells whether
 * SCO audio is up, so that speech goes to the voice call stream; the hooks report its changes.
 */
public abstract class Announcer {

    private final Context context;
    private final AudioManager audioManager;
    private boolean started = false;
    private boolean scoOn = false;

    private final BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                scoOn = true;
                onConnected();
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                scoOn = false;
                onDisconnected();
            } else {
                onStateChanged();
            }
        }
    };

    public Announcer(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        if (started || audioManager == null) return;
        started = true;
        context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        if (audioManager.isBluetoothScoAvailableOffCall()) {
            audioManager.startBluetoothSco();
        }
    }

    public void stop() {
        if (!started) return;
        started = false;
        scoOn = false;
        context.unregisterReceiver(scoReceiver);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
    }

    public boolean isConnected() {
        return scoOn;
    }

    public abstract void onConnected();

    public abstract void onDisconnected();

    public abstract void onStateChanged();
}
