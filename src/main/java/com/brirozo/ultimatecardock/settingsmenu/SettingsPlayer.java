/*
 * Lets the user pick a player mode, stored as the integer preference "set_player", and the app
 * package used for it. onCreate reads the stored mode and checks the matching radio button. Each
 * button writes its own code and sets Functions.pagesChanged. Every code except 0 also opens the
 * app picker through openPickerIfUnset when no "musicPackage" is saved yet. The saved package's
 * icon is shown, and tapping it always opens the picker.
 */
package com.brirozo.ultimatecardock.settingsmenu;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.util.Functions;
import com.brirozo.ultimatecardock.util.MediaReceiverDialog;

public class SettingsPlayer extends FragmentActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_player);

        // The toolbar back icon only finishes, without the custom transition that onBackPressed
        // applies.
        ImageView back = (ImageView) findViewById(R.id.action_icon);
        back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {SettingsPlayer.this.finish();}
		});
        
        RadioButton rb0 = (RadioButton) findViewById(R.id.player0);
        RadioButton rb1 = (RadioButton) findViewById(R.id.player1);
        RadioButton rb2 = (RadioButton) findViewById(R.id.player2);
        RadioButton rb3 = (RadioButton) findViewById(R.id.player3);
        RadioButton rb4 = (RadioButton) findViewById(R.id.player4);
        RadioButton rb5 = (RadioButton) findViewById(R.id.player5);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is shared by all six listeners; each apply() updates the in-memory
		// preferences at once and writes to disk in the background.
		final SharedPreferences.Editor editor = prefs.edit();
		int player = prefs.getInt("set_player", 0);
		// Button order and stored codes differ: rb0 to rb5 map to 0, 4, 5, 1, 2, 3, so a saved 2
		// checks rb4. A stored value outside 0 to 5 leaves no button checked.
		if (player == 0) {rb0.setChecked(true);}
		if (player == 4) {rb1.setChecked(true);}
        if (player == 5) {rb2.setChecked(true);}
        if (player == 1) {rb3.setChecked(true);}
        if (player == 2) {rb4.setChecked(true);}
        if (player == 3) {rb5.setChecked(true);}

        rb0.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				editor.putInt("set_player", 0);
				editor.apply();
				// Every choice, including 0, sets pagesChanged to true.
				Functions.pagesChanged = true;
			}});
        // This choice and the rest also offer the picker, but only while no music package has been
        // chosen.
        rb1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				editor.putInt("set_player", 4);
				editor.apply();
				Functions.pagesChanged = true;
                openPickerIfUnset();
			}});
        rb2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				editor.putInt("set_player", 5);
				editor.apply();
				Functions.pagesChanged = true;
                openPickerIfUnset();
			}});
        rb3.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				editor.putInt("set_player", 1);
				editor.apply();
				Functions.pagesChanged = true;
                openPickerIfUnset();
			}});
        rb4.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				editor.putInt("set_player", 2);
				editor.apply();
				Functions.pagesChanged = true;
                openPickerIfUnset();
			}});
        rb5.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				editor.putInt("set_player", 3);
				editor.apply();
				Functions.pagesChanged = true;
                openPickerIfUnset();
			}});
		
		//show current player icon
		final ImageView image = (ImageView) findViewById(R.id.currentplayer);
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAppPicker();
            }
        });

		// An empty string means no package is chosen, so the layout's default image stays. Any
		// lookup failure, such as an uninstalled package, is swallowed with the same result.
		String musicPackage = prefs.getString("musicPackage", "");
		if(!musicPackage.equals("")){
			try{
				PackageManager pm = getPackageManager();
				Drawable icon = pm.getApplicationIcon(pm.getApplicationInfo(musicPackage, 0));
				image.setImageDrawable(icon);
			} catch(Exception e){}
		}

	}

    /**
     * Looks up the icon of pkg and shows it in the current-player view. On any failure, including
     * an unknown package, the old image is kept.
     */
    public void showPlayerIcon(String pkg) {
        try {
            final ImageView image = (ImageView) findViewById(R.id.currentplayer);

            PackageManager pm = getPackageManager();
            Drawable icon = pm.getApplicationIcon(pm.getApplicationInfo(pkg, 0));
            image.setImageDrawable(icon);
        } catch(Exception ignored){ }
    }

    /**
     * Reads the same default preferences that the editor in onCreate writes to, so a choice
     * applied just before is already visible here.
     */
    private void openPickerIfUnset() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        String musicPackage = prefs.getString("musicPackage", "");
        if(musicPackage.equals("")) { // if user didn't set music player application
            showAppPicker();
        }
    }

    private void showAppPicker() {
        // These arguments are read by MediaReceiverDialog, so their keys must match what that
        // dialog expects.
        DialogFragment picker = new MediaReceiverDialog();
        Bundle args = new Bundle();
        args.putString("type", "playscreen");
        args.putInt("num", 11);
        args.putBoolean("isSetting", true);
        picker.setArguments(args);
        // FragmentManager throws IllegalStateException once the activity's state has been saved;
        // the error is logged and the picker is simply not shown.
        try {
            picker.show(getSupportFragmentManager(), "mpicker");
        } catch (IllegalStateException e) {
            Log.e("UCD", "Error opening app picker: " + e);
        }
    }
	
	@Override
    public void onBackPressed() {
	    // overridePendingTransition has to follow finish() to replace the default exit animation.
	    this.finish();
	    overridePendingTransition(R.anim.act_leave, R.anim.act_enter);
	}

}
