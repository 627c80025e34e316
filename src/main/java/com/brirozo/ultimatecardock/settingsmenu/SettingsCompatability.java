/*
 * Shows compatibility and car-mode settings kept in the default SharedPreferences, and writes each
 * change back as it is made. onCreate finds the views and hides the compatible-app section on SDK
 * levels above 20. It then sets six check boxes from stored booleans and attaches click listeners
 * that save them. Two listeners do more than save: the car mode box also switches the device's UI
 * mode through UiModeManager, and the background mode box sends StartupService a restart action.
 * Three text views open LauncherPickerDialog, and showCompatApps fills them from three stored
 * strings that the clear button empties.
 */
package com.brirozo.ultimatecardock.settingsmenu;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.services.StartupService;
import com.brirozo.ultimatecardock.util.LauncherPickerDialog;

public class SettingsCompatability extends FragmentActivity {

    /**
     * These are fields rather than locals because showCompatApps reads prefs and sets the three
     * views, and it is called both from onCreate and from the clear button.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private TextView firstCompatView;
    private TextView secondCompatView;
    private TextView thirdCompatView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_compatability);
        ImageView settingsIcon = (ImageView) findViewById(R.id.action_icon);

        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This may be null; the car mode listener checks for that before asking it for the current
        // mode.
        final UiModeManager uiManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        firstCompatView = (TextView) findViewById(R.id.set_compatable);
        secondCompatView = (TextView) findViewById(R.id.set_compatable2);
        thirdCompatView = (TextView) findViewById(R.id.set_compatable3);
        final CheckBox compatableSms = (CheckBox) findViewById(R.id.set_compatable_sms);
        final CheckBox compatableCall = (CheckBox) findViewById(R.id.set_compatable_call);
        final CheckBox carmode = (CheckBox) findViewById(R.id.set_carmode);
        final CheckBox carModeCalls = (CheckBox) findViewById(R.id.set_carmodecalls);
        final CheckBox carModeSms = (CheckBox) findViewById(R.id.set_carmodesms);
        final CheckBox backgroundModeBox = (CheckBox) findViewById(R.id.set_backgroundmode);
        final Button btnClear = (Button) findViewById(R.id.btnClear);

        // From SDK 21 up, the three compatible-app entries, their descriptions and the clear
        // button are hidden. Their listeners are still attached below, but a GONE view cannot be
        // tapped.
        if(Build.VERSION.SDK_INT > 20) {
            TextView desc0 = (TextView) findViewById(R.id.set_compat_all);
            desc0.setVisibility(View.GONE);
            firstCompatView.setVisibility(View.GONE);
            secondCompatView.setVisibility(View.GONE);
            thirdCompatView.setVisibility(View.GONE);
            TextView desc4 = (TextView) findViewById(R.id.set_compatable4);
            desc4.setVisibility(View.GONE);
            btnClear.setVisibility(View.GONE);
        }

        // Both fields are assigned before the reads below and before showCompatApps runs at the
        // end of onCreate, which depends on them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // Every key read here defaults to false, so before any change all six boxes keep the state
        // the layout gives them.
        boolean compatableSmsSelected = prefs.getBoolean("set_sms_always", false);
        if (compatableSmsSelected){
            compatableSms.setChecked(true);
        }

        boolean compatableCallSelected = prefs.getBoolean("set_call_always", false);
        if (compatableCallSelected){
            compatableCall.setChecked(true);
        }

        boolean bcarmodeState = prefs.getBoolean("set_carmode", false);
        if (bcarmodeState){
            carmode.setChecked(true);
        }

        boolean carModeCallsState = prefs.getBoolean("set_carmodecalls", false);
        if (carModeCallsState){
            carModeCalls.setChecked(true);
        }

        boolean carModeSmsState = prefs.getBoolean("set_carmodesms", false);
        if (carModeSmsState){
            carModeSms.setChecked(true);
        }

        boolean backgroundMode = prefs.getBoolean("set_backgroundmode", false);
        if (backgroundMode){
            backgroundModeBox.setChecked(true);
        }

            // The stored flag is taken from isChecked(), which already holds the new state when
            // onClick runs.
            compatableSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (compatableSms.isChecked()) {
                        prefsEditor.putBoolean("set_sms_always", true);
                    } else {
                        prefsEditor.putBoolean("set_sms_always", false);
                    }
                    prefsEditor.apply();
                }
            });
            compatableCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (compatableCall.isChecked()) {
                        prefsEditor.putBoolean("set_call_always", true);
                    } else {
                        prefsEditor.putBoolean("set_call_always", false);
                    }
                    prefsEditor.apply();
                }
            });

        carmode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (carmode.isChecked()) {
                    prefsEditor.putBoolean("set_carmode", true);

                    //Enter car mode if the device is currently in normal mode
                    int mode = 0;
                    // mode starts at 0, which is Configuration.UI_MODE_TYPE_UNDEFINED. If there is
                    // no UiModeManager it stays 0 and matches neither NORMAL nor CAR below, so
                    // uiManager is not called when it is null.
                    if (uiManager != null) {
                        mode = uiManager.getCurrentModeType();
                    }

                    // Car mode is only switched on from normal mode. ENABLE_CAR_MODE_GO_CAR_HOME
                    // also asks the system to launch the car home activity as part of enabling it.
                    if (mode == Configuration.UI_MODE_TYPE_NORMAL){
                        uiManager.enableCarMode(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME);
                    }
                } else {
                    prefsEditor.putBoolean("set_carmode", false);

                    //Exit car mode if the device is currently in car mode
                    int mode = 0;
                    if (uiManager != null) {
                        mode = uiManager.getCurrentModeType();
                    }

                    // Likewise, car mode is only turned off when the device is currently in it;
                    // the 0 passes no extra flags to disableCarMode.
                    if (mode == Configuration.UI_MODE_TYPE_CAR){
                        uiManager.disableCarMode(0);
                    }
                }
                // A single apply() after either branch commits the flag that branch put.
                prefsEditor.apply();
            }
        });

        carModeCalls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (carModeCalls.isChecked()) {
                    prefsEditor.putBoolean("set_carmodecalls", true);
                } else {
                    prefsEditor.putBoolean("set_carmodecalls", false);
                }
                prefsEditor.apply();
            }
        });

        carModeSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (carModeSms.isChecked()) {
                    prefsEditor.putBoolean("set_carmodesms", true);
                } else {
                    prefsEditor.putBoolean("set_carmodesms", false);
                }
                prefsEditor.apply();
            }
        });

        // The activity is captured as a Context because inside the listener, this refers to the
        // anonymous OnClickListener.
        final Context context = this;
        backgroundModeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (backgroundModeBox.isChecked()) {
                    prefsEditor.putBoolean("set_backgroundmode", true);
                } else {
                    prefsEditor.putBoolean("set_backgroundmode", false);
                }
                // apply() updates the in-memory preferences before it returns, so code in this
                // process that reads set_backgroundmode once the service gets the intent sees the
                // new value.
                prefsEditor.apply();
                // The service receives this action on every click, whether the box was just
                // checked or unchecked.
                Intent restartForeground = new Intent(context, StartupService.class);
                restartForeground.setAction("com.brirozo.restartforegroundservice");
                startService(restartForeground);
            }
        });

        firstCompatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each compat view builds a fresh dialog with type "settings" and a num argument
                // of 0, 2 or 3, and shows it under the fragment tag "settings".
                DialogFragment newFragment = new LauncherPickerDialog();

                Bundle bundle = new Bundle();
                bundle.putString("type", "settings");
                bundle.putInt("num", 0);
                newFragment.setArguments(bundle);
                newFragment.show(getSupportFragmentManager(), "settings");
            }
        });

        secondCompatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new LauncherPickerDialog();

                Bundle bundle = new Bundle();
                bundle.putString("type", "settings");
                bundle.putInt("num", 2);
                newFragment.setArguments(bundle);
                newFragment.show(getSupportFragmentManager(), "settings");
            }
        });

        thirdCompatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new LauncherPickerDialog();

                Bundle bundle = new Bundle();
                bundle.putString("type", "settings");
                bundle.putInt("num", 3);
                newFragment.setArguments(bundle);
                newFragment.show(getSupportFragmentManager(), "settings");
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keys are set to empty strings rather than removed, so showCompatApps then
                // reads "" and the three labels end after " - ".
                prefsEditor.putString("set_compatable", "");
                prefsEditor.putString("set_compatable2", "");
                prefsEditor.putString("set_compatable3", "");
                prefsEditor.apply();
                    // This refreshes the three labels at once, because the click listener does not
                    // redraw them any other way after the keys change.
                    showCompatApps();
            }
        });

        showCompatApps();
    }

    /**
     * Builds each label from a number, the resource string set_compat_apps, a newline and " - ",
     * followed by the stored value. With nothing stored, the label ends in " - ".
     */
    public void showCompatApps(){
        String compat1 = prefs.getString("set_compatable", "");
        String compat2 = prefs.getString("set_compatable2", "");
        String compat3 = prefs.getString("set_compatable3", "");
        firstCompatView.setText("1) " + getResources().getString(R.string.set_compat_apps) + "\n - " + compat1);
        secondCompatView.setText("2) " + getResources().getString(R.string.set_compat_apps) + "\n - " + compat2);
        thirdCompatView.setText("3) " + getResources().getString(R.string.set_compat_apps) + "\n - " + compat3);
    }
}
