/*
 * Shows an incoming text message over the lock screen, announces it aloud and then listens for a
 * spoken command to read the body, reply or close. onCreate reads preferences, sets the music
 * volume and loads the message, and loadSmsData posts readRunnable, which builds the announcement
 * and passes it to speak. The bound SpeechService does the speaking, and its "SpeechFinished"
 * broadcast lets speechFinishedReceiver either stop or call startRecognition. Recognition results
 * come back through voiceResultReceiver or onActivityResult and end in handleVoiceResults, which
 * can open SmsReply, re-read the message or finish. The fields pendingAction, noMatchCount and
 * errorCount carry state from one speak-and-listen cycle to the next, and onResume and onPause
 * bind and release the services and receivers as a pair.
 */
package com.brirozo.ultimatecardock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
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
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirozo.ultimatecardock.services.SpeechService;
import com.brirozo.ultimatecardock.services.VoiceServiceConnector;
import com.brirozo.ultimatecardock.util.Announcer;
import com.brirozo.ultimatecardock.util.Functions;
import com.brirozo.ultimatecardock.util.MessageDialog;
import com.brirozo.ultimatecardock.util.NotificationAccessDialogFragment;
import com.brirozo.ultimatecardock.util.ProgressDialog2;
import com.brirozo.ultimatecardock.util.SpeakDialog;

import java.util.ArrayList;

/**
 * Incoming SMS notification
 */
public class SmsListener extends FragmentActivity {
    /**
     * pendingAction decides what happens after the next utterance ends: "cancel_speech" ends the
     * cycle, "vrfix" replays the announcement, and any other value starts recognition.
     * pendingSpeech holds the text that speakRunnable will speak once the delay has passed.
     */
    private String messageBody = "", senderNumber = "", senderName, contactName = "", pendingAction = "", pendingSpeech = "";
    private Context context;
    private AudioManager audioManager;
    private VoiceServiceConnector voiceController;
    /**
     * The read button checks speaking so it cannot start overlapping playback. resumed stays true
     * from onResume until the full path of onPause runs, which stops a second onResume from
     * registering the receivers again.
     */
    private boolean speaking, checkLastMessage, autoRead, useGoogleRecognizer,
            offlineVoiceRecognition, altOffline, replyLaunched, audioFocusRequested, resumed;
    public boolean serviceBound, pauseMusicEnabled, fbtEnabled, scoEnabled, ttsError, speechStarted;
    /**
     * streamVolume is the music volume found at creation and is restored in onPause, while
     * originalVolume is the level used whenever this screen speaks. speakDelay is the number of
     * milliseconds speak waits before it hands text to the service. voiceRequestCode ties
     * onActivityResult to the recognizer activity launched in startRecognition.
     */
    private int originalVolume, streamVolume, noMatchCount = 0, errorCount = 0, speakDelay = 1000, dialogCounter = 0, voiceRequestCode = 1001;
    private SpeakDialog speakDialog;
    private ProgressDialog2 pdg;
    private TextView fromView, msgView;
    HeadsetHelper headsetHelper;
    /**
     * Set at the end of onCreate. onPause compares against it to ignore a pause that comes less
     * than 500 ms after creation.
     */
    private long createdTime;
    /**
     * Once noMatchCount goes past this value, speak swaps in the cancel phrase and
     * speechFinishedReceiver finishes. With 4, the fifth unmatched reply in a row closes the
     * screen.
     */
    private int maxNoMatch = 4;
    public SpeechService speechService;
    public boolean activeSession;

