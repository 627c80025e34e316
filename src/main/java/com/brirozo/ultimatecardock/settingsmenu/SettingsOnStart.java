/*
 * Shows the settings screen for actions taken on start, storing each choice as a boolean in the
 * default shared preferences. onCreate restores every stored flag into its checkbox and gives each
 * box a click listener that writes the new state back through the editor held in a field. The
 * hotword box and its texts become visible only when isPackageInstalled finds a separate package
 * and the default locale is English. Unticking that box also stops the remote feature through
 * Functions.
 */
package com.brirozo.ultimatecardock.settingsmenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.util.Functions;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class SettingsOnStart extends FragmentActivity {
	/**
	 * Assigned once in onCreate and shared by all listeners, so it must be set before any box can
	 * be clicked.
	 */
	private SharedPreferences.Editor editor;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  // Always call the superclass

		setContentView(R.layout.settings_onstart);

		ImageView actionClose = (ImageView) findViewById(R.id.action_icon);
		actionClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		// Each flag defaults to false, so a key that was never written leaves the matching box
		// unticked.
		boolean set_hotword_sp = prefs.getBoolean("set_hotword", false);
		boolean set_startbt_sp = prefs.getBoolean("set_startbt", false);
		boolean set_stopbt_sp = prefs.getBoolean("set_stopbt", false);
		boolean set_startwifi_sp = prefs.getBoolean("set_startwifi", false);
		boolean set_stopwifi_sp = prefs.getBoolean("set_stopwifi", false);
		boolean set_music_autostart_sp = prefs.getBoolean("set_music_autostart", false);
		boolean set_music_autostop_sp = prefs.getBoolean("set_music_autostop", false);

		final CheckBox hotwordBox = (CheckBox) findViewById(R.id.set_hotword);
		final CheckBox startbtBox = (CheckBox) findViewById(R.id.set_startbt);
		final CheckBox stopbtBox = (CheckBox) findViewById(R.id.set_stopbt);
		final CheckBox startwifiBox = (CheckBox) findViewById(R.id.set_startwifi);
		final CheckBox stopwifiBox = (CheckBox) findViewById(R.id.set_stopwifi);
		final CheckBox autostartBox = (CheckBox) findViewById(R.id.music_autostart);
		final CheckBox autostopBox = (CheckBox) findViewById(R.id.music_autostop);

		// The hotword option is only shown when the hotword add-on is installed and the locale is English
		if(isPackageInstalled("com.brirozo.ucdhotword", this)) {
			Locale locale = Locale.getDefault();
			// Locale.toString gives forms such as en_US, so any English variant passes, while
			// fr_FR or a bare de does not.
			if(locale.toString().startsWith("en")) {
				TextView hotwordHeader = (TextView) findViewById(R.id.h_hotword);
				TextView hotwordText = (TextView) findViewById(R.id.set_t_hotword);
				hotwordText.setVisibility(View.VISIBLE);
				hotwordHeader.setVisibility(View.VISIBLE);
				hotwordBox.setVisibility(View.VISIBLE);
			}
		}

		// The hotword box is restored even while hidden, so a stored true stays checked if the
		// add-on is later removed.
		if(set_hotword_sp) {hotwordBox.setChecked(true);}
		if(set_startbt_sp) {startbtBox.setChecked(true);}
		if(set_stopbt_sp) {stopbtBox.setChecked(true);}
		if(set_startwifi_sp) {startwifiBox.setChecked(true);}
		if(set_stopwifi_sp) {stopwifiBox.setChecked(true);}
		if(set_music_autostart_sp) {autostartBox.setChecked(true);}
		if(set_music_autostop_sp) {autostopBox.setChecked(true);}
		hotwordBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hotwordBox.isChecked()) {
					editor.putBoolean("set_hotword", true);
				} else {
					// Unticking also clears the shared remoteActive flag and asks Functions to
					// stop the remote side at once, before the preference is saved. Ticking only
					// stores true and starts nothing here.
					editor.putBoolean("set_hotword", false);
					Functions.remoteActive = false;
					Functions.requestRemoteStop(getApplicationContext());
				}
				editor.apply();
			}
		});
		// The remaining boxes follow one pattern: the click has already toggled the box, so
		// isChecked gives the new state. That state is stored under the same key read above and
		// applied asynchronously.
		startbtBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(startbtBox.isChecked()) {
					editor.putBoolean("set_startbt", true);
				} else {
					editor.putBoolean("set_startbt", false);
				}
				editor.apply();
			}
		});
		stopbtBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(stopbtBox.isChecked()) {
					editor.putBoolean("set_stopbt", true);
				} else {
					editor.putBoolean("set_stopbt", false);
				}
				editor.apply();
			}
		});
		startwifiBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(startwifiBox.isChecked()) {
					editor.putBoolean("set_startwifi", true);
				} else {
					editor.putBoolean("set_startwifi", false);
				}
				editor.apply();
			}
		});
		stopwifiBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(stopwifiBox.isChecked()) {
					editor.putBoolean("set_stopwifi", true);
				} else {
					editor.putBoolean("set_stopwifi", false);
				}
				editor.apply();
			}
		});
		autostartBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(autostartBox.isChecked()) {
					editor.putBoolean("set_music_autostart", true);
				} else {
					editor.putBoolean("set_music_autostart", false);
				}
				editor.apply();
			}
		});
		autostopBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(autostopBox.isChecked()) {
					editor.putBoolean("set_music_autostop", true);
				} else {
					editor.putBoolean("set_music_autostop", false);
				}
				editor.apply();
			}
		});
	}
	/**
	 * getPackageInfo throws NameNotFoundException for an unknown package, which is turned into
	 * false; any other exception is not caught here.
	 */
	private boolean isPackageInstalled(String packageName, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch(PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
