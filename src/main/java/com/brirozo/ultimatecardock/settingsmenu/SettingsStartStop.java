/*
 * Edits the automatic start and stop options: nine boolean preferences, the chosen Bluetooth
 * device, and a Google Play services activity-transition registration. onCreate loads every flag
 * into its checkbox and hides the four charger- and cable-related options on Android 8.0 and
 * later. It also wires each checkbox to write its own key. The Bluetooth label opens
 * BtDeviceChooserFragment, and saveBluetoothDevice stores a name and an address. Turning on the
 * driving option registers in-vehicle enter and exit transitions delivered to TransitionReceiver;
 * turning it off removes that registration.
 */
package com.brirozo.ultimatecardock.settingsmenu;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.receivers.TransitionReceiver;
import com.brirozo.ultimatecardock.util.BtDeviceChooserFragment;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class SettingsStartStop extends FragmentActivity {
	
	/**
	 * Set in onCreate, and every checkbox listener and saveBluetoothDevice write through it, so
	 * neither may run before onCreate.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Kept as a field so saveBluetoothDevice can rewrite the label after onCreate has finished.
	 */
	private TextView deviceText;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_startstop);
        
        ImageView back = (ImageView) findViewById(R.id.action_icon);
        back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                SettingsStartStop.this.finish();
            }
		});

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		editor = prefs.edit();
		// Each checkbox is final so its own listener can read isChecked(), which already holds the
		// post-tap state.
		final CheckBox autoBt = (CheckBox) findViewById(R.id.set_autobt);
		final CheckBox btExit = (CheckBox) findViewById(R.id.set_btexit);
		final CheckBox startplug = (CheckBox) findViewById(R.id.set_startplug);
		final CheckBox stopplug = (CheckBox) findViewById(R.id.set_stopplug);
        final CheckBox startplugac = (CheckBox) findViewById(R.id.set_startplugac);
        final CheckBox startplugwifi = (CheckBox) findViewById(R.id.set_startplugwifi);
        final CheckBox autocable = (CheckBox) findViewById(R.id.set_autocable);
        final CheckBox autoStartBackground = (CheckBox) findViewById(R.id.set_autostart_background);
        final CheckBox autoStartDriving = (CheckBox) findViewById(R.id.set_autostart_driving);
        deviceText = (TextView) findViewById(R.id.s_btdevice);

        // N_MR1 is API 25, so this branch covers API 26 and later. Each hidden option loses its
        // title, summary and checkbox. Its saved flag is still loaded and checked below, just not
        // shown or editable.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            findViewById(R.id.t_7b).setVisibility(View.GONE);
            findViewById(R.id.s_7b).setVisibility(View.GONE);
            startplug.setVisibility(View.GONE);

            findViewById(R.id.t_7ca).setVisibility(View.GONE);
            findViewById(R.id.s_7ca).setVisibility(View.GONE);
            startplugwifi.setVisibility(View.GONE);

            findViewById(R.id.t_7d).setVisibility(View.GONE);
            findViewById(R.id.s_7d).setVisibility(View.GONE);
            startplugac.setVisibility(View.GONE);

            findViewById(R.id.h_autocable).setVisibility(View.GONE);
            findViewById(R.id.t_autocable).setVisibility(View.GONE);
            autocable.setVisibility(View.GONE);
        }

		//load settings
		boolean setBtexit = prefs.getBoolean("set_btexit", false);
		boolean setautobt = prefs.getBoolean("set_autobt", false);
        boolean setstartplug = prefs.getBoolean("set_startplug", false);
        boolean setstopplug = prefs.getBoolean("set_stopplug", false);
        boolean setstartplugac = prefs.getBoolean("set_startplugac", false);
        boolean setstartplugwifi = prefs.getBoolean("set_startplugwifi", false);
        boolean setAutoCable = prefs.getBoolean("set_autocable", false);
        boolean setAutoStartBackground = prefs.getBoolean("set_autostart_background", false);
        boolean setAutoStartDriving = prefs.getBoolean("set_autostart_driving", false);
        // Without a saved device, the label shows the default name from resources after the label
        // prefix.
        String btDevice = prefs.getString("set_btdevice", getString(R.string.set_btdevice));
		String deviceLabel = getString(R.string.set_btdevicetext);
		String answer = deviceLabel + btDevice;
		deviceText.setText(answer);
		// Opens the device chooser. The label and the stored device change only when
		// saveBluetoothDevice is called.
		deviceText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BtDeviceChooserFragment devicePicker = new BtDeviceChooserFragment();
				devicePicker.show(getSupportFragmentManager(), "picker");
			}});
        //update gui
		if(setBtexit) {btExit.setChecked(true);}
		if(setautobt) {autoBt.setChecked(true);}
		if(setstartplug) {startplug.setChecked(true);}
		if(setstopplug) {stopplug.setChecked(true);}
        if(setstartplugac) {startplugac.setChecked(true);}
        if(setstartplugwifi) {startplugwifi.setChecked(true);}
        if(setAutoCable) {autocable.setChecked(true);}
        if(setAutoStartBackground) {autoStartBackground.setChecked(true);}
        if(setAutoStartDriving) {autoStartDriving.setChecked(true);}

		// Each listener stores its box's new state under the same key that was read above and
		// applies it at once.
		btExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				if(btExit.isChecked()){
					editor.putBoolean("set_btexit", true);
				}else{
					editor.putBoolean("set_btexit", false);
				}
				editor.apply();
            }
		});
		autoBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				if(autoBt.isChecked()){
					editor.putBoolean("set_autobt", true);
				}else{
					editor.putBoolean("set_autobt", false);
				}
				editor.apply();
			}
		});
		startplug.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				if(startplug.isChecked()){
					editor.putBoolean("set_startplug", true);
				}else{
					editor.putBoolean("set_startplug", false);
				}
				editor.apply();
			}
		});
		stopplug.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				if(stopplug.isChecked()){
					editor.putBoolean("set_stopplug", true);
				}else{
					editor.putBoolean("set_stopplug", false);
				}
				editor.apply();
			}
		});
        startplugac.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v){
                if(startplugac.isChecked()){
                    editor.putBoolean("set_startplugac", true);
                }else{
                    editor.putBoolean("set_startplugac", false);
                }
                editor.apply();
            }
        });
        startplugwifi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v){
                if(startplugwifi.isChecked()){
                    editor.putBoolean("set_startplugwifi", true);
                }else{
                    editor.putBoolean("set_startplugwifi", false);
                }
                editor.apply();
            }
        });
        autocable.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				if(autocable.isChecked()){
					editor.putBoolean("set_autocable", true);
				}else{
					editor.putBoolean("set_autocable", false);
				}
				editor.apply();
			}
		});
        autoStartBackground.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				if(autoStartBackground.isChecked()){
					editor.putBoolean("set_autostart_background", true);
				}else{
					editor.putBoolean("set_autostart_background", false);
				}
				editor.apply();
			}
		});
        // Registration and removal run asynchronously and report only to the log. The flag is
        // applied right after the call, not after the task completes.
        autoStartDriving.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				if(autoStartDriving.isChecked()){
					editor.putBoolean("set_autostart_driving", true);
                    registerActivityTransitions();
				}else{
					editor.putBoolean("set_autostart_driving", false);
                    unregisterActivityTransitions();
				}
				editor.apply();
			}
		});
	}
	
	/**
	 * The label shows only the name, but both the name ("set_btdevice") and the address
	 * ("set_btaddress") are stored. It needs editor and deviceText from onCreate, so it must be
	 * called after onCreate.
	 */
	public void saveBluetoothDevice(String name, String address){
		String deviceLabel = getString(R.string.set_btdevicetext);
        String answer = deviceLabel + name;
		deviceText.setText(answer);
		//save
		editor.putString("set_btdevice", name);
        editor.putString("set_btaddress", address);
		editor.apply();
	}

    /**
     * Builds a request for two transitions of the IN_VEHICLE activity, entering and exiting, and
     * asks Play services to deliver them as broadcasts to TransitionReceiver.
     */
    private void registerActivityTransitions() {

        ActivityRecognitionClient activityRecognitionClient = ActivityRecognition.getClient(this);
        // Request code 100 plus an Intent for TransitionReceiver identify this PendingIntent.
        // unregisterActivityTransitions builds an equal one, so the system matches and removes the
        // same registration. FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent instead
        // of adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 100,
                new Intent(this, TransitionReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        List<ActivityTransition> transitionList = new ArrayList<>();
        transitionList.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build()
        );
        transitionList.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build()
        );
        ActivityTransitionRequest request = new ActivityTransitionRequest(transitionList);
        // The call returns at once; success or failure arrives later on the listeners and is only
        // logged.
        Task<Void> task = activityRecognitionClient.requestActivityTransitionUpdates(request, pendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i("UCD", "Transition update set up");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.i("UCD", "Transition update Failed to set up");
                e.printStackTrace();
            }
        });
    }

    /**
     * Removes the registration made by registerActivityTransitions by passing an equal
     * PendingIntent.
     */
    public void unregisterActivityTransitions() {
        ActivityRecognitionClient activityRecognitionClient = ActivityRecognition.getClient(this);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 100,
                new Intent(this, TransitionReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Task<Void> task = activityRecognitionClient.removeActivityTransitionUpdates(pendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The PendingIntent is cancelled only after removal succeeds; a failed removal
                // leaves it intact.
                pendingIntent.cancel();
                Log.i("UCD", "Remove Activity Transition Successfully");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failure is logged with its stack trace, and the stored preference is not rolled
                // back.
                Log.i("UCD", "Remove Activity Transition Failed");
                e.printStackTrace();
            }
        });
    }
}
