/*
 * Resets dock-session state, with each optional step gated by a default-preferences flag. It
 * leaves Android car mode if set_carmode is on and the UI is in car mode. It clears the shared
 * Functions fields for hotword, notification list and remote messaging. It toggles playback if
 * set_music_autostop is on and music is active, and turns Bluetooth off if set_stopbt is on. It
 * requests a remote stop if one was started, and turns Wi-Fi back on if set_startwifi is on.
 */
package com.brirozo.ultimatecardock.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

public class DockStateReset {

    // Turns off car mode and resets shared state according to the user's settings
    public void resetState(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (preferences.getBoolean("set_carmode", false)) {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            // A missing UiModeManager yields 0, which does not equal UI_MODE_TYPE_CAR, so
            // disableCarMode is reached only with a real service.
            if ((uiModeManager != null ? uiModeManager.getCurrentModeType() : 0) == Configuration.UI_MODE_TYPE_CAR) {
                uiModeManager.disableCarMode(0);
            }
        }

        Functions.hotwordState = "off";

        // Clear notification list
        Functions.appList.clear();

        //Stop Remote
        Functions.remoteActive = false;
        Functions.pendingSource = "";
        Functions.pendingMessage = "";

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {

            // togglePlayPause is called only while isMusicActive reports playback.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("set_music_autostop", false) && audioManager.isMusicActive()) {
                Functions.togglePlayPause(context);

            }
        }

        boolean stopBt = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("set_stopbt", false);
        boolean startWifi = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("set_startwifi", false);

        //disable bluetooth
        if (stopBt) {
            Functions.disableBluetooth();
        }

        // This checks remoteStarted, a flag separate from the remoteActive flag cleared above.
        if (Functions.remoteStarted) {
            Functions.requestRemoteStop(context);
        }

        //re-enable WiFi
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on only when the preference is set, the service exists and Wi-Fi is
        // currently off.
        if (startWifi && wifiManager != null && !wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

}
