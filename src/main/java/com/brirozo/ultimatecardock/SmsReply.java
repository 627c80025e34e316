/*
 * Drives a hands-free reply to one contact by voice: it speaks a prompt, listens, puts the
 * dictated text into the message view, then takes spoken commands to read, send, continue, restart
 * or cancel. Each prompt goes to the bound SpeechService, and its "SpeechFinished" broadcast
 * decides the next step from finishAction and pendingAction, usually by starting recognition
 * again. Recognition results come back either through onActivityResult, from the system recognizer
 * activity, or through the "com.brirozo.vrResult" broadcast, and both paths end in
 * handleVoiceResults. Sending uses SmsManager for plain SMS, or fills a cached notification
 * action's remote inputs for replies to other apps. Receivers, service bindings and audio changes
 * are set up in onCreate and onResume and undone in onPause, which also restores the music volume.
 */
package com.brirozo.ultimatecardock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirozo.ultimatecardock.services.RestartUcdService;
import com.brirozo.ultimatecardock.services.SpeechService;
import com.brirozo.ultimatecardock.services.VoiceServiceConnector;
import com.brirozo.ultimatecardock.util.Announcer;
import com.brirozo.ultimatecardock.util.Functions;
import com.brirozo.ultimatecardock.util.MessageDialog;
import com.brirozo.ultimatecardock.util.NotificationAccessDialogFragment;
import com.brirozo.ultimatecardock.util.ProgressDialog2;
import com.brirozo.ultimatecardock.util.SpeakDialog;

import java.util.ArrayList;
import java.util.Map;

public class SmsReply extends FragmentActivity {

    private Context appContext;
    /**
     * When true, the next recognition result is taken as message text; when false, it is matched
     * against the spoken commands.
     */
    private boolean awaitingDictation;
    private TextView messageView;
    /**
     * Kept non-null because later code calls equals("") on it; an empty value means the recipient
     * is shown and spoken as the phone number.
     */
    private String contactName = "";
    /**
     * The recipient as it is spoken in the first prompt, with digits of a numeric value separated
     * by spaces.
     */
    private String displayName;
    private String phoneNumber;
    /**
     * Either "sms" or "remoteReply", fixed in onCreate by whether a "replyID" extra is present;
     * sendReply branches on it.
     */
    private String replyMode;
    /**
     * Key into Functions.conversations and Functions.replyActions; a remote reply is attempted
     * only when it is above zero.
     */
    private int replyId;
    private AudioManager audioManager;
    /**
     * Music stream level read in onCreate and written back in onPause.
     */
    private int originalVolume;
    private SpeakDialog listeningDialog;
    private ProgressDialog2 waitDialog;
    /**
     * Blocks repeated taps on the read button while its text is being spoken; cleared by
     * resetSpeechState and by the "cancel_speech" path.
     */
    private boolean speechBusy;
    /**
     * Text put before the next dictation: the continue command sets it to the current message plus
     * ". ", and the new-message command clears it.
     */
    private String messagePrefix = "";
    /**
     * One of "", "sending", "cancel_speech" or "vrfix"; speechFinishedReceiver reads it after the
     * current utterance to choose what follows.
     */
    private String pendingAction = "";
    /**
     * Text held for speakTask while speaking is delayed; each delayed speak call overwrites it.
     */
    private String pendingSpeech = "";
    /**
     * Set whenever audio focus is requested, so onPause knows to abandon it.
     */
    private boolean hadMusicFocus;
    private boolean fbtEnabled;
    BluetoothHelper bluetoothHelper;
    /**
     * Counts recognition errors in a row; onResume and every call of handleVoiceResults reset it
     * to zero.
     */
    private int retryCount = 0;
    private String resultMessage;
    /**
     * Chooses the system ACTION_RECOGNIZE_SPEECH activity over the voice connector;
     * onRecognitionError forces it on after more than three errors.
     */
    private boolean useGoogleRecognizer;
    /**
     * 0 means carry on, 1 means finish after the current utterance, and 2 means finish and start
     * RestartUcdService; speechFinishedReceiver acts on it and resets it.
     */
    private int finishAction = 0;
    private boolean scoEnabled;
    /**
     * Level applied before every utterance and after recognition, so prompts play at this volume
     * even if the recognizer changed it.
     */
    private int speechVolume;
    /**
     * Last dictated text without messagePrefix, replayed by the read button.
     */
    private String recognizedText = "";
    private boolean offlineRecognition;
    private VoiceServiceConnector voiceController;
    private String sourcePackage = "";
    /**
     * Milliseconds to wait before speaking; any value above zero sends speech through speakTask.
     * onCreate overwrites this default with the "btDelay" preference, which defaults to 500.
     */
    private int bluetoothDelay = 1000;
    /**
     * Suffix for dialog fragment tags, shared by the listening and wait dialogs and raised on
     * every show, so each dialog gets a new tag.
     */
    private int dialogCounter = 0;
    /**
     * Request code that onActivityResult matches to spot results from the system recognizer.
     */
    private int voiceRequestCode = 1001;
    public SpeechService speechService;
    public boolean speechBound;
    public boolean pauseMusic;

