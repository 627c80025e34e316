/*
 * After the device boots, and only if set_autostart_driving is on, registers with Google Play
 * services activity recognition. Entering or leaving a vehicle is then broadcast to
 * TransitionReceiver through a PendingIntent. The request runs asynchronously, and its outcome is
 * only logged.
 */
package com.brirozo.ultimatecardock.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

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

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		// A null action returns early so the equals call below can't throw.
		if (intent.getAction() == null) {
			return;
		}
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs.getBoolean("set_autostart_driving", false)) {
				startDrivingDetection(context);
			}
		}
	}

	/**
	 * registers for in-vehicle activity transitions
	 */
    private void startDrivingDetection(Context context) {
    	//start driving detection
	    ActivityRecognitionClient mActivityRecognitionClient = ActivityRecognition.getClient(context);
	    Intent intent = new Intent(context, TransitionReceiver.class);
	    // Request code 100 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on repeated
	    // registrations instead of creating another one.
	    PendingIntent mActivityTransitionsPendingIntent =
			    PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    // Both the ENTER and EXIT transitions for IN_VEHICLE are requested, so TransitionReceiver
	    // hears about both the start and the end of a drive.
	    List<ActivityTransition> transitions = new ArrayList<>();
	    transitions.add(
			    new ActivityTransition.Builder()
				    .setActivityType(DetectedActivity.IN_VEHICLE)
				    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
				    .build());
	    transitions.add(
			    new ActivityTransition.Builder()
				    .setActivityType(DetectedActivity.IN_VEHICLE)
				    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
				    .build());
	    com.google.android.gms.location.ActivityTransitionRequest request =
			    new com.google.android.gms.location.ActivityTransitionRequest(transitions);
	    // The call returns at once; success is only logged and failure only printed, so a failed
	    // registration is not retried.
	    Task<Void> task =
			    mActivityRecognitionClient.requestActivityTransitionUpdates(
					    request,
					    mActivityTransitionsPendingIntent);

	    task.addOnSuccessListener(new OnSuccessListener<Void>() {
		    @Override
		    public void onSuccess(Void result) {
			    Log.i("UCD", "Driving detection started.");
		    }
	    });

	    task.addOnFailureListener(new OnFailureListener() {
		    @Override
		    public void onFailure(Exception e) {
			    e.printStackTrace();
		    }
	    });
    }
}
