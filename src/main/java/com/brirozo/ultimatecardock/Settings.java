package com.brirozo.ultimatecardock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brirozo.ultimatecardock.settingsmenu.SettingsAudio;
import com.brirozo.ultimatecardock.settingsmenu.SettingsCompatability;
import com.brirozo.ultimatecardock.settingsmenu.SettingsHandle;
import com.brirozo.ultimatecardock.settingsmenu.SettingsMusic;
import com.brirozo.ultimatecardock.settingsmenu.SettingsNotifService;
import com.brirozo.ultimatecardock.settingsmenu.SettingsOnStart;
import com.brirozo.ultimatecardock.settingsmenu.SettingsPlayer;
import com.brirozo.ultimatecardock.settingsmenu.SettingsSpeed;
import com.brirozo.ultimatecardock.settingsmenu.SettingsStartStop;
import com.brirozo.ultimatecardock.settingsmenu.SettingsThemes;
import com.brirozo.ultimatecardock.settingsmenu.SettingsVR;
import com.brirozo.ultimatecardock.util.YesNoDialogFragment;

/**
 * The settings menu: each settings screen, backup and restore, help, reset all and rate the app.
 */
public class Settings extends FragmentActivity {

    static final String[] LABELS = {"Audio", "Display", "Compatibility", "Music", "Voice recognition", "Start and stop",
            "On start", "Notifications", "Handle calls and SMS", "Speed alerts", "Music player", "Backup", "Restore",
            "Help", "Voice commands", "Reset all settings", "Rate the app"};
    static final Class<?>[] SCREENS = {SettingsAudio.class, SettingsThemes.class, SettingsCompatability.class,
            SettingsMusic.class, SettingsVR.class, SettingsStartStop.class, SettingsOnStart.class, SettingsNotifService.class,
            SettingsHandle.class, SettingsSpeed.class, SettingsPlayer.class, Backup.class, Restore.class, Help.class,
            HelpVoice.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, LABELS));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < SCREENS.length) {
                    startActivity(new Intent(Settings.this, SCREENS[position]));
                } else {
                    // action 3 resets all settings, action 2 opens the store page
                    int action = position == SCREENS.length ? 3 : 2;
                    YesNoDialogFragment.newInstance(LABELS[position], LABELS[position] + "?", action)
                            .show(getSupportFragmentManager(), "yesno");
                }
            }
        });
        setContentView(list);
    }
}