    /**
     * Set once listening has begun; ERROR_NO_MATCH then speaks the error word instead of a single
     * space.
     */
    public boolean ttsReady;
    /**
     * Set by sendSms after it registers smsSentReceiver; onPause unregisters that receiver only
     * when this is set.
     */
    private boolean smsReceiverRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These window flags let the screen turn on, show over the lock screen and stay lit while
        // the reply is dictated.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.sms_reply);

        appContext = this;
        voiceController = new VoiceServiceConnector(appContext);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean adjustVolume = preferences.getBoolean("set_audio_check", false);
        pauseMusic = preferences.getBoolean("set_pausemusic", false);
        fbtEnabled = preferences.getBoolean("set_fbt", false);
        scoEnabled = preferences.getBoolean("set_sco", false);
        useGoogleRecognizer = preferences.getBoolean("recognizeGoogle", false);
        offlineRecognition = preferences.getBoolean("set_vrOffline", false);
        bluetoothDelay = preferences.getInt("btDelay", 500);

        // If bluetooth is being used then init it
        if (!scoEnabled && fbtEnabled) {
            bluetoothHelper = new BluetoothHelper(this);
            bluetoothHelper.start();
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            // If audioManager is null, originalVolume stays 0, and the check below then raises
            // speechVolume to 5.
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        //Try to keep the device's original level
        speechVolume = originalVolume;

        // If current volume is zero then bump up to 5
        if (originalVolume == 0) {
            speechVolume = 5;
            applyVolume(speechVolume);
        }

        // The zero check above has already raised speechVolume, so this condition depends only
        // on adjustVolume.
        if (adjustVolume && speechVolume > 0) {
            // Get max volume
            int newVolume = 0;
            if (audioManager != null) {
                newVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }

            // Scale it by the saved setting percent
            newVolume = (int) Math.round(newVolume / 100.0 * preferences.
                    getInt("set_selected_audio", getResources().getInteger(R.integer.set_selected_audio)));
            applyVolume(newVolume);

            speechVolume = newVolume;
        }

        // Asks for transient focus when other music is playing; hadMusicFocus makes onPause give
        // it back.
        if (audioManager != null && audioManager.isMusicActive()) {
            hadMusicFocus = true;
            int res = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i("Audio", "Audio focus NOT granted");
            }
        }

        Intent intent = getIntent();

        if (intent.hasExtra("number")) {
            phoneNumber = intent.getStringExtra("number");
        }

        if (intent.hasExtra("contact")) {
            contactName = intent.getStringExtra("contact");
        }

        // The recipient label falls back to the phone number, and a non-empty contact name
        // replaces it.
        String name = phoneNumber;

        if (contactName == null) {
            contactName = "";
        }
        if (!contactName.equals("")) {
            name = contactName;
        }

        replyMode = "sms";
        // A "replyID" extra switches sending from SMS to the notification-reply path; the "pack"
        // extra only picks the send-button icon.
        if (intent.hasExtra("replyID")) {
            replyId = intent.getIntExtra("replyID", 0);
            replyMode = "remoteReply";
            if (intent.hasExtra("pack")) {
                sourcePackage = intent.getStringExtra("pack");
            }
        }

        displayName = name;

        if (Functions.isNumeric(displayName)) {
            // The lookbehind split cuts after every character, so "5551234" becomes "5 5 5 1 2 3
            // 4" and the prompt carries each digit as a separate word.
            String[] chars = displayName.split("(?<=.)");
            displayName = Functions.joinStrings(chars, " ");
        }

        bindViews();

        // The first prompt waits 1200 ms; startListeningTask checks the microphone permission
        // before speaking.
        new Handler().postDelayed(startListeningTask, 1200);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks the app as docked while this screen is in front; onPause calls markUndocked.
        Functions.markDocked();

        // If remote UCD was started then stop it
        if (Functions.remoteStarted) {
            Functions.requestRemoteStop(this);
        }

        // Bind speech and sco (if enabled)
        if (scoEnabled) {
            voiceController.bindSco();
        }

        // onPause sets bluetoothHelper to null, so coming back to the screen has to create and
        // start it again.
        if (!scoEnabled && fbtEnabled && bluetoothHelper == null) {
            bluetoothHelper = new BluetoothHelper(this);
            bluetoothHelper.start();
        }

        voiceController.bindRecognizer();

        // Binding is asynchronous: speechService stays null until speechConnection is called, and
        // until then speak() only sets the volume.
        if (!speechBound && speechConnection != null) {
            Intent intent = new Intent(appContext, SpeechService.class);
            bindService(intent, speechConnection, Context.BIND_AUTO_CREATE);
        }

        // These receivers carry the whole prompt-and-listen cycle, and onPause removes them, so
        // nothing moves forward while the screen is paused.
        registerPrivateReceiver(speechFinishedReceiver, new IntentFilter("SpeechFinished"));
        registerPrivateReceiver(voiceResultReceiver, new IntentFilter("com.brirozo.vrResult"));

