/*
 * Reads out how many messages are queued, listens for a spoken command, and then opens the next
 * message or closes. onCreate loads preferences, adjusts the music volume and posts
 * announceRunnable. speak hands text to the bound SpeechService, and the "SpeechFinished"
 * broadcast lands in stateReceiver, which either starts recognition or finishes. Recognition
 * results arrive through onActivityResult or as "com.brirozo.vrResult" broadcasts, and
 * handleVoiceResults turns them into readNextMessage, a silent return or finish. The queue is the
 * shared Functions.appList with its adapter, and receivers and service bindings made in onResume
 * are torn down in onPause, so the two must stay paired.
 */
package com.brirozo.ultimatecardock;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.brirozo.ultimatecardock.services.SpeechService;
import com.brirozo.ultimatecardock.services.VoiceServiceConnector;
import com.brirozo.ultimatecardock.util.Announcer;
import com.brirozo.ultimatecardock.util.Functions;
import com.brirozo.ultimatecardock.util.MessageAdapter;
import com.brirozo.ultimatecardock.util.MessageDialog;
import com.brirozo.ultimatecardock.util.MessageItem;
import com.brirozo.ultimatecardock.util.NotificationAccessDialogFragment;
import com.brirozo.ultimatecardock.util.ProgressDialog2;
import com.brirozo.ultimatecardock.util.SpeakDialog;

import java.util.ArrayList;

public class MessageQueue extends FragmentActivity{

	private SharedPreferences.Editor prefsEditor;
	private AudioManager audioManager;
	private Context context;
	private SpeakDialog listeningDialog;
	private ProgressDialog2 waitingDialog;

	/**
	 * Shared by both dialog kinds and bumped before every show, so each listening or waiting
	 * dialog gets a tag no earlier dialog used.
	 */
	private int dialogCount = 0;
	private VoiceServiceConnector voiceController;

	/**
	 * Request code for the system recognizer activity; onActivityResult acts only on results
	 * carrying it.
	 */
	private int voiceRequestCode = 1001;
	/**
	 * Set by openMessage just before finish so onPause does not call requestRemoteStart while a
	 * message screen takes over.
	 */
	private boolean messageOpened = false;
	private boolean useGoogleRecognizer;
	private boolean offlineVr;
	private boolean scoEnabled;
	private boolean pauseMusic;
	private boolean fbtEnabled;
	private boolean altOffline;
	/**
	 * Music volume read at creation; onPause writes it back, undoing the levels set through
	 * savedVolume.
	 */
	private int currentVolume;
	/**
	 * failCount counts unrecognized replies; once it exceeds maxFailures, the next speak says
	 * say_cancelled and stateReceiver finishes, which with maxFailures 4 is the fifth miss.
	 * errorCount counts recognizer errors in handleError, and onResume resets both.
	 */
	private int maxFailures = 4, failCount = 0, errorCount = 0;
	/**
	 * pendingAction steers stateReceiver after speech: "cancel_speech" keeps it from listening
	 * again and "vrfix" re-announces. pendingText holds what speakRunnable will speak when it
	 * runs.
	 */
	private String pendingAction = "", pendingText = "";
	private boolean musicWasActive;
	/**
	 * Volume used for everything this screen says; speak, handleError and handleVoiceResults
	 * restore it before talking.
	 */
	private int savedVolume;
	/**
	 * Set once the recognizer reports ready (result 3); handleError uses it to pick the reply for
	 * error 7.
	 */
	private boolean vrReady;
	// Delay before speaking, in ms
	private int btDelayMs = 1000;