    /**
     * Prepares the window, audio and message before the first onResume. Window flags are set
     * before setContentView so the screen wakes and shows over the keyguard.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.sms_received);
        context = this;
        // Created before any binding, because onResume, startRecognition and onPause all go
        // through this single connector.
        voiceController = new VoiceServiceConnector(context);
        initViews();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean setSmsVolume = prefs.getBoolean("set_audio_check", false);
        pauseMusicEnabled = prefs.getBoolean("set_pausemusic", false);
        fbtEnabled = prefs.getBoolean("set_fbt", false);
        scoEnabled = prefs.getBoolean("set_sco", false);
        // The preference default here is 800 ms, which replaces the field's initializer. Any
        // positive value sends speak down its deferred path.
        speakDelay = prefs.getInt("btDelay", 800);
        useGoogleRecognizer = prefs.getBoolean("recognizeGoogle", false);
        offlineVoiceRecognition = prefs.getBoolean("set_vrOffline", false);
        altOffline = prefs.getBoolean("set_altOffline", false);
        // The alternative offline mode is turned off when its companion package is missing, so
        // onResume then falls back to bindRecognizer.
        if (altOffline && !Functions.isPackageInstalled("com.brirozo.ucdoffline", this)) altOffline = false;
        // The headset helper is used only when the plain Bluetooth option is on and SCO is off.
        // onResume and onPause test the same condition before they create or stop it.
        if (!scoEnabled && fbtEnabled) {
            headsetHelper = new HeadsetHelper(this);
            headsetHelper.start();
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        originalVolume = streamVolume;
        // A muted stream would make the announcement silent, so the speaking level is raised to 5.
        // streamVolume still holds 0, so onPause mutes the stream again.
        if (streamVolume == 0) {
            originalVolume = 5;
            setStreamVolume(originalVolume);
        }
        // The preference is a percentage of the stream maximum. For example, a maximum of 15 and a
        // setting of 60 give 15/100*60 = 9.0, so 9 is both applied now and kept as the speaking
        // level.
        if (setSmsVolume && originalVolume > 0) {
            setStreamVolume((int) Math.round(((double) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100) * prefs.getInt("set_selected_audio", getResources().getInteger(R.integer.set_selected_audio))));
            originalVolume = (int) Math.round(((double) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100) * prefs.getInt("set_selected_audio", getResources().getInteger(R.integer.set_selected_audio)));
        }
        // Transient focus is asked for only while music is playing. audioFocusRequested makes
        // onPause abandon it later.
        if (audioManager.isMusicActive()) {
            audioFocusRequested = true;
            if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i("Audio", "Audio focus NOT granted");
            }
        }
        // Extras that are missing leave the empty-string defaults in place. When checkLast is
        // true, loadSmsData replaces the number and body from the inbox anyway.
        Intent intent = getIntent();
        if (intent.hasExtra("number")) senderNumber = intent.getStringExtra("number");
        if (intent.hasExtra("msg")) messageBody = intent.getStringExtra("msg");
        if (intent.hasExtra("autoread"))
            autoRead = intent.getBooleanExtra("autoread", false);
        if (intent.hasExtra("checkLast"))
            checkLastMessage = intent.getBooleanExtra("checkLast", false);
        // This can stop early to request READ_SMS. The grant arrives in onRequestPermissionsResult
        // with code 203, which calls this method again.
        loadSmsData();
        createdTime = System.currentTimeMillis();
    }

    /**
     * Binds recognition and speech services and registers receivers
     */
    @Override
    public void onResume() {
        super.onResume();
        if (hasWindowFocus() || resumed) return;
        Functions.markDocked();
        if (!scoEnabled && fbtEnabled && headsetHelper == null) {
            headsetHelper = new HeadsetHelper(this);
            headsetHelper.start();
        }
        if (Functions.remoteStarted)
            Functions.requestRemoteStop(this);
        if (scoEnabled)
            voiceController.bindSco();
        // Offline recognition uses mode 1 when a Bluetooth route is enabled and the adapter is
        // switched on. bindOfflineService's return value overwrites the flag, so a failed bind
        // falls through to bindRecognizer below.
        if (offlineVoiceRecognition && !altOffline) {
            int mode = 0;
            if (scoEnabled || fbtEnabled) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    mode = 1;
                }
            }
            offlineVoiceRecognition = voiceController.bindOfflineService(mode);
        }
        if (!offlineVoiceRecognition || altOffline)
            voiceController.bindRecognizer();
        // The binding completes asynchronously in connection. Until then speechService is null,
        // and speak drops any text given to it.
        if (!serviceBound && connection != null) {
            Intent speechIntent = new Intent(context, SpeechService.class);
            bindService(speechIntent, connection, Context.BIND_AUTO_CREATE);
        }
        // Both receivers must be registered before the first announcement ends. Otherwise the end
        // of speech and the recognition results would be lost. onPause unregisters them.
        registerReceiver(speechFinishedReceiver, new IntentFilter("SpeechFinished"));
        registerReceiver(voiceResultReceiver, new IntentFilter("com.brirozo.vrResult"));
        // Retry counters start again on every fresh resume, so the limits in
        // handleRecognitionError and maxNoMatch apply to each visible session.
        noMatchCount = 0;
        errorCount = 0;
        Functions.screenBusy = true;
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause within 500 ms of creation that is not a finish leaves everything bound and
        // resumed set. The next onResume then returns at once instead of binding twice.
        if (System.currentTimeMillis() - createdTime < 500 && !isFinishing())
            return;
        resumed = false;
        Functions.markUndocked();
        // Unregistering a receiver that is not registered throws, so a failure here is ignored and
        // the rest of the cleanup still runs.
        try {
            unregisterReceiver(speechFinishedReceiver);
            unregisterReceiver(voiceResultReceiver);
        } catch (Exception ignore) {
        }
        clearSpeakingFlag();
        if (speechService != null) speechService.stopSpeaking();
        if (audioFocusRequested) audioManager.abandonAudioFocus(audioFocusListener);
        Functions.screenBusy = false;
        if (!scoEnabled && fbtEnabled && headsetHelper != null) {
            headsetHelper.stop();
            headsetHelper = null;
        }
        voiceController.unbindAll();
        if (connection != null) {
            try {
                unbindService(connection);
            } catch (Exception ignore) {
            }
            serviceBound = false;
        }
        if (scoEnabled)
            voiceController.unbindSco();
        // Puts back the volume seen at creation, which may be 0, instead of the speaking level.
        setStreamVolume(streamVolume);
        // When the reply screen has been launched, remote start is skipped and SmsReply takes
        // over.
        if (!replyLaunched) {
            if (Functions.remoteActive)
                Functions.requestRemoteStart(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.sms_received);
        initViews();
        loadSmsData();
    }

    /**
     * Checks result of permissions request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 203:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadSmsData();
                } else {
                    Functions.showDialog(getString(R.string.perm_denied), getString(R.string.perm_sms), context);
                }
                break;
            case 201:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Handler().postDelayed(readRunnable, 200);
                } else {
                    Functions.showDialog(getString(R.string.perm_denied), getString(R.string.perm_mic), context);
                }
                break;
        }
    }

    /**
     * Access the 2 main views to display content
     */
    private void initViews() {
        fromView = (TextView) findViewById(R.id.from);
        msgView = (TextView) findViewById(R.id.message);
        fromView.setTypeface(Functions.lightTypeface);
        msgView.setTypeface(Functions.lightTypeface);

        ImageView readButton = (ImageView) findViewById(R.id.btnRead);
        ImageView replyButton = (ImageView) findViewById(R.id.btnReply);
        ImageView cancelButton = (ImageView) findViewById(R.id.btnCancel);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speaking) return;
                // The action is set before speaking so that the end of the body ends the cycle
                // without starting recognition.
                pendingAction = "cancel_speech";
                speak(messageBody);
                // This has to come after speak, because speak calls clearSpeakingFlag first and
                // would otherwise reset it.
                speaking = true;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReply();
            }
        });
    }

    /**
     * Loads latest SMS content and displays message details.
     */
    private void loadSmsData() {
        if (Build.VERSION.SDK_INT > 22) {
            if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_SMS}, 203);
                return;
            }
        }
        // With checkLast, the newest inbox row sorted by date supplies both the body and the
        // address and overrides the extras. An empty inbox leaves the extras as they were.
        if (checkLastMessage) {
            Uri uri = Uri.parse("content://sms/inbox");
            Cursor cursor = getContentResolver().query(uri, new String[]{"body", "address"}, null, null, "date desc limit 1");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    messageBody = cursor.getString(0);
                    senderNumber = cursor.getString(1);
                }
                cursor.close();
            }
        } else {
            Uri uri = Uri.parse("content://sms/inbox");
            // Otherwise only the newest message's _id is fetched and that row's read column is set
            // to true. The getCount check covers an empty inbox, where moveToFirst finds no row.
            Cursor cursor = getContentResolver().query(uri, new String[]{"_id"}, null, null, "date COLLATE LOCALIZED DESC LIMIT 1");
            if (cursor != null) {
                int index = 0;
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    index = cursor.getInt(0);
                    String indexStr = String.valueOf(index);
                    ContentValues values = new ContentValues();
                    values.put("read", true);
                    try {
                        getContentResolver().update(uri, values, "_id=?", new String[]{indexStr});
                    } catch (NullPointerException e) {
                        Log.e("SMS", "unable to set to read. " + e);
                    }
                    values.clear();
                }
                cursor.close();
            }
        }
        String num = String.valueOf(senderNumber);
        boolean granted = false;
        // From API 23 on, contacts are looked up only with a runtime grant. Earlier versions grant
        // permissions at install, so the lookup always runs there.
        if (Build.VERSION.SDK_INT > 22) {
            int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }
        } else {
            granted = true;
        }
        if (granted) {
            num = Functions.lookupContactName(String.valueOf(senderNumber), this);
        }
        senderName = num;
        contactName = num;
        // The spoken name has "+" and "-" removed. If what is left is all digits, the split at
        // every position except the start produces single characters. For example, "+1-555"
        // becomes "1555", which is spoken as "1 5 5 5".
        senderName = senderName.replace("+", "");
        senderName = senderName.replace("-", "");
        if (Functions.isNumeric(senderName)) {
            // Spell a plain number out digit by digit
            senderName = Functions.joinStrings(senderName.split("(?!^)"), " ");
            // An unknown sender is passed to the reply screen with an empty contact name, so only
            // the number goes along.
            contactName = "";
        }
        // The screen shows num without the stripping, while senderName is used only in the spoken
        // phrases.
        String msg = getString(R.string.sms_from) + num;
        fromView.setText(msg);
        msgView.setText(messageBody);
        // speechStarted is set inside readRunnable, so later reloads after a permission grant or
        // configuration change do not queue a second announcement.
        if (!speechStarted) new Handler().postDelayed(readRunnable, 1200);
    }

    /**
     * Releases Bluetooth audio and launches reply screen
     */
    private void openReply() {
        // activeSession is only read here, where it decides whether to record that music was
        // active before leaving.
        if (activeSession && pauseMusicEnabled) Functions.musicWasActive = true;
        if (headsetHelper != null && !scoEnabled && fbtEnabled) {
            if (headsetHelper.isConnected()) {
                headsetHelper.stop();
                headsetHelper = null;
                new Handler().postDelayed(replyRunnable, 1000);
                return;
            }
        }
        if (scoEnabled) {
            voiceController.unbindSco();
            // Clearing the flag keeps onPause from unbinding SCO a second time and stops speak
            // from choosing the Bluetooth mode.
            scoEnabled = false;
            new Handler().postDelayed(replyRunnable, 1000);
            return;
        }
        Intent loadReply = new Intent(context, SmsReply.class);
        loadReply.putExtra("number", senderNumber);
        loadReply.putExtra("contact", contactName);
        startActivity(loadReply);
        // This flag stops onPause from restarting the remote session while the reply screen is
        // taking over.
        replyLaunched = true;
        finish();
    }

    /**
     * Speaks text through the service, either after speakDelay through speakRunnable or at once
     * with a zero delay. The end of playback is reported through the "SpeechFinished" broadcast.
     */
    private void speak(String msg) {
        clearSpeakingFlag();
        // Text is dropped without a sound if the service is not bound yet. The 1200 ms wait before
        // readRunnable gives the binding time to finish.
        if (speechService == null) return;
        // Any text is replaced by the cancel phrase once there have been too many misses, and
        // speechFinishedReceiver then finishes the activity.
        if (noMatchCount > maxNoMatch) {
            msg = getString(R.string.say_cancelled);
        }
        setStreamVolume(originalVolume);
        if (speakDelay > 0) {
            // A later call before the delay runs overwrites pendingSpeech, so only the newest text
            // is spoken. The audio route is chosen when the runnable runs.
            pendingSpeech = msg;
            new Handler().postDelayed(speakRunnable, speakDelay);
            return;
        }
        // Mode 1 is passed when speech should go over Bluetooth, either through SCO or through a
        // connected headset helper.
        int passMode = 0;
        if (!scoEnabled && fbtEnabled && headsetHelper != null) {
            if (headsetHelper.isConnected()) {
                passMode = 1;
            }
        }
        if (scoEnabled)
            passMode = 1;
        if (audioManager.isMusicActive()) {
            audioFocusRequested = true;
            if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i("Audio", "Audio focus NOT granted");
            }
        }
        speechService.speak(msg, passMode);
    }

    /**
     * Builds the opening announcement and starts the first speak-and-listen cycle. The microphone
     * permission is checked here because recognition follows the speech. Code 201 runs this again
     * after a grant.
     */
    private Runnable readRunnable = new Runnable() {
        @Override
        public void run() {
            Functions.screenBusy = true;
            if (Build.VERSION.SDK_INT > 22) {
                int hasPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 201);
                    return;
                }
            }
            speechStarted = true;
            String message = getString(R.string.say_readorreply);
            String newSmsPhrase = "", messageFromPhrase = "";
            // When the body is read automatically, the message counts as seen, so a cancel
            // broadcast goes out with the stored notification key.
            if (autoRead) {
                newSmsPhrase = messageBody + ". ";
                messageFromPhrase = newSmsPhrase;
                if (Build.VERSION.SDK_INT >= 20) {
                    final Intent intent = new Intent("com.brirozo.smskey");
                    intent.putExtra("action", "cancel");
                    intent.putExtra("key", Functions.smsNotificationKey);
                    sendBroadcast(intent);
                }
            }
            // Each phrase is made of a prefix, the name, ". ", the optional body plus ". ", and
            // then the read-or-reply prompt. For example, with no auto-read, newSmsPhrase is
            // sms_new + "1 5 5 5. " + say_readorreply.
            newSmsPhrase = getString(R.string.sms_new) + senderName + ". " + newSmsPhrase + message;
            messageFromPhrase = getString(R.string.say_messagefrom) + senderName + ". " + messageFromPhrase + message;
            String phrase = newSmsPhrase;
            if (checkLastMessage || autoRead) phrase = messageFromPhrase;
            // Clearing this means a replay, such as after "vrfix", does not read the body again or
            // cancel the notification again.
            autoRead = false;
            speak(phrase);
        }
    };

    /**
     * Focus changes are ignored.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    /**
     * The delayed reply launch used by openReply after releasing Bluetooth audio. The null catches
     * cover a progress dialog that was never shown.
     */
    private Runnable replyRunnable = new Runnable() {
        @Override
        public void run() {
            Intent loadReply = new Intent(context, SmsReply.class);
            loadReply.putExtra("number", senderNumber);
            loadReply.putExtra("contact", contactName);
            try {
                startActivity(loadReply);
            } catch (NullPointerException ignore) {
            }
            try {
                pdg.dismiss();
            } catch (NullPointerException ignore) {
            }
            replyLaunched = true;
            finish();
        }
    };

    /**
     * The deferred half of speak. It reads pendingSpeech and the Bluetooth state when it runs, not
     * when it was posted.
     */
    private Runnable speakRunnable = new Runnable() {
        @Override
        public void run() {
            int passMode = 0;
            if (!scoEnabled && fbtEnabled && headsetHelper != null) {
                if (headsetHelper.isConnected()) {
                    passMode = 1;
                }
            }
            if (scoEnabled)
                passMode = 1;
            if (audioManager.isMusicActive()) {
                audioFocusRequested = true;
                if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.i("Audio", "Audio focus NOT granted");
                }
            }
            speechService.speak(pendingSpeech, passMode);
        }
    };

    /**
     * Handles completion of speech
     */
    private BroadcastReceiver speechFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("ok")) {
                // An explicit failure shows the TTS error dialog and stops the cycle. A broadcast
                // without the "ok" extra is treated as success.
                if (!intent.getBooleanExtra("ok", true)) {
                    DialogFragment df = MessageDialog.newInstance(getString(R.string.error), getString(R.string.e_ttserror), true);
                    try {
                        df.show(getSupportFragmentManager(), getString(R.string.error));
                    } catch (Exception ignore) {
                    }
                    return;
                }
            }
            if (speechService != null)
                speechService.stopSpeaking();
            // pendingAction is not reset here, so "cancel_speech" keeps ending later cycles until
            // other code sets it again.
            if (pendingAction.equals("cancel_speech")) {
                speaking = false;
                return;
            }
            if (noMatchCount > maxNoMatch) {
                finish();
                return;
            }
            // Replays the whole announcement after 500 ms. handleRecognitionError has already
            // switched to the platform recognizer before setting this action.
            if (pendingAction.equals("vrfix")) {
                new Handler().postDelayed(readRunnable, 500);
                pendingAction = "";
                return;
            }
            startRecognition();
        }
    };

    /**
     * Turns a status broadcast into an action by its "result" code. Codes without a branch,
     * including a missing extra that defaults to 0, do nothing. Code 10 acts only when error is 1.
     */
    private BroadcastReceiver voiceResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int result = 0;
            ArrayList<String> data = null;
            int error = 0;
            if (intent.hasExtra("result"))
                result = intent.getIntExtra("result", 0);
            if (intent.hasExtra("error"))
                error = intent.getIntExtra("error", 0);
            if (intent.hasExtra("data"))
                data = intent.getStringArrayListExtra("data");
            if (result == 1)
                handleVoiceResults(data);
            if (result == 2)
                handleRecognitionError(error);
            if (result == 3)
                onDialogRequested();
            if (result == 4)
                switchToWarningDialog();
            if (result == 5)
                showRecognitionError();
            if (result == 6)
                showNoSpeechError();
            if (result == 10 && error == 1)
                showSettingsDialog();
        }
    };

    private void onDialogRequested() {
        // Marks that a dialog was requested. handleRecognitionError reads this for error code 7
        // and speaks the error text instead of a blank.
        ttsError = true;
        try {
            showDialog();
        } catch (Exception ignore) {
        }
    }

    /**
     * Replaces the speaking dialog with the progress dialog. Either step can fail when no dialog
     * exists, and the whole swap is then skipped.
     */
    private void switchToWarningDialog() {
        try {
            speakDialog.dismiss();
            showWarningDialog();
        } catch (Exception ignore) {
        }
    }

    private void showRecognitionError() {
        DialogFragment df = MessageDialog.newInstance(getString(R.string.error), getString(R.string.e_voicerecognition), false);
        // The fragment is not shown once the activity is finishing.
        if (!isFinishing()) {
            df.show(getSupportFragmentManager(), getString(R.string.error));
        }
    }

    private void showNoSpeechError() {
        Functions.showDialog(getString(R.string.error), getString(R.string.e_nospeech), context);
    }

    private void showSettingsDialog() {
        DialogFragment df = NotificationAccessDialogFragment.newInstance(1);
        try {
            df.show(getSupportFragmentManager(), getString(R.string.error));
        } catch (Exception ignore) {
        }
    }

    /**
     * Handles a failed recognition by closing the dialogs, counting the failure and speaking a
     * reply. The next step is then chosen by pendingAction when that speech ends.
     */
    private void handleRecognitionError(int error) {
        Toast.makeText(context, "Error code " + error, Toast.LENGTH_LONG).show();
        setStreamVolume(originalVolume);
        speaking = false;
        new Handler().postDelayed(dismissRunnable, 5);
        clearSpeakingFlag();
        // errorCount grows across cycles and is reset only in onResume. The offline check runs
        // first, so with no network the third error stops the cycle. With a network, the fourth
        // error switches to the platform recognizer.
        errorCount++;
        if (errorCount > 2 && !Functions.isNetworkConnected(context)) {
            pendingAction = "cancel_speech";
            speak(getString(R.string.say_nointernet));
            return;
        }
        if (errorCount > 3) {
            useGoogleRecognizer = true;
            pendingAction = "vrfix";
            speak(getString(R.string.e_vrfix));
            return;
        }
        switch (error) {
            case 1:
                speak(getString(R.string.say_notunderstand));
                break;
            case 2:
                pendingAction = "cancel_speech";
                speak(getString(R.string.say_nointernet));
                // Error 7 with a network spends a blank utterance, so the end of that speech
                // restarts listening without saying anything.
                break;
            case 7:
                if (Functions.isNetworkConnected(context)) {
                    if (ttsError) {
                        speak(getString(R.string.error));
                        return;
                    }
                    speak(" ");
                } else {
                    pendingAction = "cancel_speech";
                    speak(getString(R.string.say_nointernet));
                }
                break;
            case 8:
                speak(getString(R.string.error));
                break;
            default:
                speak(getString(R.string.say_again));
                break;
        }
    }

    /**
     * Creates intent and attempts recognition of voice input.
     */
    private void startRecognition() {
        if (useGoogleRecognizer) {
            String languageTag = Functions.getLanguageTag();
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languageTag);
            intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
            // Up to five alternatives are requested, and handleVoiceResults tries them in order
            // until one matches.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_title));
            try {
                startActivityForResult(intent, voiceRequestCode);
            } catch (ActivityNotFoundException e) {
                Functions.showDialog(getString(R.string.error), getString(R.string.e_nospeech), context);
            }
        } else {
            if (altOffline) {
                voiceController.setRecognizerOffline(true);
                voiceController.startRecognition();
                return;
            }
            if (offlineVoiceRecognition) {
                // The Bluetooth mode follows the same rule as in onResume, so recognition and
                // binding agree on the audio route.
                int mode = 0;
                if (scoEnabled || fbtEnabled) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        mode = 1;
                    }
                }
                voiceController.sendToOffline(2, mode);
            } else {
                voiceController.startRecognition();
            }
        }
    }

    /**
     * Handles results from Google recognizer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == voiceRequestCode && resultCode == RESULT_OK) {
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (thingsYouSaid.isEmpty()) {
                speak(getString(R.string.say_notrecognized));
                return;
            }
            handleVoiceResults(thingsYouSaid);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receive list of speech recognition matches and try to determine action to perform.
     */
    private void handleVoiceResults(ArrayList<String> thingsYouSaid) {
        setStreamVolume(originalVolume);
        new Handler().postDelayed(dismissRunnable, 5);
        // A null list is answered with "not recognized" but does not raise noMatchCount.
        if (thingsYouSaid == null) {
            speak(getString(R.string.say_notrecognized));
            return;
        }
        String vr_read1 = getString(R.string.vr_read1);
        String vr_read2 = getString(R.string.vr_read2);
        String vr_read3 = getString(R.string.vr_read3);
        String vr_read4 = getString(R.string.vr_read4);
        String vr_reply = getString(R.string.vr_reply);
        String vr_send = getString(R.string.vr_send1);
        String vr_cancel = getString(R.string.vr_cancel);
        for (int i = 0; i < thingsYouSaid.size(); i++) {
            // An exact "stop" ends the cycle without speaking, so no broadcast arrives and
            // recognition does not restart.
            if (thingsYouSaid.get(i).equalsIgnoreCase("stop")) return;
            // Each alternative is scanned word by word first. For example, "please read it"
            // matches if "read" equals one of the read words, and the matching word's action runs
            // at once.
            String[] spokenWords = thingsYouSaid.get(i).split(" ");
            for (String text : spokenWords) {
                if (text.equalsIgnoreCase(vr_read1) || text.equalsIgnoreCase(vr_read2) || text.equalsIgnoreCase(vr_read3) || text.equalsIgnoreCase(vr_read4)) {
                    noMatchCount = 0;
                    if (Build.VERSION.SDK_INT >= 20) {
                        final Intent intent = new Intent("com.brirozo.smskey");
                        intent.putExtra("action", "cancel");
                        intent.putExtra("key", Functions.smsNotificationKey);
                        sendBroadcast(intent);
                    }
                    // The body is followed by the prompt again, so recognition restarts after it
                    // unless pendingAction says otherwise.
                    speak(messageBody + getString(R.string.say_readorreply));
                    return;
                }
                if (text.equalsIgnoreCase(vr_reply) || text.equalsIgnoreCase(vr_send)) {
                    openReply();
                    return;
                }
                if (text.equalsIgnoreCase(vr_cancel)) {
                    finish();
                    return;
                }
            }
            // No word matched, so try the full phrase
            if (thingsYouSaid.get(i).equalsIgnoreCase(vr_read1) || thingsYouSaid.get(i).equalsIgnoreCase(vr_read2) || thingsYouSaid.get(i).equalsIgnoreCase(vr_read3) || thingsYouSaid.get(i).equalsIgnoreCase(vr_read4)) {
                noMatchCount = 0;
                if (Build.VERSION.SDK_INT >= 20) {
                    final Intent intent = new Intent("com.brirozo.smskey");
                    intent.putExtra("action", "cancel");
                    intent.putExtra("key", Functions.smsNotificationKey);
                    sendBroadcast(intent);
                }
                speak(messageBody + getString(R.string.say_readorreply));
                return;
            }
            if (thingsYouSaid.get(i).equalsIgnoreCase(vr_reply) || thingsYouSaid.get(i).equalsIgnoreCase(vr_send)) {
                openReply();
                return;
            }
            if (thingsYouSaid.get(i).equalsIgnoreCase(vr_cancel)) {
                finish();
                return;
            }
        }
        // If we get here, nothing matched
        noMatchCount++;
        speak(getString(R.string.say_notrecognized));
    }

    /**
     * Sets the music stream volume; shows the settings dialog if the change is refused.
     */
    private void setStreamVolume(int value) {
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT > 22) {
                showSettingsDialog();
            }
        }
    }

    /**
     * Resets the speaking flag.
     */
    private void clearSpeakingFlag() {
        speaking = false;
    }

    @SuppressLint("Recycle")
    private void showDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog" + dialogCounter);
        if (prev != null) {
            ft.remove(prev);
            speakDialog.dismiss();
        }
        // The field is replaced so that dismissRunnable and switchToWarningDialog always act on
        // the newest speaking dialog.
        speakDialog = null;
        ft.addToBackStack(null);
        dialogCounter++;
        speakDialog = new SpeakDialog();
        speakDialog.show(getSupportFragmentManager(), "dialog" + dialogCounter);
    }

    @SuppressLint("Recycle")
    private void showWarningDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("wdialog" + dialogCounter);
        if (prev != null) {
            ft.remove(prev);
            pdg.dismiss();
        }
        pdg = null;
        ft.addToBackStack(null);
        dialogCounter++;
        pdg = new ProgressDialog2();
        pdg.show(getSupportFragmentManager(), "wdialog" + dialogCounter);
    }

    /**
     * Closes both dialogs after a recognition result or error. Each close is guarded separately,
     * since either dialog may never have been created or may already be closed.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                pdg.dismiss();
            } catch (Exception ignore) {
            }
            try {
                speakDialog.dismiss();
            } catch (Exception ignore) {
            }
        }
    };

    /**
     * Connects the bound SpeechService to this activity. serviceBound stops onResume from binding
     * twice, and onPause clears it after unbinding.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            SpeechService.SpeechBinder speechBinder = (SpeechService.SpeechBinder) binder;
            speechService = speechBinder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            speechService = null;
        }
    };

    /**
     * Headset listener with no extra actions of its own.
     */
    private class HeadsetHelper extends Announcer {
        public HeadsetHelper(Context context) {
            super(context);
        }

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