        // Returning to the screen starts the error count again from zero.
        retryCount = 0;
        Functions.screenBusy = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clears speechBusy and stops any current speech, so the read button works again after a
        // return.
        resetSpeechState();
        if (speechService != null) {
            speechService.stopSpeaking();
        }

        // Cancel audio focus if requested
        if (hadMusicFocus) {
            audioManager.abandonAudioFocus(focusListener);
        }

        // Unregister broadcast receivers
        try {
            unregisterReceiver(speechFinishedReceiver);
            unregisterReceiver(voiceResultReceiver);
        } catch (Exception ignore) {
        }

        if (smsReceiverRegistered) {
            try {
                unregisterReceiver(smsSentReceiver);
            } catch (IllegalArgumentException e) {
                Log.e("UCD", "Failed to unregister receiver: " + e);
            }
        }

        // Unbind everything we have attached
        voiceController.unbindAll();

        if (speechConnection != null) {
            try {
                unbindService(speechConnection);
            } catch (Exception ignore) {
            }
            speechBound = false;
        }

        // Unbind any bluetooth helper that may have been used
        if (!scoEnabled && fbtEnabled && bluetoothHelper != null) {
            // The helper is stopped and set to null here and made again in onResume.
            bluetoothHelper.stop();
            bluetoothHelper = null;
        }

        // Clears the busy and docked marks set in onResume.
        Functions.screenBusy = false;
        Functions.markUndocked();

        // Unbind from the Bluetooth SCO start
        if (scoEnabled) {
            voiceController.unbindSco();
        }

        // Restores the level read in onCreate.
        applyVolume(originalVolume);