	// TTS Service
	public SpeechService speechService;
	/**
	 * Lets onResume bind only when not already bound; onPause clears it after unbinding.
	 */
	public boolean speechBound = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Casting to SpeechBinder yields the service object itself, which speak, speakRunnable
			// and onPause call directly.
			SpeechService.SpeechBinder speechBinder = (SpeechService.SpeechBinder) binder;
			speechService = speechBinder.getService();
			speechBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			speechBound = false;
			speechService = null;
		}
	};
	/**
	 * Exists only while SCO is off and the fbt preference is on; speak treats a null helper as no
	 * Bluetooth route.
	 */
	BluetoothRouteHelper btRouter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_queue);
		context = this;
		voiceController = new VoiceServiceConnector(context);

		// Load preferences
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Kept for handleVoiceResults, which writes readQueue false when the user cancels.
		prefsEditor = sharedPrefs.edit();
		boolean levelMessage = sharedPrefs.getBoolean("set_audio_check", false);
		pauseMusic = sharedPrefs.getBoolean("set_pausemusic", false);
		fbtEnabled = sharedPrefs.getBoolean("set_fbt", false);
		scoEnabled = sharedPrefs.getBoolean("set_sco", false);
		// Overrides the field default of 1000; a saved value of 0 or less makes speak talk at once
		// instead of posting speakRunnable.
		btDelayMs = sharedPrefs.getInt("btDelay", 500);
		useGoogleRecognizer = sharedPrefs.getBoolean("recognizeGoogle", false);
		offlineVr = sharedPrefs.getBoolean("set_vrOffline", false);
		altOffline = sharedPrefs.getBoolean("set_altOffline", false);
		// With the alternative offline package absent, altOffline is dropped, so startListening
		// never takes that branch.
		if (altOffline && !Functions.isPackageInstalled("com.brirozo.ucdoffline", this))
			altOffline = false;

		// Bluetooth routing without SCO
		if (!scoEnabled && fbtEnabled) {
			// Started here so onResume, which only creates a helper when btRouter is null, does
			// not start a second one on the first resume.
			btRouter = new BluetoothRouteHelper(this);
			btRouter.start();
		}

		// Get the audio manager and optionally set the volume
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null)
			currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		savedVolume = currentVolume;
		// A muted stream would make every announcement silent, so the level is raised to 5 for
		// this screen; onPause still writes back the original 0.
		if (currentVolume == 0) {
			savedVolume = 5;
			setVolume(savedVolume);
		}

		// set_selected_audio is a percent of the stream maximum. Example: maximum 15 and 60
		// percent gives 15/100*60 = 9.0, rounded to 9, which becomes both the stream volume and
		// savedVolume.
		if (levelMessage && savedVolume > 0) {
			int max = (audioManager != null) ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 0;
			double val = (max / 100d) * sharedPrefs.getInt("set_selected_audio", getResources().getInteger(R.integer.set_selected_audio));
			int rounded = (int) Math.round(val);
			setVolume(rounded);
			savedVolume = rounded;
		}

		// Request audio focus
		if (audioManager != null && audioManager.isMusicActive()) {
			musicWasActive = true;
			// Transient focus is requested only when music was already playing, and musicWasActive
			// makes onPause abandon it only in that case.
			if (audioManager.requestAudioFocus(audioFocusListener,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				Log.i("Audio", "Audio focus NOT granted");
		}

		// The list is wired before the announcement is posted; the 800 ms delay leaves time for
		// onResume's bindService to connect, since speak returns silently while speechService is
		// null.
		setupList();
		// Announce the queue after a short delay
		new Handler().postDelayed(announceRunnable, 800);
	}

	@Override
	public void onResume() {
		super.onResume();
		Functions.markDocked();
		// A running remote session is stopped while this screen is in front; onPause requests a
		// restart unless a message was opened.
		if (Functions.remoteStarted)
			Functions.requestRemoteStop(this);
		Functions.screenBusy = true;
		// Recreates the route helper that onPause stopped and discarded when the screen returns to
		// the foreground.
		if (!scoEnabled && fbtEnabled && btRouter == null) {
			btRouter = new BluetoothRouteHelper(this);
			btRouter.start();
		}
		if (scoEnabled)
			voiceController.bindSco();
		// The boolean from bindOfflineService overwrites offlineVr, so a failed bind makes the
		// next check bind the normal recognizer. The argument is 1 only when SCO or fbt is on and
		// the Bluetooth adapter exists and is enabled.
		if (offlineVr && !altOffline)
			offlineVr = voiceController.bindOfflineService(((scoEnabled || fbtEnabled) && BluetoothAdapter.getDefaultAdapter()!=null && BluetoothAdapter.getDefaultAdapter().isEnabled()) ? 1 : 0);
		if (!offlineVr || altOffline)
			voiceController.bindRecognizer();
		if (!speechBound && serviceConnection!=null)
			bindService(new Intent(context, SpeechService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		// Both receivers must be registered here because onPause unregisters them unconditionally.
		registerReceiver(stateReceiver, new IntentFilter("SpeechFinished"));
		registerReceiver(resultReceiver, new IntentFilter("com.brirozo.vrResult"));
		// Each return to the screen gives a fresh run of attempts and error escalation.
		failCount = 0;
		errorCount = 0;
	}

	@Override
	public void onPause() {
		super.onPause();
		Functions.markUndocked();
		Functions.screenBusy=false;
		unregisterReceiver(stateReceiver);
		unregisterReceiver(resultReceiver);
		if (speechService!=null)
			speechService.stopSpeaking();
		if (musicWasActive)
			audioManager.abandonAudioFocus(audioFocusListener);
		if (!scoEnabled && fbtEnabled && btRouter != null) {
			btRouter.stop();
			btRouter = null;
		}
		voiceController.unbindAll();
		if (serviceConnection!=null) {
			try {
				// unbindService throws when the connection is not bound; the empty catch absorbs
				// that, and speechBound is cleared either way.
				unbindService(serviceConnection);
			} catch (Exception e) {
			}
			speechBound=false;
		}
		if (scoEnabled)
			voiceController.unbindSco();
		// Returns the stream to the level found in onCreate.
		setVolume(currentVolume);
		if (!messageOpened&&Functions.remoteActive)
			Functions.requestRemoteStart(this);
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		// The layout is inflated again on a configuration change, so the close button and list
		// must be wired again.
		setContentView(R.layout.message_queue);
		setupList();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 201 is the code announceRunnable uses for the microphone request; once it is granted,
		// the announcement is retried after 200 ms.
		if (requestCode == 201) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				new Handler().postDelayed(announceRunnable, 200);
			else
				Functions.showDialog(getString(R.string.perm_denied),
						getString(R.string.perm_mic), context);
		}
	}

	private void setupList() {
		ImageView close = (ImageView)findViewById(R.id.action_icon);
		close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A new adapter over the shared Functions.appList is stored back in Functions; the click
		// handler and readNextMessage notify it after removing items.
		Functions.appListAdapter = new MessageAdapter(this,
				0, Functions.appList);
		ListView listView = (ListView) findViewById(R.id.lv);
		listView.setAdapter(Functions.appListAdapter);
		Functions.appListAdapter.notifyDataSetChanged();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The tapped message is taken out of the queue before it is opened, so it is not
				// counted again.
				MessageItem message = Functions.appList.get(position);
				Functions.appList.remove(position);
				Functions.appListAdapter.notifyDataSetChanged();
				openMessage(message);
			}
		});
	}

	private void openMessage(MessageItem message) {
		if (message == null)
			return;
		// Only sets the shared flag when pausing music is enabled; nothing here clears it.
		if (pauseMusic)
			Functions.musicWasActive = true;
		// The three package checks are independent ifs; a name outside all of them starts nothing
		// but still finishes the screen.
		if (message.packageName.equals("sms")) { // Open SMS
			Intent i = new Intent(context, SmsListener.class);
			i.putExtra("number", message.number);
			i.putExtra("msg", message.message);
			i.putExtra("autoread", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		// A fixed list of chat package names goes to the chat activity, which also gets the sender
		// number and reply id.
		if (message.packageName.equals("com.whatsapp") || message.packageName.equals("jp.naver.line.android") ||
				message.packageName.equals("com.kakao.talk") || message.packageName.equals("com.facebook.orca")
				|| message.packageName.equals("org.telegram.messenger") ||  message.packageName.equals("ch.threema.app") || message.packageName.equals("com.tencent.mm") ||
				message.packageName.equals("com.bbm") ||  message.packageName.equals("com.skype.raider")) { // Open WhatsApp
			Intent i = new Intent(context, WhatsApp.class);
			i.putExtra("contactName", message.contactName);
			i.putExtra("msg", message.message);
			i.putExtra("whatsAppNo", message.number);
			i.putExtra("autoread", true);
			i.putExtra("pack", message.packageName);
			i.putExtra("replyID", message.replyId);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);

		}
		// Mail package names go to the mail activity, which gets contactName and replyID but no
		// number.
		if (message.packageName.equals("com.google.android.gm")|| message.packageName.equals("com.fsck.k9")||
				message.packageName.equals("com.my.mail") || message.packageName.equals("com.yahoo.mobile.client.android.mail")||
				message.packageName.equals("ru.mail.mailapp") || message.packageName.equals("ru.yandex.mail")||
				message.packageName.equals("com.android.email") || message.packageName.equals("me.bluemail.mail")||
				message.packageName.equals("com.trtf.blue")) { // Open Gmail
			Intent i = new Intent(context, Gmail.class);
			i.putExtra("contactName", message.contactName);
			i.putExtra("msg", message.message);
			i.putExtra("autoread", true);
			i.putExtra("pack", message.packageName);
			i.putExtra("replyID", message.replyId);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		messageOpened = true;
		finish();

	}

	/**
	 * Takes the head of the queue; if get(0) throws, as on an empty list, nothing is opened and
	 * the screen stays.
	 */
	private void readNextMessage() {
		MessageItem message;
		try {
			message = Functions.appList.get(0);
		} catch (Exception e) {
			return;
		}
		Functions.appList.remove(0);
		Functions.appListAdapter.notifyDataSetChanged();
		openMessage(message);
	}

	private Runnable announceRunnable = new Runnable() {
		@Override
		public void run() {

			Functions.screenBusy = true;
			String message;

			// From API 23 the microphone permission is checked at run time. Without it the request
			// goes out and nothing is spoken, and onRequestPermissionsResult reposts this runnable
			// once permission is granted.
			if (Build.VERSION.SDK_INT >22 && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 201);
				return;
			}

			// The count is prefixed to the prompt: with three messages the text is "3" +
			// say_missedmsg + say_readmessage, and with none it is the count and say_missedmsg
			// only, after which stateReceiver finishes because the list is empty.
			int messageLength = Functions.appList.size();
			if (messageLength == 0)
				message = messageLength + getString(R.string.say_missedmsg);
			else
				message = messageLength + getString(R.string.say_missedmsg) + getString(R.string.say_readmessage);
			speak(message);

		}
	};
	/**
	 * Focus changes are ignored; the listener only serves to request and abandon focus.
	 */
	AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
		}
	};

	private Runnable speakRunnable = new Runnable() {
		@Override
		public void run() {
			// btMode is 1 when SCO is on, or when the fbt helper exists and reports a connection;
			// otherwise it is 0.
			boolean useFBT = !scoEnabled && fbtEnabled && btRouter != null && btRouter.isConnected();
			boolean useSco = scoEnabled;
			int btMode = (useSco || useFBT) ? 1 : 0;
			// Reads pendingText when it runs, so a speak call made before the delay ends replaces
			// the text.
			speechService.speak(pendingText, btMode);
		}
	};

	private void speak(String text) {
		// Restore volume and speak
		setVolume(savedVolume);
		if (speechService == null) {
			return;
		}
		// After more than maxFailures misses, whatever was asked is replaced with say_cancelled;
		// stateReceiver then finishes once that has been spoken.
		if (failCount > maxFailures)
			text = getString(R.string.say_cancelled);
		// A positive delay posts speakRunnable; the text travels through pendingText because the
		// runnable takes no arguments.
		if (btDelayMs > 0) {
			pendingText = text;
			new Handler().postDelayed(speakRunnable, btDelayMs);
		} else {
			boolean useFBT = !scoEnabled && fbtEnabled && btRouter != null && btRouter.isConnected();
			boolean useSco = scoEnabled;
			int btMode = (useSco || useFBT) ? 1 : 0;
			speechService.speak(text, btMode);
		}
	}

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Only an explicit ok=false counts as a TTS failure; a broadcast without the extra is
			// treated as completion.
			if (intent.hasExtra("ok") && !intent.getBooleanExtra("ok", true)) {
				final DialogFragment dialog = MessageDialog
						.newInstance(getString(R.string.error),
								getString(R.string.e_ttserror), true);
				if (!isFinishing()) {
					dialog.show(getSupportFragmentManager(),
							getString(R.string.error));
				}
			} else {
				// Normal completion (or other broadcast with no ok field)
				if (speechService != null)
					speechService.stopSpeaking();
				// After cancel_speech the screen neither listens nor finishes, leaving the user to
				// tap or close.
				if (pendingAction.equals("cancel_speech"))
					return;
				if (failCount > maxFailures) {
					finish();
					return;
				}
				// vrfix comes from handleError switching to the system recognizer; the queue is
				// announced again and the action cleared, so later completions go on to listening.
				if (pendingAction.equals("vrfix")) {
					new Handler().postDelayed(announceRunnable, 500);
					pendingAction = "";
					return;
				}
				// With messages left, each completed announcement or reply leads to another
				// listening turn.
				if (Functions.appList.isEmpty())
					finish();
				else
					startListening();
			}
		}
	};

	private void onVoiceReady() {
		vrReady = true;
		try {
			// Failures while showing the dialog are swallowed, so a late ready event cannot crash
			// the screen.
			showListeningDialog();
		} catch (Exception e){}
	}

	private void onVoiceDone() {
		try {
			// If dismissing throws, the waiting dialog is not shown either.
			listeningDialog.dismiss();
			showWaitingDialog();
		} catch (Exception e) {	}
	}

	private void showVoiceError() {
		final DialogFragment dialog = MessageDialog
				.newInstance(getString(R.string.error),
						getString(R.string.e_voicerecognition), false);
		if (!isFinishing()) {
			dialog.show(getSupportFragmentManager(),
					getString(R.string.error));
		}
	}

	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Missing extras default to 0 and a null list, and 0 matches none of the branches
			// below.
			int result = intent.hasExtra("result")?intent.getIntExtra("result", 0):0;
			int code = intent.hasExtra("error")?intent.getIntExtra("error", 0):0;
			ArrayList<String> items = intent.hasExtra("data")?intent.getStringArrayListExtra("data"):null;
			// 1 carries results, 2 an error code, 3 ready, 4 end of speech, 5 and 6 error dialogs,
			// and 10 with error 1 the audio access dialog.
			if (result == 1)
				handleVoiceResults(items);
			if (result == 2)
				handleError(code);
			if (result == 3)
				onVoiceReady();
			if (result == 4)
				onVoiceDone();
			if (result == 5)
				showVoiceError();
			if (result == 6)
				showNoSpeechError();
			if (result == 10 && code == 1)
				showAudioError();

		}
	};

	private void showNoSpeechError() {
		Functions.showDialog(getString(R.string.error),
				getString(R.string.e_nospeech), context);
	}

	private void showAudioError() {
		final DialogFragment dialog = NotificationAccessDialogFragment.newInstance(1);
		// show can fail while the activity state is saved or the activity is closing; the failure
		// is ignored.
		try {
			dialog.show(getSupportFragmentManager(), getString(R.string.error));
		} catch (Exception e){}
	}

	private void handleError(int code) {
		Toast.makeText(context, "Error code " + code, Toast.LENGTH_LONG).show();
		setVolume(savedVolume);
		// The listening and waiting dialogs are closed 5 ms later through dismissRunnable.
		new Handler().postDelayed(dismissRunnable, 5);
		errorCount++;
		// Escalation runs by count. From the third error, with no network, say_nointernet is
		// spoken with cancel_speech. Otherwise, from the fourth error the system recognizer is
		// switched on and vrfix re-announces. Example: four errors while online give errorCount 4
		// > 3, so useGoogleRecognizer becomes true.
		if (errorCount > 2 && !Functions.isNetworkConnected(context)) {
			pendingAction = "cancel_speech";
			speak(getString(R.string.say_nointernet));
			return;
		} else if (errorCount > 3) {
			// Switch to google asr
			useGoogleRecognizer = true;
			pendingAction = "vrfix";
			speak(getString(R.string.e_vrfix));
			return;
		}

		// Below those thresholds the error code picks the reply; every branch speaks, and
		// stateReceiver then listens again unless cancel_speech was set.
		switch (code) {
			case 1:
				speak(getString(R.string.say_notunderstand));
				break;
			case 7:
				if (Functions.isNetworkConnected(context)) {
					// With network, an error after the ready event speaks the error text, while an
					// error before readiness speaks only a single space.
					if (vrReady)
						speak(getString(R.string.error));
					else
						speak(" ");
				} else {
					pendingAction = "cancel_speech";
					speak(getString(R.string.say_nointernet));
				}
				break;
			case 2:
				pendingAction="cancel_speech";
				speak(getString(R.string.say_nointernet));
				break;
			case 8:
				speak(getString(R.string.error));
				break;
			default:
				speak(getString(R.string.say_again));
				break;

		}
	}

	private Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			// Each dismiss is guarded separately, so a null waiting dialog does not keep the
			// listening dialog open.
			try {
				waitingDialog.dismiss();
			} catch (Exception e){}
			try {
				listeningDialog.dismiss();
			} catch (Exception e){}
		}
	};

	private void startListening() {
		// Recognizers are tried in this order: the system recognizer activity, the alternative
		// offline app, the offline service, then the default recognizer. Only the first returns
		// through onActivityResult; resultReceiver handles vrResult broadcasts.
		if (useGoogleRecognizer) {
			String locale = Functions.getLanguageTag();
			Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this
					.getPackageName());
			i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
			i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, locale);
			i.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
					true);
			// Up to five candidates come back, and handleVoiceResults tries them in order.
			i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
			i.putExtra(RecognizerIntent.EXTRA_PROMPT,
					getString(R.string.speak_title));
			try {
				startActivityForResult(i, voiceRequestCode);

			} catch (ActivityNotFoundException a) {
				Functions.showDialog(getString(R.string.error),
						getString(R.string.e_nospeech), context);
			}

		} else if (altOffline) {
			voiceController.setRecognizerOffline(true);
			voiceController.startRecognition();
		}
		else if (offlineVr) {
			boolean btActive = (scoEnabled || fbtEnabled) && BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
			// The Bluetooth flag is computed as in onResume and passed along with 2.
			voiceController.sendToOffline(2, btActive ? 1 : 0);
		} else
			voiceController.startRecognition();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed system recognition is ignored here, leaving the screen waiting.
		if (requestCode == voiceRequestCode && resultCode == RESULT_OK) {
			ArrayList<String> textMatchList = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (textMatchList.isEmpty())
				speak(getString(R.string.say_notrecognized));
			else
				handleVoiceResults(textMatchList);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void handleVoiceResults(ArrayList<String> textMatchList) {
		// Restore audio volume
		setVolume(savedVolume);

		new Handler().postDelayed(dismissRunnable, 500);
		String readOne = context.getString(R.string.vr_read1);
		String readTwo = context.getString(R.string.vr_read2);
		String readThree = context.getString(R.string.vr_read3);
		String readFour = context.getString(R.string.vr_read4);
		String listMessages = context.getString(R.string.vr_list);
		String cancel = context.getString(R.string.vr_cancel);
		// Candidates are tried in order, and the first one holding a keyword decides; failCount
		// grows only when none match.
		for (int i = 0; i < textMatchList.size(); i++) {

			// A whole candidate of "stop" ends handling with no reply and no failure counted.
			if (textMatchList.get(i).equalsIgnoreCase("stop"))
				return;
			// Matching single words lets a keyword inside a longer phrase count. The whole-phrase
			// checks below catch keywords containing spaces, which no single word can equal.
			String[] words = textMatchList.get(i).split(" ");
			for (String word : words) {
				if (word.equalsIgnoreCase(readOne)
						|| word.equalsIgnoreCase(readTwo)
						|| word.equalsIgnoreCase(readThree)
						|| word.equalsIgnoreCase(readFour)) {
					failCount = 0;
					readNextMessage();
					return;
				}
				// The list keyword is accepted but triggers nothing further.
				if (word.equalsIgnoreCase(listMessages))
					return;
				if (word.equalsIgnoreCase(cancel)) {
					// readQueue false is written synchronously with commit before the screen
					// finishes.
					prefsEditor.putBoolean("readQueue", false);
					prefsEditor.commit();

					finish();
					return;
				}
			}

			if (textMatchList.get(i).equalsIgnoreCase(readOne)
					|| textMatchList.get(i).equalsIgnoreCase(readTwo)
					|| textMatchList.get(i).equalsIgnoreCase(readThree)
					|| textMatchList.get(i).equalsIgnoreCase(readFour)) {
				failCount = 0;
				readNextMessage();
				return;
			}
			if (textMatchList.get(i).equalsIgnoreCase(listMessages))
				return;
			if (textMatchList.get(i).equalsIgnoreCase(cancel)) {
				prefsEditor.putBoolean("readQueue", false);
				prefsEditor.commit();
				finish();
				return;
			}
		}
		failCount++;
		speak(getString(R.string.say_notrecognized));

	}

	private void setVolume(int vol) {
		try {
			// Flag 0 changes the volume without showing the system volume panel.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol,0);
		} catch (SecurityException e) {
			// A refused volume change shows the audio access dialog on API 23 and later; otherwise
			// it is silently skipped.
			if (Build.VERSION.SDK_INT > 22)
				showAudioError();
		}
	}

	private void showListeningDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Both dialog methods build tags from dialogCount and bump it before showing, so tags stay
		// unique across both kinds; the previous dialog is looked up under the current count.
		Fragment prev =  getSupportFragmentManager().findFragmentByTag("dialog" + dialogCount);
		if (prev != null) {
			ft.remove(prev);
			listeningDialog.dismiss();
		}
		listeningDialog=null;
		ft.addToBackStack(null);

		dialogCount++;
		listeningDialog = new SpeakDialog();
		// The new dialog is registered under the incremented tag, for example "dialog1" after a
		// count of 0.
		listeningDialog.show(getSupportFragmentManager(), "dialog" + dialogCount);
	}

	private void showWaitingDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev =  getSupportFragmentManager().findFragmentByTag("wdialog" + dialogCount);
		if (prev != null) {
			ft.remove(prev);
			waitingDialog.dismiss();
		}
		waitingDialog=null;
		ft.addToBackStack(null);

		dialogCount++;
		// Same pattern as the listening dialog, with a "wdialog" prefix and the same shared
		// counter.
		waitingDialog = new ProgressDialog2();
		waitingDialog.show(getSupportFragmentManager(), "wdialog" + dialogCount);
	}

	// Bluetooth routing helper with no-op callbacks

	private class BluetoothRouteHelper extends Announcer {

		/**
		 * Only passes the context on; the route state comes from Announcer, which speak and
		 * speakRunnable query through isConnected.
		 */
		public BluetoothRouteHelper(Context context) {
			super(context);
		}

		/**
		 * Connection events need no handling here, because btMode is rebuilt from isConnected each
		 * time something is spoken.
		 */
		@Override
		public void onConnected() {

		}

		@Override
		public void onDisconnected() {

		}

		@Override
		public void onStateChanged() {

		}
	}

}
