/*
 * Stores one of three music choices as the int set_music, picked with three radio buttons.
 * onCreate checks the button that matches the saved value, then adds click listeners that each
 * write a fixed number (0, 1 or 2) with apply(). The back key finishes the activity with a custom
 * transition.
 */
package com.brirozo.ultimatecardock.settingsmenu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.brirozo.ultimatecardock.R;

public class SettingsMusic extends FragmentActivity {

    //General variables
    private SharedPreferences.Editor prefsEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_music);
        ImageView settingsIcon = (ImageView) findViewById(R.id.action_icon);

        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The position of each button maps to the stored int: music0 to 0, music1 to 1, music2 to
        // 2.
        final RadioButton music0 = (RadioButton) findViewById(R.id.music0);
        final RadioButton music1 = (RadioButton) findViewById(R.id.music1);
        final RadioButton music2 = (RadioButton) findViewById(R.id.music2);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // 0 is the default, so music0 is checked until another choice is saved; a stored value
        // other than 0, 1 or 2 checks none.
        int musicSelected = prefs.getInt("set_music", 0);
        if (musicSelected == 0) {
            music0.setChecked(true);
        }
        if (musicSelected == 1) {
            music1.setChecked(true);
        }
        if (musicSelected == 2) {
            music2.setChecked(true);
        }

        // Clicking a button that is already checked writes the same value again, which leaves the
        // stored choice unchanged.
        music0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                prefsEditor.putInt("set_music", 0);
                prefsEditor.apply();
            }
        });

        music1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefsEditor.putInt("set_music", 1);
                prefsEditor.apply();
            }
        });

        music2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefsEditor.putInt("set_music", 2);
                prefsEditor.apply();
            }
        });

    }

    @Override
    public void onBackPressed()
    {
        // The transition call comes straight after finish() so that it applies to this exit in
        // place of the default animation.
        finish();

        overridePendingTransition(R.anim.act_leave, R.anim.act_enter);
    }
}
