/*
 * Shows and edits audio settings stored in the default SharedPreferences. onCreate reads each
 * saved value, sets the matching widget to it, and only then attaches listeners, so every later
 * tap or drag writes its key straight back with apply(). Four check boxes hold booleans, the seek
 * bar holds an int shown as a percentage, and six radio buttons each store one fixed btDelay
 * value. All listeners share one editor, so each apply() commits whatever puts are pending on it.
 */
package com.brirozo.ultimatecardock.settingsmenu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;

public class SettingsAudio extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_audio);
        // The action icon works as a back button: tapping it just finishes the activity.
        ImageView settingsIcon = (ImageView) findViewById(R.id.action_icon);

        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // One editor serves the whole screen; every listener below captures it, which is why these
        // locals are final.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        final SeekBar audioSeekBar = (SeekBar) findViewById(R.id.seek_audio);
        final CheckBox audioCheckbox = (CheckBox) findViewById(R.id.set_audiocheck);
        final CheckBox loudspeakerCheckbox = (CheckBox) findViewById(R.id.set_loudspeaker);
        final CheckBox fbtCheckbox = (CheckBox) findViewById(R.id.set_fbt);
        final CheckBox scoCheckbox = (CheckBox) findViewById(R.id.set_sco);
        final TextView selectedAudio = (TextView) findViewById (R.id.selected_audio);
        final RadioButton btDelay0 = (RadioButton) findViewById(R.id.btdelay0);
        final RadioButton btDelayh = (RadioButton) findViewById(R.id.btdelayh);
        final RadioButton btDelay1 = (RadioButton) findViewById(R.id.btdelay1);
        final RadioButton btDelay1h = (RadioButton) findViewById(R.id.btdelay1h);
        final RadioButton btDelay2 = (RadioButton) findViewById(R.id.btdelay2);
        final RadioButton btDelay2h = (RadioButton) findViewById(R.id.btdelay2h);

        // Defaults apply when a key was never written: only the loudspeaker box starts checked,
        // and the volume falls back to the integer resource set_selected_audio.
        boolean volumeSeekState = prefs.getBoolean("set_audio_check", false);
        boolean loudspeakerSelected = prefs.getBoolean("set_loudspeaker", true);
        boolean fbtState = prefs.getBoolean("set_fbt", false);
        boolean scoState = prefs.getBoolean("set_sco", false);
        int selectedAudioState = prefs.getInt("set_selected_audio", getResources().getInteger(R.integer.set_selected_audio));
        // Progress is set before the seek bar listener is attached further down, so loading the
        // saved value does not fire onProgressChanged and write it straight back.
        audioSeekBar.setProgress(selectedAudioState);
        // The label shows the raw progress with a percent sign, so a stored 70 is shown as "70%".
        selectedAudio.setText(selectedAudioState + "%");

        int btDelay = prefs.getInt("btDelay", 0);

        // Boxes are only ever checked here; a stored false leaves each box in whatever state the
        // layout gives it.
        if (volumeSeekState){
            audioCheckbox.setChecked(true);
        }
        if (loudspeakerSelected){
            loudspeakerCheckbox.setChecked(true);
        }
        if (fbtState){
            fbtCheckbox.setChecked(true);
        }
        if (scoState){
            scoCheckbox.setChecked(true);
        }
        // Only an exact match checks a button, so a stored value outside these six, such as 750,
        // leaves none of them checked.
        if (btDelay == 0){btDelay0.setChecked(true);}
        if (btDelay == 500){btDelayh.setChecked(true);}
        if (btDelay == 1000){btDelay1.setChecked(true);}
        if (btDelay == 1500){btDelay1h.setChecked(true);}
        if (btDelay == 2000){btDelay2.setChecked(true);}
        if (btDelay == 2500){btDelay2h.setChecked(true);}

        audioCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isChecked() already holds the new state when onClick runs, so the stored flag
                // follows the box after each tap.
                if (audioCheckbox.isChecked()) {
                    prefsEditor.putBoolean("set_audio_check", true);
                } else {
                    prefsEditor.putBoolean("set_audio_check", false);
                }
                prefsEditor.apply();
            }
        });

        loudspeakerCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loudspeakerCheckbox.isChecked()) {
                    prefsEditor.putBoolean("set_loudspeaker", true);
                } else {
                    prefsEditor.putBoolean("set_loudspeaker", false);
                }
                prefsEditor.apply();
            }
        });

        fbtCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fbtCheckbox.isChecked()) {
                    prefsEditor.putBoolean("set_fbt", true);
                } else {
                    prefsEditor.putBoolean("set_fbt", false);
                }
                prefsEditor.apply();
            }
        });

        scoCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scoCheckbox.isChecked()) {
                    prefsEditor.putBoolean("set_sco", true);
                } else {
                    prefsEditor.putBoolean("set_sco", false);
                }
                prefsEditor.apply();
            }
        });

        // Every progress step writes and applies, so a drag from 20 to 25 stores 21, 22, 23, 24
        // and 25 in turn while the label tracks each one.
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                selectedAudio.setText(i + "%");
                prefsEditor.putInt("set_selected_audio", i);
                prefsEditor.apply();
            }

            // The start and end of a drag need no handling, because the value is already saved on
            // each change.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Each radio button writes one fixed btDelay value when clicked: 0, 500, 1000, 1500, 2000
        // or 2500. This is the same set that is matched on load.
        btDelay0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefsEditor.putInt("btDelay", 0);
                prefsEditor.apply();
            }
        });

        btDelayh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefsEditor.putInt("btDelay", 500);
                prefsEditor.apply();
            }
        });

        btDelay1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefsEditor.putInt("btDelay", 1000);
                prefsEditor.apply();
            }
        });

        btDelay1h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefsEditor.putInt("btDelay", 1500);
                prefsEditor.apply();
            }
        });

        btDelay2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefsEditor.putInt("btDelay", 2000);
                prefsEditor.apply();
            }
        });

        btDelay2h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefsEditor.putInt("btDelay", 2500);
                prefsEditor.apply();
            }
        });
    }
}