        // If remote UCD was active then start it
        if (Functions.remoteActive) {
            Functions.requestRemoteStart(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-inflating replaces every view, so the references and click listeners have to be bound
        // again, and the dictated text is put back.
        CharSequence dictated = messageView.getText();
        setContentView(R.layout.sms_reply);
        bindViews();
        messageView.setText(dictated);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Code 201 comes from startListeningTask for the microphone, and code 203 comes from
        // sendSms for SMS.
        switch (requestCode) {
            case 201: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission verified
                    new Handler().postDelayed(startListeningTask, 200);
                } else {
                    // Permission denied
                    Functions.showDialog(getString(R.string.perm_denied), getString(R.string.perm_mic), appContext);
                }
                break;
            }
            case 203: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission verified
                    String pendingMessage = messageView.getText().toString();
                    sendReply(phoneNumber, pendingMessage);
                } else {
                    // Permission denied
                    Functions.showDialog(getString(R.string.perm_denied), getString(R.string.perm_sms), appContext);
                }
                break;
            }
        }
    }

    /**
     * Looks up the views, writes the recipient header, chooses the send icon and attaches the
     * button listeners; it runs in onCreate and again after every re-inflation in
     * onConfigurationChanged.
     */
    private void bindViews() {
        TextView toView = (TextView) findViewById(R.id.to);
        messageView = (TextView) findViewById(R.id.message);
        toView.setTypeface(Functions.lightTypeface);
        messageView.setTypeface(Functions.lightTypeface);
        ImageView btnRead = (ImageView) findViewById(R.id.btnRead);
        ImageView btnSend = (ImageView) findViewById(R.id.btnSend);
        ImageView btnCancel = (ImageView) findViewById(R.id.btnCancel);

        String name = contactName;
        if (contactName.equals("")) {
            name = phoneNumber;
        }

        toView.setText(getString(R.string.sms_to) + name);

        // Set the appropriate app logo based on package name
        if (sourcePackage.equals("com.whatsapp")) {
            btnSend.setImageResource(R.drawable.whatsapp);
        }
        if (sourcePackage.equals("com.facebook.orca")) {
            btnSend.setImageResource(R.drawable.im_fb);
        }
        if (sourcePackage.equals("jp.naver.line.android")) {
            btnSend.setImageResource(R.drawable.line);
        }
        if (sourcePackage.equals("ch.threema.app")) {
            btnSend.setImageResource(R.drawable.threema);
        }
        if (sourcePackage.equals("com.google.android.gm")) {
            btnSend.setImageResource(R.drawable.gmail);
        }
        if (sourcePackage.equals("com.my.mail")) {
            btnSend.setImageResource(R.drawable.em_mymail);
        }
        if (sourcePackage.equals("ru.mail.mailapp")) {
            btnSend.setImageResource(R.drawable.em_mailru);
        }
        if (sourcePackage.equals("me.bluemail.mail")) {
            btnSend.setImageResource(R.drawable.bluemail);
        }
        if (sourcePackage.equals("com.trtf.blue")) {
            btnSend.setImageResource(R.drawable.typeapp);
        }

        btnRead.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ignores taps while a replay is still going; speechBusy is cleared through
                // "cancel_speech" or resetSpeechState.
                if (speechBusy) {
                    return;
                }
                speechBusy = true;

                // Read the last question
                pendingAction = "cancel_speech";
                awaitingDictation = false;
                speak(recognizedText);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends whatever the view holds now, including any text typed by hand.
                sendReply(phoneNumber, messageView.getText().toString());
            }
        });
    }

    /**
     * Sets speechVolume first, then returns without speaking if the service is not bound yet.
     * Above zero, bluetoothDelay defers the work to speakTask; otherwise the same steps run
     * inline. The second argument to speechService.speak is 1 when SCO is on, or when the helper
     * is in use and connected, and 0 otherwise.
     */
    private void speak(String message) {
        applyVolume(speechVolume);

        if (speechService == null) {
            return;
        }

        // If a bluetooth delay is set then post a delayed task
        if (bluetoothDelay > 0) {
            // Only the newest text is kept: if speak runs twice before the delay ends, both posted
            // tasks speak the later text.
            pendingSpeech = message;
            new Handler().postDelayed(speakTask, bluetoothDelay);
        } else {
            // Else speak as normal
            boolean fbt = false;

            // If SCO is not enabled but fbt is then set flag
            if (!scoEnabled && fbtEnabled) {
                if (bluetoothHelper != null && bluetoothHelper.isConnected()) {
                    fbt = true;
                }
            }
            // If SCO is enabled then set flag
            if (scoEnabled) {
                fbt = true;
            }

            // If another app has focus then request it as well
            if (audioManager.isMusicActive()) {
                hadMusicFocus = true;
                // Request audio focus
                int res = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.i("Audio", "Audio focus NOT granted");
                }
            }
            speechService.speak(message, fbt ? 1 : 0);
        }
    }

    /**
     * Runs when the voice connector reports that listening has started (result 3) and shows a
     * fresh listening dialog.
     */
    private void onSpeechBegin() {
        ttsReady = true;
        try {
            showListeningDialog();
        } catch (Exception ignored) {
        }
    }

    private void switchToWaitDialog() {
        try {
            // If listeningDialog is still null, dismiss throws, the exception is ignored and no
            // wait dialog is shown.
            listeningDialog.dismiss();
            showWaitDialog();
        } catch (Exception ignored) {
        }
    }

    private void showRecognitionError() {
        String msg = getString(R.string.e_voicerecognition);
        DialogFragment dialog = MessageDialog.newInstance(getString(R.string.error), msg, false);
        // The error dialog is not shown while the activity is finishing, to avoid a fragment
        // transaction on a closing screen.
        if (!isFinishing()) {
            dialog.show(getSupportFragmentManager(), getString(R.string.error));
        }
    }

    private void showNoSpeechError() {
        String msg = getString(R.string.e_nospeech);
        Functions.showDialog(getString(R.string.error), msg, appContext);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showVolumeDialog() {
        // Shown when setting the volume throws a SecurityException, or when the connector reports
        // result 10 with error 1.
        DialogFragment dialog = NotificationAccessDialogFragment.newInstance(1);
        try {
            dialog.show(getSupportFragmentManager(), getString(R.string.error));
        } catch (Exception ignored) {
        }
    }

    /**
     * Each error shows its code, resets the dialogs, raises retryCount and then speaks a reply.
     * The checks run in order: on the third error or later without a network it reports no
     * internet and stops listening; on the fourth or later with a network it switches to the
     * system recognizer through "vrfix"; otherwise the error code picks the phrase.
     */
    private void onRecognitionError(int error) {
        Toast.makeText(appContext, "Error code " + error, Toast.LENGTH_LONG).show();

        applyVolume(speechVolume);

        speechBusy = false;
        // After 5 ms dismissTask closes whichever of the wait and listening dialogs are open.
        new Handler().postDelayed(dismissTask, 5);
        resetSpeechState();
        // Increment retry counter
        retryCount++;

        // Check if we've exhausted retries and no internet
        if (retryCount > 2 && !Functions.isNetworkConnected(appContext)) {
            pendingAction = "cancel_speech";
            speak(getString(R.string.say_nointernet));
            return;
        }

        //Try with Google
        if (retryCount > 3) {
            useGoogleRecognizer = true;
            pendingAction = "vrfix";
            speak(getString(R.string.e_vrfix));
            return;
        }

        // Cases that leave pendingAction unchanged let speechFinishedReceiver act on its current
        // value once the phrase ends; when it is empty, listening starts again.
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK:
                pendingAction = "cancel_speech";
                speak(getString(R.string.say_nointernet));
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                speak(getString(R.string.say_notunderstand));
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                //Keep running while there is Internet
                if (Functions.isNetworkConnected(appContext)) {
                    if (ttsReady) {
                        speak(getString(R.string.error));
                    } else {
                        // Before listening has ever begun, a single space is spoken instead of the
                        // error word.
                        speak(" ");
                    }
                } else {
                    pendingAction = "cancel_speech";
                    speak(getString(R.string.say_nointernet));
                }
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                speak(getString(R.string.error));
                break;
            default:
                speak(getString(R.string.say_again));
                break;
        }
    }

    /**
     * Uses the system recognizer activity when useGoogleRecognizer is set, and otherwise the voice
     * connector, whose results come back through voiceResultReceiver.
     */
    private void startListening() {

        if (useGoogleRecognizer) {
            // Get language tag for speech etc
            String lang = Functions.getLanguageTag();

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Asks for up to five matches in the current language only; they arrive in
            // onActivityResult under voiceRequestCode.
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
            intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                    getString(R.string.speak_title));
            try {
                startActivityForResult(intent, voiceRequestCode);
            } catch (ActivityNotFoundException e) {
                Functions.showDialog(getString(R.string.error), getString(R.string.e_nospeech), appContext);
            }
        } else {
            if (offlineRecognition) {
                //Start offline recognition
                voiceController.setRecognizerOffline(true);
                voiceController.startRecognition();
            } else {
                voiceController.startRecognition();
            }
        }

    }

    private Runnable startListeningTask = new Runnable() {
        @Override
        public void run() {
            Functions.screenBusy = true;

            // On API 23 and above, without the microphone permission the task asks for it with
            // code 201 and stops; a grant posts this task again.
            if (Build.VERSION.SDK_INT > 22) {
                //check permission
                String pm = Manifest.permission.RECORD_AUDIO;
                if (checkSelfPermission(pm) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{pm}, 201);
                    return;
                }
            }

            // The first utterance after this prompt is taken as message text, not as a command.
            awaitingDictation = true;
            speak(getString(R.string.say_to) + displayName + getString(R.string.say_afterbeep));
        }
    };

    private void applyVolume(int volume) {

        try {
            // A flags value of 0 changes the level without showing the system volume panel or
            // playing a sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        } catch (SecurityException e) {
            // Check if the android version is 6 and above
            if (Build.VERSION.SDK_INT > 22) {
                // Advise the user to grant notification access for this app.
                showVolumeDialog();
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Only for this screen's intent
        if (requestCode == voiceRequestCode) {
            // Cancelled or failed recognition is ignored here, so no new prompt follows.
            if (resultCode == RESULT_OK) {
                ArrayList<String> textMatchList = returnedIntent
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                // An empty match list gets the not-recognized prompt, and speechFinishedReceiver
                // then listens again.
                if (textMatchList.isEmpty()) {
                    //No words detected to polite reminder
                    speak(getString(R.string.say_notrecognized));
                    return;
                }

                handleVoiceResults(textMatchList);
            }
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    /**
     * Dictation uses only the top match, while commands are looked for in every alternative.
     * Volume is restored first, because recognition may have changed the stream.
     */
    private void handleVoiceResults(ArrayList<String> voiceData) {
        retryCount = 0; // Reset retry counter
        try {
            // waitDialog is null until a wait dialog has been shown; that case is ignored.
            waitDialog.dismiss();
        } catch (NullPointerException ignored) {
        }

        if (voiceData.isEmpty()) {
            //No words detected to polite reminder
            speak(getString(R.string.say_notrecognized));
            return;
        }

        String data = voiceData.get(0);

        resetSpeechState();

        applyVolume(speechVolume);

        // E.g. a prefix of "Running late. " with the result "see you soon" gives "Running late.
        // See you soon" in the view, while recognizedText keeps just "see you soon".
        if (awaitingDictation) {
            String message = messagePrefix + data;
            //Capitalise the first word of each sentence
            message = capitalizeSentences(message);
            messageView.setText(message);
            recognizedText = data;
            awaitingDictation = false;
            speak(getString(R.string.say_readorsend));
            return;
        }

        String readRes1 = getString(R.string.vr_read1);
        String readRes2 = getString(R.string.vr_read2);
        String readRes3 = getString(R.string.vr_read3);
        String readRes4 = getString(R.string.vr_read4);
        String sendRes1 = getString(R.string.vr_send1);
        String sendRes2 = getString(R.string.vr_send2);
        String cancelRes = getString(R.string.vr_cancel);
        String newMRes = getString(R.string.vr_newmessage);
        String continueRes = getString(R.string.vr_continue);
        String sending = getString(R.string.vr_sending);

        // For each of the spoken commands
        for (int i = 0; i < voiceData.size(); i++) {
            String res = voiceData.get(i);
            if (res.equalsIgnoreCase(readRes1) ||
                    res.equalsIgnoreCase(readRes2) ||
                    res.equalsIgnoreCase(readRes3) ||
                    res.equalsIgnoreCase(readRes4)) {
                awaitingDictation = false;
                // Reads the message back and asks again whether to read or send.
                speak(messageView.getText().toString() + ". " + getString(R.string.say_readorsend));
                return;
            }
            if (res.equalsIgnoreCase(sendRes1) ||
                    res.equalsIgnoreCase(sendRes2) ||
                    res.equalsIgnoreCase("son")) {
                // "sending" makes speechFinishedReceiver call sendReply once the confirmation
                // phrase has been spoken.
                pendingAction = "sending";
                awaitingDictation = false;
                speak(sending);
                return;
            }
            if (res.equalsIgnoreCase(newMRes)) {
                //Forget the earlier dictation and start an empty message
                messagePrefix = "";
                awaitingDictation = true;
                speak(getString(R.string.say_messageagain));
                return;
            }
            if (res.equalsIgnoreCase(cancelRes)) {
                finish();
                return;
            }
            // Continuing keeps the current text as messagePrefix, e.g. "Hi" becomes "Hi. ", and
            // the next dictation is added after it.
            if (res.equalsIgnoreCase(continueRes)) {
                awaitingDictation = true;
                // Speaking a single space still ends in a finished-speech broadcast, and that
                // broadcast starts listening for the added text.
                speak(" ");
                //Keep the existing message's text as the prefix
                messagePrefix = messageView.getText().toString() + ". ";
                return;
            }
        }

        //All results were checked and none matched a command
        awaitingDictation = false;
        speak(getString(R.string.say_notrecognized));
    }

    /**
     * Only '.' starts a new sentence; '?' and '!' do not. The first non-whitespace character after
     * a period, or at the start, is passed through toUpperCase, e.g. "hello. how are you" becomes
     * "Hello. How are you". A digit in that place is unchanged but still ends the search.
     */
    private String capitalizeSentences(String s) {
        //Capitalise the first word of each sentence
        boolean capLetter = true;
        StringBuilder sb = new StringBuilder(s);
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '.') {
                capLetter = true;
            } else {
                if (capLetter && !Character.isWhitespace(sb.charAt(i))) {
                    sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
                    capLetter = false;
                }
            }
        }
        return sb.toString();
    }

    private void resetSpeechState() {
        speechBusy = false;
    }

    /**
     * From API 33 on, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; older versions
     * register without it.
     */
    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT > 32) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @SuppressLint("Recycle")
    private void showListeningDialog() {
        // Create the fragment and show it as a dialog
        String tag = "dialog";
        // The counter is shared with the wait dialog, so "dialog" plus the counter finds a
        // fragment only when the last dialog shown was a listening dialog; e.g. counter 3 looks up
        // "dialog3" and the new dialog gets "dialog4".
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag + dialogCounter);
        if (prev != null) {
            ft.remove(prev);
            listeningDialog.dismiss();
        }

        // Create and show the dialog.
        listeningDialog = null;
        ft.addToBackStack(null);
        dialogCounter++; // increment so a new dialog gets made
        listeningDialog = new SpeakDialog();
        listeningDialog.show(getSupportFragmentManager(), tag + dialogCounter);
    }

    @SuppressLint("Recycle")
    private void showWaitDialog() {
        // Create the fragment and show it as a dialog
        String tag = "wdialog";
        // Same tag scheme as showListeningDialog, with the "wdialog" prefix.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag + dialogCounter);
        if (prev != null) {
            ft.remove(prev);
            waitDialog.dismiss();
        }

        // Create and show the dialog.
        waitDialog = null;
        ft.addToBackStack(null);
        dialogCounter++; // increment so a new dialog gets made
        waitDialog = new ProgressDialog2();
        waitDialog.show(getSupportFragmentManager(), tag + dialogCounter);
    }

    //#region <Wear and message handling>

    private void sendReply(String number, String message) {

        // replyMode was fixed in onCreate; every route other than "sms" goes through the
        // notification remote input.
        if (replyMode.equals("sms")) {
            sendSms(number, message);
        } else {
            replyViaRemoteInput(message);
        }
    }

    private void replyViaRemoteInput(String message) {
        // A replyId of 0 or less means there is nothing to reply to, so the error is spoken and
        // the screen finishes.
        if (replyId > 0) {

            // Check if we have a pending intent to use
            if (Functions.conversations.containsKey(replyId)) {
                replyViaPendingIntent(message);
            } else {
                // Go through the cached actions and find the right id
                for (Map.Entry<Integer, NotificationCompat.Action> entry : Functions.replyActions.entrySet()) {
                    // The Integer key is unboxed for this test, so values are compared, not object
                    // identity.
                    if (entry.getKey() == replyId) {
                        NotificationCompat.Action act = Functions.replyActions.get(replyId);
                        // Fill in every remote input of the action
                        Intent replyIntent = new Intent();
                        String source = "";
                        Bundle localBundle = new Bundle();
                        RemoteInput[] remoteInputs = act.getRemoteInputs();

                        // Every remote input whose result key is one of the listed keys gets the
                        // message, and the action intent is sent for it; the matching key also
                        // sets the spoken source label.
                        for (RemoteInput remoteInput : remoteInputs) {
                            String key = remoteInput.getResultKey();
                            boolean found = false;

                            if (key.equalsIgnoreCase("android_wear_voice_input")) {
                                found = true;
                                source = "Whats App";
                            }
                            if (key.equalsIgnoreCase("wear_reply")) {
                                found = true;
                                source = "Gmail";
                            }
                            if (key.equalsIgnoreCase("extra_voice_reply")) {
                                found = true;
                                source = "Email";
                            }
                            if (key.equalsIgnoreCase("voice_reply")) {
                                found = true;
                                source = "";
                            }
                            if (key.equalsIgnoreCase("line.text") ||
                                    key.equalsIgnoreCase("voicereply") ||
                                    key.equalsIgnoreCase("key_text_reply")) {
                                found = true;
                                source = "";
                            }
                            if (found) {
                                localBundle.putCharSequence(remoteInput.getResultKey(), message);
                                // Results are added against all of the action's remote inputs, but
                                // the bundle holds only the keys filled in so far.
                                RemoteInput.addResultsToIntent(act.getRemoteInputs(), replyIntent, localBundle);
                                try {
                                    act.actionIntent.send(this, 0, replyIntent);
                                } catch (PendingIntent.CanceledException ignored) {
                                    finishAction = 1; // Finish only
                                    awaitingDictation = false;
                                    speak(getString(R.string.error));
                                    return;
                                }
                            }
                        }
                        finishAction = 2; // Finish and start remote UCD
                        // The spoken confirmation replaces the word "SMS" with the source label.
                        // For the voice_reply, line and Skype keys the label is empty.
                        speak(getString(R.string.say_sms_sent).replace("SMS", source));
                    }
                }
            }
        } else {
            finishAction = 1; // Finish only
            awaitingDictation = false;
            speak(getString(R.string.error));
        }
    }

    private void replyViaPendingIntent(String message) {
        // Replies through the unread conversation's reply PendingIntent, filling its single
        // RemoteInput with the message.
        NotificationCompat.CarExtender.UnreadConversation conversation = Functions.conversations.get(replyId).target;
        PendingIntent pendingIntent = conversation.getReplyPendingIntent();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        RemoteInput remoteInput = conversation.getRemoteInput();
        RemoteInput[] remoteInputs = new RemoteInput[]{remoteInput};
        bundle.putCharSequence(remoteInput.getResultKey(), message);
        RemoteInput.addResultsToIntent(remoteInputs, intent, bundle);

        try {
            pendingIntent.send(appContext, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            Log.e("UCD", "e:" + e);
            finishAction = 1; // Finish only
            speak(getString(R.string.error));
            return;
        }
        finishAction = 2; // Finish and start remote UCD
        // On success the screen finishes and RestartUcdService is started, both after this
        // confirmation has been spoken.
        speak(getString(R.string.say_sms_sent).replace("SMS", "Whats App"));
    }

    private void sendSms(String number, String message) {

        // On API 23 and above only SEND_SMS is checked, though both permissions are asked for; a
        // grant under code 203 calls sendReply again.
        if (Build.VERSION.SDK_INT > 22) {
            //check permission
            String pm = Manifest.permission.SEND_SMS;
            String pm2 = Manifest.permission.RECEIVE_SMS;
            if (checkSelfPermission(pm) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{pm, pm2}, 203);
                return;
            }
        }
        if (message == null || message.equals("")) {
            // An empty message turns dictation back on, and the cleared pendingAction makes
            // speechFinishedReceiver listen again after the prompt.
            awaitingDictation = true;
            speak(getString(R.string.say_emptymessage));
            pendingAction = "";
            return;
        }

        if (number == null || number.equals("")) {
            // With no number, dictation is turned back on and listening starts again in the same
            // way.
            awaitingDictation = true;
            speak(getString(R.string.say_nophonenumber));
            pendingAction = "";
            return;
        }

        // The "SMS_SENT" action is what smsSentReceiver listens for; its result code reports how
        // the send went.
        PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0,
                new Intent("SMS_SENT"), 0);

        // For the sent-message results
        registerPrivateReceiver(smsSentReceiver, new IntentFilter("SMS_SENT"));
        smsReceiverRegistered = true;

        // Send the SMS
        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits text that is too long for one SMS; more than one part goes out as a
        // multipart send.
        ArrayList<String> parts = smsManager.divideMessage(message);

        if (parts.size() > 1) {
            ArrayList<PendingIntent> sentIntents = new ArrayList<>();
            // The multipart send gets a list with a single sent intent, whatever the number of
            // parts.
            sentIntents.add(PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), 0));
            try {
                smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
            } catch (Exception e) {
                Toast.makeText(appContext, getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                smsManager.sendTextMessage(number, null, message, sentIntent, null);
            } catch (Exception e) {
                Toast.makeText(appContext, getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only start, stop and isConnected from Announcer are used here, so the connection callbacks
     * do nothing.
     */
    private class BluetoothHelper extends Announcer {

        public BluetoothHelper(Context context) {
            super(context);
        }

        @Override
        public void onConnected() {
            // No Op
        }

        @Override
        public void onDisconnected() {
            // No Op
        }

        @Override
        public void onStateChanged() {
            // No Op
        }
    }

    // After the SMS is sent, show a message that depends on the result
    BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Success records the message in the sent-SMS provider and finishes after the
            // confirmation. The listed failures only set a phrase, so with pendingAction cleared
            // the cycle listens again. Any other result code keeps resultMessage at its previous
            // value.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    finishAction = 1; // Finish only
                    resultMessage = getString(R.string.say_sms_sent);

                    //Store it with the sent messages
                    ContentValues values = new ContentValues();
                    values.put("address", phoneNumber);
                    // The body is read from the view when the broadcast arrives, not from the text
                    // that was passed to sendSms.
                    values.put("body", messageView.getText().toString());
                    try {
                        getContentResolver().insert(Uri.parse("content://sms/sent"), values);
                    } catch (Exception e) {
                        Log.e("SMS", "Could not write to outbox." + e);
                    }
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    resultMessage = getString(R.string.say_smsfail);
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    resultMessage = getString(R.string.say_smsnoserv);
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    resultMessage = getString(R.string.say_smsfail);
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    resultMessage = getString(R.string.say_smsnoradio);
                    break;
            }

            pendingAction = "";
            speak(resultMessage);
        }
    };

    //#endregion

    //#region <System helpers>

    //Handler of the voice recognition results
    private BroadcastReceiver voiceResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Missing extras leave result at 0, which matches no branch, so such a broadcast does
            // nothing.
            int result = 0;
            if (intent.hasExtra("result"))
                result = intent.getIntExtra("result", 0);

            int error = 0;
            if (intent.hasExtra("error"))
                error = intent.getIntExtra("error", 0);

            // The extra results (list of results)
            ArrayList<String> extraResults = null;
            if (intent.hasExtra("data"))
                extraResults = intent.getStringArrayListExtra("data");

            // Handle recognized request
            if (result == 1) {
                handleVoiceResults(extraResults);
            }

            // Recognition error code
            if (result == 2) {
                onRecognitionError(error);
            }

            // Listening started
            if (result == 3) {
                onSpeechBegin();
            }

            // Listening ended
            if (result == 4) {
                switchToWaitDialog();
            }

            if (result == 5) {
                showRecognitionError();
            }

            if (result == 6) {
                showNoSpeechError();
            }

            if (result == 10) {
                if (error == 1) {
                    showVolumeDialog(); // volume not saved but permission needs granting
                }
            }

        }
    };

    private BroadcastReceiver speechFinishedReceiver = new BroadcastReceiver() {
        // Runs after each utterance and checks, in order: a TTS failure, finishAction, then
        // pendingAction "sending", "cancel_speech" and "vrfix", and otherwise starts listening.
        // E.g. after the read-or-send prompt with nothing pending, recognition starts and the
        // result is taken as a command.
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("ok")) {
                // The default of true means only an explicit false shows the TTS error, and the
                // cycle stops there.
                if (!intent.getBooleanExtra("ok", true)) {
                    String msg = getString(R.string.e_ttserror);
                    DialogFragment dialog = MessageDialog.
                            newInstance(getString(R.string.error), msg, true);
                    try {
                        dialog.show(getSupportFragmentManager(),
                                getString(R.string.error));
                    } catch (java.lang.Exception ignored) {
                    }
                    return;
                }
            }

            if (speechService != null) {
                speechService.stopSpeaking();
            }

            if (finishAction > 0) {
                if (finishAction == 2) {
                    // We had an action other than finish
                    Intent service = new Intent(appContext, RestartUcdService.class);
                    // From API 26 on, a service started from the background must be started as a
                    // foreground service.
                    if (Build.VERSION.SDK_INT > 25) {
                        appContext.startForegroundService(service);
                    } else {
                        appContext.startService(service);
                    }
                }

                // If finishing was asked for, finish
                finishAction = 0;
                finish();
                return;
            }

            // If a send is pending, send it now.
            if (pendingAction.equals("sending")) {
                sendReply(phoneNumber, messageView.getText().toString());
                return;
            }

            // Clear what is pending
            if (pendingAction.equals("cancel_speech")) {
                speechBusy = false;
                return;
            }
            // Check for a pending vrfix
            if (pendingAction.equals("vrfix")) {
                new Handler().postDelayed(startListeningTask, 500);
                // Cleared so the next finished utterance does not restart the prompt a second
                // time.
                pendingAction = "";
                return;
            }

            startListening();
        }
    };

    /**
     * Each dismissal has its own try, so a null or failing dialog does not keep the other from
     * closing.
     */
    private Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            try {
                waitDialog.dismiss();
            } catch (Exception ignored) {
            }
            try {
                listeningDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    };

    private ServiceConnection speechConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We have bound to the service start TTS
            SpeechService.SpeechBinder binder = (SpeechService.SpeechBinder) service;
            speechService = binder.getService();
            speechBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            speechBound = false;
            speechService = null;
        }
    };

    private Runnable speakTask = new Runnable() {
        @Override
        public void run() {
            // The flag is worked out when the task runs, so the Bluetooth connection state is read
            // after the delay, not when speak was called.
            boolean fbt = false;
            // If SCO is not enabled but fbt is then set flag
            if (!scoEnabled && fbtEnabled) {
                if (bluetoothHelper != null && bluetoothHelper.isConnected()) {
                    fbt = true;
                }
            }
            // If SCO is enabled then set flag
            if (scoEnabled) {
                fbt = true;
            }

            // If another app has focus then request it as well
            if (audioManager.isMusicActive()) {
                hadMusicFocus = true;
                // Request audio focus
                int res = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.i("Audio", "Audio focus NOT granted");
                }
            }
            // Speaks whatever pendingSpeech holds at run time.
            speechService.speak(pendingSpeech, fbt ? 1 : 0);
        }
    };

    /**
     * Focus changes are ignored; the listener is kept in a field so the same object can be passed
     * to requestAudioFocus and abandonAudioFocus.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // No Op
        }
    };

    //#endregion

}
