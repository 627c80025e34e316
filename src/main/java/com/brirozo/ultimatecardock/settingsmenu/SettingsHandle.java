/*
 * Lets the user switch two stored flags, set_handle_sms and set_handle_call, each bound to one
 * check box. onCreate loads both with a default of true and checks the boxes that are on. Each
 * click then writes that box's new state back with apply(). The back key finishes the activity
 * with a custom transition, while the action icon only finishes it.
 */
package com.brirozo.ultimatecardock.settingsmenu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.brirozo.ultimatecardock.R;

public class SettingsHandle extends FragmentActivity {

    private CheckBox smsCheck;
    private CheckBox callCheck;
    private SharedPreferences.Editor prefsEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_handle);
        ImageView settingsIcon = (ImageView) findViewById(R.id.action_icon);

        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        smsCheck = (CheckBox) findViewById(R.id.set_handle_sms);
        callCheck = (CheckBox) findViewById(R.id.set_handle_call);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // Both flags default to true, so before any tap both boxes show as checked.
        boolean smsState = prefs.getBoolean("set_handle_sms", true);
        boolean callState = prefs.getBoolean("set_handle_call", true);

        // Only a true value changes a box; a false one keeps the state the layout gives it.
        if (smsState){
            smsCheck.setChecked(true);
        }

        if (callState){
            callCheck.setChecked(true);
        }

        smsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (smsCheck.isChecked()) {
                    prefsEditor.putBoolean("set_handle_sms", true);
                } else {
                    prefsEditor.putBoolean("set_handle_sms", false);
                }
                prefsEditor.apply();
            }
        });

        callCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isChecked() already reflects the click, so the stored flag always matches what
                // the box now shows.
                if (callCheck.isChecked()) {
                    prefsEditor.putBoolean("set_handle_call", true);
                } else {
                    prefsEditor.putBoolean("set_handle_call", false);
                }
                prefsEditor.apply();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // overridePendingTransition has to follow finish() directly so it replaces the default
        // animation for this exit.
        finish();

        overridePendingTransition(R.anim.act_leave, R.anim.act_enter);
    }
}
