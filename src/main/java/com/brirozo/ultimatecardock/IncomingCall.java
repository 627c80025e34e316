/*
 * Shows a lock-screen call screen for an incoming call, speaks the caller's name, then listens for
 * a spoken command to answer, reject, or reject and reply by SMS. onCreate reads preferences,
 * adjusts music volume, resolves the caller's name and schedules the announcement; onResume binds
 * the speech and recognizer services, registers three receivers and silences the ringer; a real
 * onPause undoes all of it. After that, control moves through broadcasts: a "SpeechFinished"
 * broadcast starts recognition unless pendingAction says otherwise, and "com.brirozo.vrResult"
 * broadcasts deliver results, which either act on the call or speak a new prompt that leads back
 * to listening. Phone-state broadcasts switch the screen to the ongoing-call layout when the call
 * goes off-hook and close it when the line goes idle.
 */
package com.brirozo.ultimatecardock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.brirozo.ultimatecardock.services.LoudspeakerService;
import com.brirozo.ultimatecardock.services.SpeechService;
import com.brirozo.ultimatecardock.services.VoiceServiceConnector;
import com.brirozo.ultimatecardock.util.Functions;
import com.brirozo.ultimatecardock.util.MessageDialog;
import com.brirozo.ultimatecardock.util.NotificationAccessDialogFragment;
import com.brirozo.ultimatecardock.util.ProgressDialog2;
import com.brirozo.ultimatecardock.util.SpeakDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class IncomingCall extends FragmentActivity {
	/**
	 * Public, so code outside this class can read them; within this class musicPaused is only set
	 * true on the SMS-reply path and reset to false in onPause.
	 */
	public boolean musicPaused, speechBound, pauseMusicEnabled, loudspeakerPending, useCallAltMethod;
	public SpeechService speechService;
	private Context activityContext;
	private ImageView rejectCallButton, answerCallButton, rejectSmsButton, endCallButton;
	private TextView callerIdView;
	/**
	 * pendingAction decides what the end of the next spoken prompt does: empty starts listening,
	 * while "cancel_speech", "vrfix" and "closeAct" are handled in speechFinishedReceiver.
	 */
	private String pendingAction="", incomingNumber, contactName, callerDisplayName, callerSpokenName;
	private SharedPreferences myPrefs;
	private boolean useGoogleRecognizer,speechStarted, useOfflineRecognizer, altOfflineEnabled, permissionDenied,audioFocusGranted;
	private VoiceServiceConnector voiceController;
	private SpeakDialog listeningDialog;
	private ProgressDialog2 resultDialog;
	private AudioManager audioManager;
	/**
	 * targetMusicVolume is the level used for prompts and listening, and originalMusicVolume is
	 * restored in onPause; dialogCounter feeds the fragment tags of both dialog types; errorCount
	 * is reset on each full onResume.
	 */
	private int originalMusicVolume,originalRingVolume, dialogCounter=0,errorCount=0,targetMusicVolume,speechRequestCode=1001;
	/**
	 * restoreRingerTask is posted and removed only through this handler, because removeCallbacks
	 * only affects its own handler's queue; tasks posted on new Handlers elsewhere are not
	 * cancelled anywhere.
	 */
	private Handler handler = new Handler();
	/**
	 * Read by onPause, which ignores pauses in the first 500 ms after creation.
	 */
	private long startTimeMillis;
	/**
	 * Makes onResume run its setup once; only an onPause that gets past its early-return check
	 * clears it.
	 */
	private boolean resumed;
	/**
	 * speechService stays null until this connects, and speak() silently drops any text while it
	 * is null.
	 */
	private ServiceConnection speechConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			SpeechService.SpeechBinder speechBinder = (SpeechService.SpeechBinder)binder;
			speechService = speechBinder.getService();
			speechBound=true;
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			speechBound=false;
			speechService=null;
		}		
	};
	
	/**
	 * Checks the microphone permission (API 23+) and the answer-calls permission (API 26+); if one
	 * is missing it requests it and returns, and onRequestPermissionsResult reposts this task once
	 * the permission is granted.
	 */
	private Runnable announceCallTask = new Runnable() { public void run() {
		if (Build.VERSION.SDK_INT>22) {
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},201);
				return;
			}
		}

		if (Build.VERSION.SDK_INT>25) {
			if (checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS)!=PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.ANSWER_PHONE_CALLS},205);
				return;
			}
		}

		// Starts a 20-second limit: unless a recognized result or onPause removes it first,
		// restoreRingerTask stops listening and brings the ringer back.
		handler.postDelayed(restoreRingerTask, 20000);
		// With pendingAction empty, the end of this prompt starts recognition through
		// speechFinishedReceiver.
		speak(getString(R.string.call_from) + callerSpokenName+getString(R.string.say_answercall));
	}};
	
	/**
	 * Mutes the ring stream and sets silent mode so the ringtone does not play over the prompts;
	 * if the system refuses with a SecurityException, the access dialog is shown instead.
	 */
	private Runnable silenceRingerTask = new Runnable() { public void run() {
		try {
			audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);					
		} catch (SecurityException e) {
			showErrorDialog();
		}
	}};	
	
	/**
	 * Focus changes are ignored; the listener only serves as the key passed to both
	 * requestAudioFocus and abandonAudioFocus.
	 */
	AudioManager.OnAudioFocusChangeListener audioFocusListener=new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
		}
	};
	
	private BroadcastReceiver speechFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// "cancel_speech" is never cleared here, so once set, every later prompt ends without
			// listening again.
			if (pendingAction.equals("cancel_speech")) {
				return;
			}
			
			// Set after repeated recognition errors, once useGoogleRecognizer has been switched
			// on; the announcement is replayed 500 ms later and pendingAction is cleared so that
			// its prompt leads into listening.
			if (pendingAction.equals("vrfix")) {
				new Handler().postDelayed(announceCallTask, 500);
				pendingAction="";
				return;
			}

			// Set when the line goes idle after answering was refused; the spoken reminder is
			// followed by a toast and the screen closes.
			if (pendingAction.equals("closeAct")) {
				Functions.showToast(context, getString(R.string.notaccess_reminder),true);
				finish();
				return;
			}

			startVoiceRecognition();
		}
	};
	
	private BroadcastReceiver voiceResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to 0 or null; a result of 0 matches no branch and the
			// broadcast is ignored.
			int result = (intent.hasExtra("result"))?intent.getIntExtra("result", 0):0;
			int error = (intent.hasExtra("error"))?intent.getIntExtra("error", 0):0;
			ArrayList<String> heard = (intent.hasExtra("data"))?intent.getStringArrayListExtra("data"):null;

			if (result==1) {
				handleRecognitionResults(heard);
			}

			if (result==2) {
				handleRecognitionError(error);
			}
			
			if (result==3) {
				onSpeechStarted();
			}

			if (result==4) {
				onRecognizerDone();
			}
			
			if (result==5) {
				showRecognitionError();
			}
			
			if (result==6) {
				showNoSpeechError();
			}			
			
			// Result 10 only acts when error is 1, and then shows the same access dialog as the
			// SecurityException paths.
			if (result==10) {
				if (error==1) {
					showErrorDialog();
				}
			}
		}
	};	
	
	/**
	 * Runs when the 20-second limit expires: it stops recognition and restores the ring volume
	 * saved in onCreate along with normal ringer mode.
	 */
	private Runnable restoreRingerTask = new Runnable() {
		@Override public void run() {
			voiceController.stopRecognition();	
			try {
				audioManager.setStreamVolume(AudioManager.STREAM_RING, originalRingVolume, 0);
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);		
			} catch (SecurityException e) {
				showErrorDialog();
			}
		}
	};

	private Runnable dismissDialogsTask = new Runnable() {
		@Override public void run() {
			// Each dismiss has its own try, so a dialog that is null or already gone does not stop
			// the other one from closing.
			try {resultDialog.dismiss();} catch (Exception e) {}
			try {listeningDialog.dismiss();} catch (Exception e) {}			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = this.getWindow();
		// These flags let the screen appear over the lock screen, wake the display and stay on
		// while the call is handled.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.incomingcall);
		activityContext=this;
		voiceController=new VoiceServiceConnector(activityContext);		
		myPrefs=PreferenceManager.getDefaultSharedPreferences(this);
		boolean audioCheck=myPrefs.getBoolean("set_audio_check", false);
		useCallAltMethod=myPrefs.getBoolean("set_call_alt", false);
		pauseMusicEnabled=myPrefs.getBoolean("set_pausemusic", false);
		useGoogleRecognizer=myPrefs.getBoolean("recognizeGoogle",false);
		useOfflineRecognizer=myPrefs.getBoolean("set_vrOffline", false);
		altOfflineEnabled=myPrefs.getBoolean("set_altOffline", false);

		// The alternative offline recognizer is used only when its package is installed; otherwise
		// the flag is turned off for this activity.
		if (altOfflineEnabled) {
			altOfflineEnabled=Functions.isPackageInstalled("com.brirozo.ucdoffline",this);
		}

		audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		originalMusicVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		originalRingVolume=audioManager.getStreamVolume(AudioManager.STREAM_RING);
		
		// Example: with music at 0, prompts play at level 5; with audioCheck on, a maximum of 15
		// and a stored 60 percent, the level becomes round(15 / 100 * 60) = 9.
		targetMusicVolume=originalMusicVolume;

		if (originalMusicVolume==0) {
			targetMusicVolume=5;
			setMusicVolume(targetMusicVolume);
		}

		if (audioCheck && targetMusicVolume>0) {
			targetMusicVolume=(int)Math.round(((double)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/100)*(myPrefs.getInt("set_selected_audio",this.getResources().getInteger(R.integer.set_selected_audio))));
			setMusicVolume(targetMusicVolume);
		}

		// Focus is only requested when music is playing; audioFocusGranted records that a request
		// was made, even a refused one, so onPause abandons it.
		if (audioManager.isMusicActive()) {
			audioFocusGranted=true;
			int result=audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			if (result!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				Log.i("Audio", "Audio focus NOT granted");
			}			
		}

		Intent intent = getIntent();
		String numberExtra = intent.getStringExtra("incomingNumber");
		// A missing number becomes an empty string, so later string operations never see null.
		incomingNumber = numberExtra;

		if (incomingNumber==null) {
			incomingNumber="";
		}

		callerDisplayName=incomingNumber;

		// From API 23 the contact lookup needs READ_CONTACTS; without it the raw number is shown.
		if (Build.VERSION.SDK_INT>22 )  {
			if (this.checkSelfPermission(Manifest.permission.READ_CONTACTS)==PackageManager.PERMISSION_GRANTED) {
				callerDisplayName=Functions.lookupContactName(numberExtra, this);
			}
		}
		else {
			callerDisplayName=Functions.lookupContactName(numberExtra, this);
		}

		// If the lookup returns null the name is empty, and that empty name is what is shown and
		// spoken.
		if (callerDisplayName==null) {
			callerDisplayName="";
		}

		contactName=callerDisplayName;

		try {
			callerSpokenName=callerDisplayName;
			// Example: "+1-555" loses its signs to become "1555", and because it is numeric,
			// splitting before each character except the first gives "1 5 5 5", which is read out
			// digit by digit.
			callerSpokenName = callerSpokenName.replace("+", "");
			callerSpokenName = callerSpokenName.replace("-", "");

			// Spell out plain numbers digit by digit for speech
			if (Functions.isNumeric(callerSpokenName)) {
				callerSpokenName=Functions.joinStrings(callerSpokenName.split("(?!^)"), " ");
			}
		}
		catch (NullPointerException e) {
			Log.i("UCD","no phone number");
		}

		bindViews();
        // The 1200 ms delay gives the speech service bound in onResume time to connect; if it has
        // not connected, speak() drops the announcement.
        new Handler().postDelayed(announceCallTask, 1200);

		startTimeMillis=System.currentTimeMillis();		
	}

	private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the call state from the local "com.brirozo.phonestate" broadcast; a broadcast
			// without a state is ignored, and so is ringing, since the screen is already showing.
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

			if (state == null) {
				return;
			}
			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				return;
			}
			// Off-hook means the call was answered: speech stops and, only while this screen is
			// showing, the layout switches to the ongoing-call view and the loudspeaker service
			// starts when its preference is on (on by default).
			if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {	
				if (speechService!=null) {
					speechService.stopSpeaking();
				}

				if (Functions.callScreenShowing) {
					showOngoingCall();

				if (myPrefs.getBoolean("set_loudspeaker", true)) {						
					Intent menuIntent = new Intent(activityContext, LoudspeakerService.class);
					
					// From API 26 a service started from the background must be started as a
					// foreground service.
					if (Build.VERSION.SDK_INT>25) {
						startForegroundService(menuIntent);
					}
					else {
						startService(menuIntent);
					}						
				}
				}

				// Unregistering here means no later prompt can start recognition during the call;
				// the try covers a receiver that is already unregistered.
				try {
					unregisterReceiver(speechFinishedReceiver);
				}
				catch (Exception e) {}

				try {resultDialog.dismiss();} catch (Exception e) {}
			}

			if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				// Idle ends the screen; if answering failed for lack of notification access, a
				// spoken reminder comes first and "closeAct" closes the screen once it ends.
				if (permissionDenied) {
					pendingAction="closeAct";
					speak(getString(R.string.saynotaccess_req));
				}
				else {
					finish();	
				}
			}			
		}
	};	
	
	@Override
	public void onResume() { super.onResume();
		// Skips setup when the window already has focus or setup already ran since the last full
		// onPause, so services are not bound and receivers not registered twice.
		if (hasWindowFocus() || resumed) {
			return;
		}	

		// Shared flags in Functions; phoneStateReceiver reads callScreenShowing before switching
		// to the ongoing-call layout.
		Functions.callInProgress=true;
		Functions.callScreenShowing=true;

		// If binding the offline service fails, useOfflineRecognizer becomes false and the next
		// check binds the regular recognizer instead.
		if (useOfflineRecognizer && !altOfflineEnabled) {
			useOfflineRecognizer=voiceController.bindOfflineService(0);
		}
		
		if (!useOfflineRecognizer || altOfflineEnabled) {
			voiceController.bindRecognizer();
		}

		if (!speechBound && speechConnection!=null) {
			Intent speechIntent = new Intent(activityContext, SpeechService.class);
			bindService(speechIntent, speechConnection, Context.BIND_AUTO_CREATE);
		}

		// The phone-state receiver is registered with LocalBroadcastManager and must be
		// unregistered through it; the other two are registered with the system.
		LocalBroadcastManager.getInstance(this).registerReceiver(phoneStateReceiver,new IntentFilter("com.brirozo.phonestate"));		
		registerReceiver(speechFinishedReceiver,new IntentFilter("SpeechFinished"));
		registerReceiver(voiceResultReceiver,new IntentFilter("com.brirozo.vrResult"));
		errorCount=0;

		if (Functions.remoteStarted) {
			Functions.requestRemoteStop(this);
		}

		// The ringer is silenced 400 ms after the screen comes up.
		new Handler().postDelayed(silenceRingerTask, 400);
		resumed=true;
	}
	
	@Override
	public void onPause() { super.onPause();
		// A pause within 500 ms of creation, unless the activity is finishing, leaves services,
		// receivers and audio settings in place and keeps resumed true, so the next onResume skips
		// setup as well.
		long millis = System.currentTimeMillis()-startTimeMillis;
		if (millis<500 && !isFinishing()) {
			return;
		}
		resumed=false;

		Functions.callScreenShowing=false;
		Functions.callInProgress=false;
		musicPaused=false;
		setMusicVolume(originalMusicVolume);

		if (speechService!=null) {
			speechService.stopSpeaking(); 
			speechService=null;
		}

		// Stops the 20-second limit from firing after the screen is gone.
		handler.removeCallbacks(restoreRingerTask);

		// Each unregister is wrapped because rejectCall, showOngoingCall or the off-hook branch
		// may already have removed the receiver, and unregistering an unknown receiver throws.
		try {
			unregisterReceiver(speechFinishedReceiver);
		}
		catch (Exception e) {}
		try {
			unregisterReceiver(voiceResultReceiver);
		}
		catch (Exception e) {}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(phoneStateReceiver);

		voiceController.unbindAll();

		if (audioFocusGranted) {
			audioManager.abandonAudioFocus(audioFocusListener);	
		}

		if (speechConnection!=null) {
			try {
				unbindService(speechConnection);
			}
			catch (Exception e) {}

			speechBound=false;
		}

		// Restarts the remote side stopped in onResume when Functions reports it active.
		if (Functions.remoteActive) {	
			Functions.requestRemoteStart(this);
		}

		try {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		} catch (SecurityException e) {}
		
		// Brings back the ring volume saved in onCreate, undoing silenceRingerTask.
		try {
			audioManager.setStreamVolume(AudioManager.STREAM_RING, originalRingVolume, 0);
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);		
		}
		catch (SecurityException e) {
			showErrorDialog();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflating replaces every view, so bindViews must run again to rewire the buttons; it
		// also reapplies the ongoing-call layout when the call is already off-hook.
		setContentView(R.layout.incomingcall);
		bindViews();
	}

	@Override
	public void onRequestPermissionsResult(int permsRequestCode,
			 String[] permissions, int[] grantResults) {

		 switch (permsRequestCode) {
		 	// Both request codes come from announceCallTask or acceptRingingCall; a grant replays
		 	// the announcement after 100 ms, while a denial of either shows the same perm_mic
		 	// dialog and the announcement is not retried.
		 	case 201:
		 	case 205:
		 		if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
		 			new Handler().postDelayed(announceCallTask, 100);
		 		}
		 		else {
					Functions.showDialog(getString(R.string.perm_denied), getString(R.string.perm_mic), activityContext);
		 		}
			break;
		 }
	}

	/**
	 * Both the reject and end-call buttons end the call with mode 0; the SMS button uses mode 1,
	 * which also opens SmsReply.
	 */
	private void bindViews() {
		callerIdView=((TextView)findViewById(R.id.callerID));
		callerIdView.setTypeface(Functions.lightTypeface);
		answerCallButton=((ImageView)findViewById(R.id.btnAnswerCall));
		rejectCallButton=((ImageView)findViewById(R.id.btnRejectCall));
		rejectSmsButton=((ImageView)findViewById(R.id.btnRejectSms));
		endCallButton=((ImageView)findViewById(R.id.btnEndCall));

		rejectCallButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rejectCall(0);
			}});

		endCallButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rejectCall(0);
			}});

		answerCallButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				answerCall();
			}});

		rejectSmsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rejectCall(1);
			}});

		String idText = getString(R.string.call_from)+"\n"+callerDisplayName;
		callerIdView.setText(idText);
		if (Functions.callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			showOngoingCall();
		}
	}

	/**
	 * speechStarted later decides whether a result-7 error speaks an error message or only a blank
	 * prompt.
	 */
	private void onSpeechStarted() {
		speechStarted=true;
		try {showListeningDialog();} catch(Exception e) {}
	}

	/**
	 * Swaps the listening dialog for the result dialog; either dismiss path failing leaves both
	 * untouched.
	 */
	private void onRecognizerDone() {
		try {
			listeningDialog.dismiss();
			showResultDialog();
		} catch (Exception e) {}		
	}

	private void showRecognitionError() {
	    DialogFragment errorDialog = MessageDialog.newInstance(this.getResources().getString(R.string.error), this.getResources().getString(R.string.e_voicerecognition),false);
	    if (!isFinishing()) {
	    	errorDialog.show(getSupportFragmentManager(), this.getResources().getString(R.string.error));
	    }
	}	

	private void showNoSpeechError() {
		Functions.showDialog(this.getResources().getString(R.string.error), this.getResources().getString(R.string.e_nospeech), activityContext);		
	}	
	
	/**
	 * Example trace: on the third error without network, "cancel_speech" ends listening after the
	 * no-internet prompt; with network the code falls through to the switch, and on the fourth
	 * error the Google recognizer is switched on and the announcement is replayed after an
	 * explanation.
	 */
	private void handleRecognitionError(int errorCode) {
		Toast.makeText(activityContext, "Error code "+errorCode, Toast.LENGTH_LONG).show();
		setMusicVolume(targetMusicVolume);
		new Handler().postDelayed(dismissDialogsTask, 5);
		errorCount++;

		if (errorCount>2) {
			if (!Functions.isNetworkConnected(activityContext)) {
				pendingAction="cancel_speech";
				speak(this.getResources().getString(R.string.say_nointernet));
				return;
			}
		}

		if (errorCount>3) {
			useGoogleRecognizer=true;
			pendingAction="vrfix";
			speak(this.getResources().getString(R.string.e_vrfix));
			return;						
		}

		// Each case speaks a prompt whose end restarts recognition, except the "cancel_speech"
		// paths, which stop it.
		switch (errorCode) {
			case 8:
				speak(this.getResources().getString(R.string.error));
				return;
			case 2:
				pendingAction="cancel_speech";
				speak(this.getResources().getString(R.string.say_nointernet));
				return;
			case 7:
				if (Functions.isNetworkConnected(activityContext)) {
					if (speechStarted) {
						speak(this.getResources().getString(R.string.error));
					}
					else {
						// A blank utterance makes no audible prompt, but its end still leads back
						// into listening through speechFinishedReceiver.
						speak(" ");
					}
					return;
				}
				else {
					pendingAction="cancel_speech";
					speak(this.getResources().getString(R.string.say_nointernet));
					return;
				}
			case 1:
				speak(this.getResources().getString(R.string.say_notunderstand));
				return;
			default:
				speak(this.getResources().getString(R.string.say_again));
				return;
		}
	}	
	
	/**
	 * Picks one recognizer: the Google recognizer activity, whose results come back in
	 * onActivityResult, or the voice controller's online, alternative offline or offline mode,
	 * whose results arrive as vrResult broadcasts.
	 */
	private void startVoiceRecognition() {
		if  (useGoogleRecognizer) {
			String language=Functions.getLanguageTag();
			
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
			// Asks for up to five alternatives in the device language only;
			// handleRecognitionResults checks them in order.
			intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT,this.getResources().getString(R.string.speak_title));
			
			try {
				startActivityForResult(intent, speechRequestCode);
			}
			catch (ActivityNotFoundException e) {
				Functions.showDialog(this.getResources().getString(R.string.error), this.getResources().getString(R.string.e_nospeech), activityContext);		
			}			
			
			return;
		}

		// Set before every controller start, so the recognizer leaves the music volume as it is.
		voiceController.setRecognizerKeepVolume(true);		

		if (altOfflineEnabled) {
			voiceController.setRecognizerOffline(true);
			voiceController.startRecognition();
			return;
		}
		
		if (useOfflineRecognizer) {
			voiceController.sendToOffline(2, 0);
			return;
		}
		
		voiceController.startRecognition();
	}	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, which leaves the 20-second limit to restore
		// the ringer.
		if (requestCode == speechRequestCode && resultCode== RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (results.isEmpty()) {
				speak(this.getResources().getString(R.string.say_notrecognized));
				return;
			}
			
			handleRecognitionResults(results);
        }

		super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Each alternative is first compared whole, then word by word, against the localized command
	 * strings, and the first match acts; example: if the first alternative holds a reject word and
	 * the second is exactly an answer word, the call is rejected because the first alternative is
	 * checked first.
	 */
	private void handleRecognitionResults(ArrayList<String> heard) {
		setMusicVolume(targetMusicVolume);
		// Any delivered result, matched or not, cancels the 20-second limit.
		handler.removeCallbacks(restoreRingerTask);
		new Handler().postDelayed(dismissDialogsTask, 500);
		String
			vrReject1 = this.getResources().getString(R.string.vr_reject1),
			vrReject2 = this.getResources().getString(R.string.vr_reject2),
			vrAnswer1 = this.getResources().getString(R.string.vr_answer1),
			vrAnswer2 = this.getResources().getString(R.string.vr_answer2),
			vrAnswer3 = this.getResources().getString(R.string.vr_answer3),
			vrSms = this.getResources().getString(R.string.vr_sms),
			vrText = this.getResources().getString(R.string.vr_text);
		
		if (heard==null) {
			speak(this.getResources().getString(R.string.say_notrecognized));
			return;
		}

		for (int i = 0, l = heard.size(); i < l; i++) { 
			String command = heard.get(i);

			// Within one phrase, reject is checked before answer and answer before SMS.
			if (command.equalsIgnoreCase(vrReject1) || command.equalsIgnoreCase(vrReject2)) {
				rejectCall(0);
				return;
			}

			if (command.equalsIgnoreCase(vrAnswer1) || command.equalsIgnoreCase(vrAnswer2) || command.equalsIgnoreCase(vrAnswer3)) {
				answerCall();
				return;
			}
			
			if (command.equalsIgnoreCase(vrSms) || command.equalsIgnoreCase(vrText)) {
				rejectCall(1);
				return;
			}
			
			String[] words = command.split(" ");

			for (String s : words) {
				if (s.equalsIgnoreCase(vrReject1) || s.equalsIgnoreCase(vrReject2)) {
					rejectCall(0);
					return;
				}

				if (s.equalsIgnoreCase(vrAnswer1) || s.equalsIgnoreCase(vrAnswer2) || s.equalsIgnoreCase(vrAnswer3)) {
					answerCall();
					return;
				}

				if (s.equalsIgnoreCase(vrSms) || s.equalsIgnoreCase(vrText)) {
					rejectCall(1);
					return;
				}				
			}
		}
		
		// Nothing matched, so a not-recognized prompt is spoken and its end starts listening
		// again.
		speak(this.getResources().getString(R.string.say_notrecognized));
	}
	
    /**
     * Every prompt first closes the listening and result dialogs, then requests audio focus when
     * music is playing and sets the prompt volume before speaking.
     */
    private void speak(String text) {
    	new Handler().postDelayed(dismissDialogsTask, 5);

		if (speechService==null) {
			return;
		}
		
		if (audioManager.isMusicActive()) {	
			audioFocusGranted=true;
			int result=audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			if (result!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				Log.i("Audio", "Audio focus NOT granted");
			}
		}

		setMusicVolume(targetMusicVolume);
		speechService.speak(text, 0);
	}

	/**
	 * show() can throw once the activity state has been saved, so failures are swallowed and no
	 * dialog appears.
	 */
	private void showErrorDialog() {
		DialogFragment dialog = NotificationAccessDialogFragment.newInstance(2);

		try {
			dialog.show(getSupportFragmentManager(), getString(R.string.error));
		} catch (Exception e) {}
	}

	/**
	 * Every volume change goes through here, so a refused change shows the access dialog instead
	 * of crashing.
	 */
	private void setMusicVolume(int level) {
		try {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
		} catch (SecurityException e) {
			showErrorDialog();
		}
	}

	@SuppressLint("Recycle")
	private void showListeningDialog() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The tag includes dialogCounter, which both dialog types increment, so an old listening
        // dialog is found only when the previous dialog shown was also a listening dialog.
        Fragment fragmentDialog = getSupportFragmentManager().findFragmentByTag("dialog"+dialogCounter);
 
        if (fragmentDialog != null) {
        	transaction.remove(fragmentDialog);
        	listeningDialog.dismiss();
        }

        listeningDialog = null;
        transaction.addToBackStack(null);
        dialogCounter++;
        listeningDialog = new SpeakDialog(); 
        listeningDialog.show(getSupportFragmentManager(), "dialog"+dialogCounter);
	}

	@SuppressLint("Recycle")
	private void showResultDialog() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Same tag scheme as showListeningDialog, with a "wdialog" prefix.
        Fragment fragmentDialog = getSupportFragmentManager().findFragmentByTag("wdialog"+dialogCounter);
 
        if (fragmentDialog != null) {
        	transaction.remove(fragmentDialog);
        	resultDialog.dismiss();
        }
 
        resultDialog = null;
        transaction.addToBackStack(null);
        dialogCounter++;
        resultDialog = new ProgressDialog2(); 
        resultDialog.show(getSupportFragmentManager(), "wdialog"+dialogCounter);
	}	
	
	/**
	 * mode 0 only ends the call; mode 1 also opens SmsReply with the number and contact name, and
	 * the SmsReply launch still goes out after finish(), since finishing happens later.
	 */
	private void rejectCall(int mode) {
		TelephonyManager telephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// End the call through TelecomManager from API 28 (the hidden ITelephony interface has
		// no endCall there), through the hidden ITelephony interface before
		try {
			// Any failure in either branch is logged and ignored, and the screen still closes.
			if (Build.VERSION.SDK_INT>27) {
				((TelecomManager)getSystemService(Context.TELECOM_SERVICE)).endCall();
			} else {
			// Reflection reaches TelephonyManager's private getITelephony method; setAccessible
			// lets it be called from outside the class.
			Class<?> managerClass = Class.forName(telephonyManager.getClass().getName());
			Method getITelephony = managerClass.getDeclaredMethod("getITelephony");
			getITelephony.setAccessible(true);
			ITelephony telephonyService = (ITelephony) getITelephony.invoke(telephonyManager);
			telephonyService.endCall();
			}
		}
		catch (ClassNotFoundException e) {
			Log.i("RejectCall", "ClassNotFoundException: " + e);
			e.printStackTrace();
		}
		catch(SecurityException e) {
			Log.i("RejectCall", "SecurityException: " + e);
			e.printStackTrace();
		}
		catch(NoSuchMethodException e) {
			Log.i("RejectCall", "NoSuchMethodException: " + e);
			e.printStackTrace();
		}
		catch(RemoteException e) {
			Log.i("RejectCall", "RemoteException: " + e);
			e.printStackTrace();
		}
		catch(IllegalArgumentException e) {
			Log.i("RejectCall", "IllegalArgumentException: " + e);
			e.printStackTrace();
		}
		catch(IllegalAccessException e) {
			Log.i("RejectCall", "IllegalAccessException: " + e);
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			Log.i("RejectCall", "InvocationTargetException: " + e);
			e.printStackTrace();
		} 

		if (speechService!=null) {
			speechService.stopSpeaking();
		}
		
		// Both receivers go in one try, so if the first is already gone the second stays
		// registered until onPause removes it.
		try {
			unregisterReceiver(speechFinishedReceiver);
			unregisterReceiver(voiceResultReceiver);
		}
		catch (Exception e) {}

		try {
			audioManager.setStreamVolume(AudioManager.STREAM_RING, originalRingVolume, 0);
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);		
		} catch (SecurityException e) {
			showErrorDialog();
		}

		finish();	
		
		if (mode==1) {
			// musicPaused is only set when SMS reply is chosen and both flags are true.
			if (pauseMusicEnabled && loudspeakerPending) {
				musicPaused=true;
			}

			Intent intent = new Intent(activityContext, SmsReply.class);		
			intent.putExtra("number", incomingNumber);
			intent.putExtra("contact", contactName);
			startActivity(intent);	
		}		
	}

	/**
	 * From API 26, calls are answered through TelecomManager once ANSWER_PHONE_CALLS is granted; a
	 * missing permission is requested and the result reposts the announcement.
	 */
	@TargetApi(21)
	private void acceptRingingCall() {
		if (Build.VERSION.SDK_INT>25) {
			TelecomManager telecomManager = (TelecomManager)activityContext.getSystemService(Context.TELECOM_SERVICE);

			if (telecomManager != null) {
				if (ActivityCompat.checkSelfPermission(activityContext, android.Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{android.Manifest.permission.ANSWER_PHONE_CALLS}, 205);
					return;
				}

				telecomManager.acceptRingingCall();
			}
			return;
		}

		// Send a headset-hook press to the telecom media session (needs notification access)
		try {
			// Listing active media sessions needs the app's notification listener to be enabled;
			// otherwise a SecurityException sets permissionDenied, which makes the idle path speak
			// a reminder.
			MediaSessionManager manager = (MediaSessionManager)getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
			Iterator<MediaController> controllers = manager.getActiveSessions(new ComponentName(getApplicationContext(), UCDNotificationListener.class)).iterator();

			while(controllers.hasNext()) {
				MediaController controller = controllers.next();
	
				// Only the first session owned by the telecom package receives the key; if none is
				// found, nothing happens.
				if ("com.android.server.telecom".equals(controller.getPackageName())) {
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
					controller.dispatchMediaButtonEvent(event);
					return;
				}
			}
		}
		catch (SecurityException e) {
			permissionDenied=true;
			showErrorDialog();
		}
	}

	/**
	 * API 23 and later go through acceptRingingCall; API 20 to 22, or older versions with the
	 * alternative preference on, run a shell key event on a background thread; older versions
	 * otherwise send an ordered press and release as media-button broadcasts.
	 */
	private void answerCall() {
		if (Build.VERSION.SDK_INT>22) {
			acceptRingingCall();
			return;
		}

		if (Build.VERSION.SDK_INT>19 || useCallAltMethod) {
			Thread t = new Thread(new Runnable(){
				public void run() {
					try {
						// Simulate a headset-hook key press
						Runtime.getRuntime().exec("input keyevent 79");
					}
					catch (Throwable t) {
						Log.i("UCD", "call error:"+t);
					}
				}
			});
			t.start();			
		}
		else {
			Intent answerCall = new Intent(Intent.ACTION_MEDIA_BUTTON);
			answerCall.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
			sendOrderedBroadcast(answerCall, "android.permission.CALL_PRIVILEGED");

			Intent answerCallUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
			answerCallUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
			sendOrderedBroadcast(answerCallUp, "android.permission.CALL_PRIVILEGED");
		}
	}

	/**
	 * Returns when the views are not bound yet; otherwise it leaves only the end-call button,
	 * moves the caller text above it and shows the spoken form of the name, with numbers spaced
	 * out.
	 */
	private void showOngoingCall() {
		if (rejectCallButton==null) {
			return;
		}
		
		rejectCallButton.setVisibility(View.GONE);
		answerCallButton.setVisibility(View.GONE);
		rejectSmsButton.setVisibility(View.GONE);
		endCallButton.setVisibility(View.VISIBLE);

		LayoutParams layoutParams = (LayoutParams)callerIdView.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ABOVE, R.id.btnEndCall);
		callerIdView.setLayoutParams(layoutParams);
		callerIdView.setText(callerSpokenName);
		
		// Stops prompts and listening and restores the ringer, as the off-hook path no longer
		// needs them.
		if (speechService!=null) {
			speechService.stopSpeaking();
		}
		
		try {
			unregisterReceiver(speechFinishedReceiver);
			unregisterReceiver(voiceResultReceiver);
		}
		catch (Exception e) {}

		try {
			audioManager.setStreamVolume(AudioManager.STREAM_RING, originalRingVolume, 0);
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);		
		} catch (SecurityException e) {
			showErrorDialog();
		}
	}
	
}
