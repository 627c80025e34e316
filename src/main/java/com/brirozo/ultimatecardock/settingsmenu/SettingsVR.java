/*
 * Lets the user choose between online and offline voice recognition, storing each choice in the
 * default SharedPreferences. The online checkbox is always wired up. The offline section is set up
 * only when the default locale starts with "en". In that case, if the offline plugin package is
 * installed, its two checkboxes are shown; if it is not, a store button is shown and the stored
 * offline flag is forced to false. Turning offline recognition on also writes recognizeGoogle as
 * false.
 */
package com.brirozo.ultimatecardock.settingsmenu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.util.Functions;

import java.util.Locale;

public class SettingsVR extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_vr);

        ImageView actionicon = (ImageView) findViewById(R.id.action_icon);
        actionicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsVR.this);
        // Final local so the anonymous listeners below can capture and share it.
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        final CheckBox vr  = (CheckBox) findViewById(R.id.set_vr);

        boolean recognizegoogl = prefs.getBoolean("recognizeGoogle", false);

        if (recognizegoogl) vr.setChecked(true);

        vr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(vr.isChecked()) prefsEditor.putBoolean("recognizeGoogle", true);
                else prefsEditor.putBoolean("recognizeGoogle", false);

                prefsEditor.apply();
            }
        });


        // Offline voice recognition options are only shown for English locales
        String locale = Locale.getDefault().toString();
        // Locale strings such as "en_US" pass this check; "de_DE" returns here, before any offline
        // view is touched or given a listener, so those views keep the visibility their layout
        // gives them.
        if (!locale.startsWith("en")) return;

        final CheckBox enableoffline  = (CheckBox) findViewById(R.id.set_vr_offline);
        final CheckBox altOffline  = (CheckBox) findViewById(R.id.set_altoffline);
        final TextView offlineHeader  = (TextView) findViewById(R.id.h_offline);
        final TextView offlineText  = (TextView) findViewById(R.id.t_offline);
        final TextView altOfflineText  = (TextView) findViewById(R.id.t_altoffline);
        final TextView offlineText2  = (TextView) findViewById(R.id.t_offline2);
        final Button offline_btn  = (Button) findViewById(R.id.vr_offline_btn);

        // This starting value is always overwritten by one of the two branches below.
        boolean vrpluginexists = true;

        offlineHeader.setVisibility(View.VISIBLE);
        if(isPackageInstalled("com.brirozo.ucdoffline",this)) {
            vrpluginexists = true;
        }
        else { // Offline plugin is not installed: offer the Play Store link and disable offline recognition
            vrpluginexists = false;
            offlineText2.setVisibility(View.VISIBLE);
            offline_btn.setVisibility(View.VISIBLE);

            // Resetting the flag before it is read below makes the offline box load unchecked when
            // the plugin is absent. apply updates the in-memory preferences at once, so that read
            // already sees false.
            prefsEditor.putBoolean("set_vrOffline", false);
            prefsEditor.apply();
        }

        if(vrpluginexists) {
            offlineText.setVisibility(View.VISIBLE);
            enableoffline.setVisibility(View.VISIBLE);
            altOfflineText.setVisibility(View.VISIBLE);
            altOffline.setVisibility(View.VISIBLE);
        }

        boolean voiceRecOffline = prefs.getBoolean("set_vrOffline", false);
        boolean altOfflinePlugin = prefs.getBoolean("set_altOffline", false);

        if (voiceRecOffline) enableoffline.setChecked(true);
        if (altOfflinePlugin) altOffline.setChecked(true);

        enableoffline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Enabling offline also clears recognizeGoogle in the same apply; unchecking
                // clears only the offline flag and does not restore recognizeGoogle.
                if(enableoffline.isChecked()) {
                    prefsEditor.putBoolean("set_vrOffline", true);
                    prefsEditor.putBoolean("recognizeGoogle", false);
                }
                else prefsEditor.putBoolean("set_vrOffline", false);

                prefsEditor.apply();
            }
        });

        altOffline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(altOffline.isChecked()) {
                    prefsEditor.putBoolean("set_altOffline", true);
                }
                else prefsEditor.putBoolean("set_altOffline", false);

                prefsEditor.apply();
            }
        });

        offline_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market: URI is handled by a store app; if none is installed, startActivity
                // throws ActivityNotFoundException, which is caught below and shown as a toast.
                intent.setData(Uri.parse("market://details?id=com.brirozo.ucdoffline"));
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException x) {
                    Functions.showToast(SettingsVR.this, "PlayStore app not found!", true);
                }
            }
        });

    }

    /**
     * Returns true when getPackageInfo finds the package and false when it throws
     * NameNotFoundException. The returned info, and so the GET_ACTIVITIES flag, does not affect
     * the result.
     */
    private boolean isPackageInstalled(String packagename, Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

}
