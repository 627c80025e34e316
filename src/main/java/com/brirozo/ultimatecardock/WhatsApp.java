/*
 * Shows an incoming chat notification on a screen that turns on over the lock screen, speaks it
 * aloud and then takes spoken commands to read, reply, play or dismiss. onCreate reads the
 * settings and intent extras, sets the music volume and posts startSpeechRunnable. speak() hands
 * text to the bound SpeechService; each "SpeechFinished" broadcast then either stops, finishes,
 * restarts the announcement or calls listen(). Recognition results arrive through onActivityResult
 * or the "com.brirozo.vrResult" broadcast and go to handleVoiceResults or onRecognitionError.
 * pendingAction, retryCount and errorCount carry state between these steps, and onResume binds
 * services and receivers that onPause releases.
 */
package com.brirozo.ultimatecardock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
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
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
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
 * Lifecycle: onCreate prepares state and audio, onResume binds the speech and recognition services
 * and registers both receivers, and onPause undoes all of that and restores the music volume.
 */
public class WhatsApp extends FragmentActivity {
    private String message;
    private String contactName;
    private String phoneNumber;
    /**
     * Music-stream volume used while speaking; speak() and the error paths set it again before
     * each utterance.
     */
    private int normalVolume;
    /**
     * Music volume read at creation; onPause writes it back even when onCreate raised it from zero
     * or to the configured percentage.
     */
    private int originalVolume;
    private AudioManager audioManager;
    /**
     * Set when music was playing at start or at a speak call; onPause abandons audio focus only
     * when it is true.
     */
    private boolean musicWasActive;
    public SpeechService speechService;
    public boolean serviceBound;
    private Context context;
    private long startTime;
    /**
     * True between a full onResume and the matching onPause, so a repeated onResume does not bind
     * services or register receivers a second time.
     */
    private boolean resumed;
    public boolean pauseMusic;
    public boolean useBluetooth;
    public boolean useSco;
    public boolean voiceDialogShown;
    public boolean useGoogleRecognizer;
    public boolean offlineRecognition;
    public boolean altOfflineEngine;
    public boolean voiceMessage;

    /**
     * Tells speechFinishedReceiver what to do once speech ends: "cancel_speech" stops without
     * listening, "vrfix" restarts the announcement, and any other value starts listening.
     */
    private String pendingAction;
    private String speechText;
    private String packageName;
    /**
     * Count of unrecognised replies in a row; above maxRetries, speak() says the cancelled text
     * and the next speech-finished broadcast finishes the activity.
     */
    private int retryCount;
    /**
     * Count of recognizer errors since the last resume; it decides when onRecognitionError
     * switches to the no-internet or recognizer-fix message.
     */
    private int errorCount;
    private int maxRetries;
    /**
     * Milliseconds to wait before speaking, giving a Bluetooth route time to open; 0 makes speak()
     * talk at once.
     */
    private int btDelay;
    /**
     * Blocks the Read button from starting a second announcement while one is pending; speak()
     * clears it at the start of each call.
     */
    private boolean speechBusy;
    /**
     * Suffix for dialog fragment tags, raised before every speak or waiting dialog so each one
     * gets a new tag.
     */
    private int dialogCounter;
    /**
     * Request code for the system speech recognizer activity, matched in onActivityResult.
     */
    private int voiceRequestCode;
    /**
     * Reply id from the "replyID" extra; any value above zero sends reply() to SmsReply instead of
     * the messaging app.
     */
    private int replyId;
    /**
     * Set when handing off to SmsReply so that onPause does not ask the remote to start again.
     */
    private boolean replying;
    /**
     * When true, the first announcement includes the message body; startSpeechRunnable clears it
     * so later announcements do not.
     */
    private boolean autoRead;
    private ProgressDialog2 waitingDialog;
    private SpeakDialog speechDialog;
    private VoiceServiceConnector voiceController;
    /**
     * Bluetooth audio session, created only when Bluetooth output is on and SCO is off; onPause
     * stops it and sets it to null so onResume can make a new one.
     */
    BluetoothScoSession bluetoothSession;
    /**
     * Pending intent taken from the extras for a voice message; playVoiceMessage sends it.
     */
    private PendingIntent voiceMessageIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empty strings rather than null, so the equals calls and the string concatenation further
        // down need no null checks.
        message = "";
        contactName = "";
        pendingAction = "";
        phoneNumber = "";
        speechText = "";
        packageName = "";
        retryCount = 0;
        errorCount = 0;
        maxRetries = 4;
        // Overwritten a few lines below by the "btDelay" preference, which defaults to 800.
        btDelay = 1000;
        speechBusy = false;
        dialogCounter = 0;
        voiceRequestCode = 1001;
        replyId = 0;
        replying = false;
        // These flags let the notification screen appear and stay lit over the keyguard without
        // the user unlocking the device.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.whatsapp);

        context = this;

        voiceController = new VoiceServiceConnector(context);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean audioCheck = settings.getBoolean("set_audio_check", false);
        pauseMusic = settings.getBoolean("set_pausemusic", false);
        useBluetooth = settings.getBoolean("set_fbt", false);
        useSco = settings.getBoolean("set_sco", false);
        btDelay = settings.getInt("btDelay", 800);
        useGoogleRecognizer = settings.getBoolean("recognizeGoogle", false);
        offlineRecognition = settings.getBoolean("set_vrOffline", false);
        altOfflineEngine = settings.getBoolean("set_altOffline", false);

        // The alternate offline engine is only used when its package is installed; otherwise the
        // normal offline or online path is chosen in listen().
        if(altOfflineEngine && !Functions.isPackageInstalled("com.brirozo.ucdoffline",
                this)) {
            altOfflineEngine = false;
        }

        // SCO is handled by voiceController.bindSco in onResume, so the Bluetooth session is
        // started only for the non-SCO Bluetooth option.
        if(!useSco && useBluetooth) {
            bluetoothSession = new BluetoothScoSession(this);
            bluetoothSession.start();
        }

        //get audio manager
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        //remember the original music volume
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        normalVolume = originalVolume;

        // A muted music stream would make the announcement silent, so the volume is raised to 5
        // for the session while originalVolume keeps the 0 for onPause.
        if(originalVolume == 0) {
            normalVolume = 5;
            setVolume(normalVolume);

        }


        // The setting is a percentage of the maximum; for example with a maximum of 15 and a
        // setting of 60 the volume becomes round(15 / 100.0 * 60) = 9.
        if(audioCheck && normalVolume > 0) {
            int volumePercentage = (int) Math.round(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    / 100.0 * settings.getInt("set_selected_audio", getResources().getInteger(R.integer.set_selected_audio)));
            setVolume(volumePercentage);
            normalVolume = volumePercentage;
        }

        // Transient focus asks other players to pause while the announcement plays; failure is
        // only logged and speech goes ahead.
        if (audioManager.isMusicActive()) {
            musicWasActive = true;
            int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i("Audio", "Audio focus NOT granted");
            }
        }

        Intent startIntent = getIntent();
        if(startIntent.hasExtra("contactName")) {
            contactName = startIntent.getStringExtra("contactName");
        }

        if(startIntent.hasExtra("msg")) {
            // Read as a CharSequence and turned into a String, so styled notification text keeps
            // only its characters.
            message = startIntent.getCharSequenceExtra("msg").toString();
        }

        if(startIntent.hasExtra("whatsAppNo")) {
            phoneNumber = startIntent.getStringExtra("whatsAppNo");
        }

        if(startIntent.hasExtra("autoread")) {
            autoRead = startIntent.getBooleanExtra("autoread", false);
        }

        if(startIntent.hasExtra("pack")) {
            packageName = startIntent.getStringExtra("pack");
        }

        if(startIntent.hasExtra("replyID")) {
            replyId = startIntent.getIntExtra("replyID", 0);
        }

        // Only for this package the phone number is looked up in the contacts, and a voice message
        // switches the announcement and commands to play or cancel.
        if(packageName.equals("com.whatsapp")) {
            //get phone number
            loadWhatsAppNumber();

            voiceMessage = startIntent.getBooleanExtra("voicemessage", false);

            if(voiceMessage) {
                voiceMessageIntent = startIntent.getParcelableExtra("pendingIntent");
            }
        }

        setupViews();
        // The announcement waits 900 ms, giving onResume time to bind SpeechService; speak()
        // returns silently while speechService is still null.
        new Handler().postDelayed(startSpeechRunnable, 900);
        // Recorded so onPause can ignore a pause that comes within 500 ms of creation.
        startTime = System.currentTimeMillis();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the setup when the window already has focus or setup already ran, which avoids
        // double registration of the receivers.
        if(hasWindowFocus() || resumed) {
            return;
        }

        Functions.markDocked();

        // Makes a new Bluetooth session when a previous onPause stopped it and set it to null.
        if(!useSco && useBluetooth && bluetoothSession == null) {
            bluetoothSession = new BluetoothScoSession(this);
            bluetoothSession.start();
        }
        if(Functions.remoteStarted) {
            Functions.requestRemoteStop(this);
        }

        if(useSco) {
            voiceController.bindSco();
        }

        // The offline service gets a flag of 1 when Bluetooth is in use and the adapter is on,
        // else 0; if binding fails, offlineRecognition becomes false and the online recognizer is
        // bound below.
        if(offlineRecognition && !altOfflineEngine) {

            int bluetoothOn = 0;

            if (useSco || useBluetooth) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    bluetoothOn = 1;
                }
            }

            offlineRecognition = voiceController.bindOfflineService(bluetoothOn);

        }

        // The online recognizer is bound whenever built-in offline recognition is not in use,
        // including for the alternate offline engine.
        if(!offlineRecognition || altOfflineEngine) {
            voiceController.bindRecognizer();
        }

        Intent intent = new Intent(context, SpeechService.class);

        if (!serviceBound && serviceConnection != null) {
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Both receivers are registered here and unregistered in onPause; SpeechService ends each
        // utterance with "SpeechFinished", and the recognizer reports through
        // "com.brirozo.vrResult".
        registerReceiver(speechFinishedReceiver, new IntentFilter("SpeechFinished"));
        registerReceiver(recognizerResultReceiver, new IntentFilter("com.brirozo.vrResult"));
        // Counters start again on each resume, so errors from an earlier session do not lead
        // straight to the cancel or fix messages.
        retryCount = 0;
        errorCount = 0;
        Functions.screenBusy = true;
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // A pause within 500 ms of creation, such as one caused by the screen-on and keyguard
        // flags, keeps the services and receivers; resumed stays true so onResume does not repeat
        // the setup.
        if(System.currentTimeMillis() - startTime < 500 && !isFinishing()) {
            return;
        }
        resumed = false;

        Functions.markUndocked();

        // Unregistering fails if registration never happened, so the exception is ignored.
        try {
            unregisterReceiver(speechFinishedReceiver);
            unregisterReceiver(recognizerResultReceiver);
        } catch(Exception ignored) {

        }

        resetSpeechBusy();

        if(speechService != null) {
            speechService.stopSpeaking();
        }

        if (musicWasActive) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        Functions.screenBusy = false;

        if(!useSco && useBluetooth && bluetoothSession != null) {
            //stop the bluetooth audio session
            bluetoothSession.stop();
            bluetoothSession = null;
        }

        voiceController.unbindAll();

        // unbindService throws when nothing is bound, so failure is ignored and serviceBound is
        // cleared either way.
        if(serviceConnection != null) {
            try {
                unbindService(serviceConnection);
            } catch (Exception ignored) {

            }
            serviceBound = false;
        }

        if(useSco) {
            voiceController.unbindSco();
        }

        //restore original music volume
        setVolume(originalVolume);

        // Asks the remote to start again unless control is going to SmsReply.
        if(!replying && Functions.remoteActive) {
            Functions.requestRemoteStart(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again for the new configuration, so setupViews must reattach the
        // texts, icons and click listeners.
        setContentView(R.layout.whatsapp);
        setupViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 201 is the microphone request from startSpeechRunnable; when granted, the
            // announcement is posted again after 200 ms.
            case 201: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Handler().postDelayed(startSpeechRunnable, 200);
                } else {
                    Functions.showDialog(getString(R.string.perm_denied),
                            getString(R.string.perm_mic), context);
                }
                return;
            }

            // 202 is the contacts request from loadWhatsAppNumber; when granted, the lookup runs
            // again, and a refusal leaves phoneNumber empty.
            case 202: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadWhatsAppNumber();
                }
                return;
            }
        }
    }

    private void setupViews() {
        TextView person = (TextView) findViewById(R.id.from);
        TextView msg = (TextView) findViewById(R.id.message);
        person.setTypeface(Functions.lightTypeface);
        msg.setTypeface(Functions.lightTypeface);
        ImageView btnRead = (ImageView) findViewById(R.id.btnRead);
        ImageView btnReply = (ImageView) findViewById(R.id.btnReply);
        ImageView btnCancel = (ImageView) findViewById(R.id.btnCancel);

        // The reply button shows the icon of the messaging package named in the "pack" extra;
        // other packages keep the layout's default image.
        if(packageName.equals("jp.naver.line.android")) {
            btnReply.setImageResource(R.drawable.line);
        }

        if(packageName.equals("com.kakao.talk")) {
            btnReply.setImageResource(R.drawable.kakao);
        }

        if(packageName.equals("com.facebook.orca")) {
            btnReply.setImageResource(R.drawable.im_fb);
        }

        if(packageName.equals("org.telegram.messenger")) {
            btnReply.setImageResource(R.drawable.telegram);
        }

        if(packageName.equals("ch.threema.app")) {
            btnReply.setImageResource(R.drawable.threema);
        }

        if(packageName.equals("com.tencent.mm")) {
            btnReply.setImageResource(R.drawable.wechat);
        }

        person.setText(contactName);
        msg.setText(message);
        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (speechBusy) {
                    return;
                }

                // pendingAction "cancel_speech" makes the speech-finished broadcast stop after
                // reading instead of starting recognition.
                speechBusy = true;
                pendingAction = "cancel_speech";
                speak(message);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reply();
            }
        });
    }

    /**
     * The activity finishes whether or not the pending intent was present or could be sent.
     */
    private void playVoiceMessage() {
        if(voiceMessageIntent != null) {
            try {
                voiceMessageIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

        finish();
    }

    private void reply() {
        // A positive replyId passes the conversation to SmsReply with the reply id and package;
        // the flag set here stops onPause from restarting the remote.
        if(replyId > 0) {
            replying = true;
            Intent i = new Intent(context, SmsReply.class);
            i.putExtra("number", contactName);
            i.putExtra("contact", contactName);
            i.putExtra("replyID", replyId);
            i.putExtra("pack", packageName);
            startActivity(i);
            finish();
        } else {
            // These packages are opened with their launch intent only, with no contact or number
            // passed.
            if (packageName.equals("jp.naver.line.android") ||
                    packageName.equals("com.kakao.talk") ||
                    packageName.equals("com.facebook.orca") ||
                    packageName.equals("org.telegram.messenger") ||
                    packageName.equals("ch.threema.app") ||
                    packageName.equals("com.tencent.mm") ||
                    packageName.equals("com.bbm") ||
                    packageName.equals("com.skype.raider")) {
                startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
                finish();
                return;
            }
            // Other packages get an SENDTO "smsto:" intent with the looked-up phone number,
            // limited to that package; if no activity matches, an error dialog is shown and the
            // activity still finishes.
            Uri smsToUri = Uri.parse("smsto:" + phoneNumber);
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
            intent.setPackage(packageName);
            intent.putExtra("chat", true);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Functions.showDialog(getString(R.string.e_oops), getString(R.string.e_noactivity), context);
            }
            finish();
        }
    }

    /**
     * Reads the first contact-data row whose display name equals contactName and whose MIME type
     * is the chat app's profile type, and stores its DATA3 column in phoneNumber; with no match
     * phoneNumber stays unchanged.
     */
    private void loadWhatsAppNumber() {
        //get phone number
        if (Build.VERSION.SDK_INT > 22 && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 202);
            return;
        }

        String[] projection = new String[] {
                ContactsContract.Data.DATA3
        };

        Cursor cursor = getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ? AND " +
                        ContactsContract.Data.MIMETYPE + " = ? ",
                new String[]{contactName, "vnd.android.cursor.item/vnd.com.whatsapp.profile"},
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                phoneNumber = cursor.getString(0);
            }
            cursor.close();
        }
    }

    /**
     * Speaks text through SpeechService, either after btDelay via speakRunnable or at once; the
     * speech-finished broadcast then drives the next step.
     */
    private void speak(final String text) {
        resetSpeechBusy();
        setVolume(normalVolume);
        if(speechService == null) {
            return;
        }

        String speech = text;
        // After more than maxRetries failed tries the cancelled text is spoken instead; with
        // maxRetries 4, the fifth miss in a row gives retryCount 5 and triggers this.
        if (retryCount > maxRetries) {
            speech = getResources().getString(R.string.say_cancelled);
        }

        if (btDelay > 0) {
            // Kept in a field because speakRunnable reads it when it runs after the delay.
            speechText = speech;
            new Handler().postDelayed(speakRunnable, btDelay);
        } else {
            // Stream 1 is passed when audio goes out over SCO or a connected Bluetooth session,
            // else 0; speakRunnable makes the same choice.
            int stream = 0;
            if(!useSco && useBluetooth && bluetoothSession != null && bluetoothSession.isConnected()) {
                stream = 1;
            }
            if(useSco) {
                stream = 1;
            }
            if (audioManager.isMusicActive()) {
                musicWasActive = true;
                int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.i("Audio", "Audio focus NOT granted");
                }
            }

            speechService.speak(speech, stream);
        }
    }

    /**
     * Called when the recognizer reports that it started listening; voiceDialogShown later tells
     * onRecognitionError code 7 whether the user saw a prompt.
     */
    private void onListeningStarted() {
        voiceDialogShown = true;
        try {
            showSpeakDialog();
        } catch(Exception ignored) {

        }
    }

    /**
     * Replaces the speak dialog with a waiting dialog while the recognizer processes audio;
     * failures, for example when no speak dialog exists yet, are ignored.
     */
    private void onSpeechEnded() {
        try {
            speechDialog.dismiss();
            showWaitingDialog();
        } catch(Exception ignored) {

        }
    }

    private void showRecognitionError() {
        String errorText = getResources().getString(R.string.e_voicerecognition);
        DialogFragment newFragment = MessageDialog.newInstance(getResources().getString(R.string.error), errorText, false);
        if(!isFinishing()) {
            newFragment.show(getSupportFragmentManager(), getResources().getString(R.string.error));
        }
    }

    private void showNoSpeechError() {
        String errorText = getResources().getString(R.string.e_nospeech);
        Functions.showDialog(getResources().getString(R.string.error), errorText, context);
    }


    /**
     * Speaks a message chosen by the error count and code, and the speech-finished broadcast that
     * follows either stops or listens again.
     */
    private void onRecognitionError(int errorcode) {
        Toast.makeText(context, "Error code " + errorcode, Toast.LENGTH_LONG).show();
        setVolume(normalVolume);
        speechBusy = false;
        // Dialogs are dismissed through a 5 ms post instead of directly.
        new Handler().postDelayed(dismissDialogsRunnable, 5);
        resetSpeechBusy();
        errorCount++;
        // Network loss wins first: on the third error without a connection the no-internet text is
        // spoken with "cancel_speech", so listening stops.
        if (errorCount > 2 && !Functions.isNetworkConnected(context)) {
            String error = getResources().getString(R.string.say_nointernet);
            pendingAction = "cancel_speech";
            speak(error);
            return;
        } else if (errorCount > 3) {
            useGoogleRecognizer = true;
            String error = getResources().getString(R.string.e_vrfix);
            pendingAction = "vrfix";
            speak(error);
            return;
        }
        String error = "";
        switch(errorcode)
        {
            case 1:
                error = getResources().getString(R.string.say_notunderstand);
                speak(error);
                break;
            case 2:
                error = getResources().getString(R.string.say_nointernet);
                pendingAction = "cancel_speech";
                speak(error);
                break;
            // Code 7 with a connection and no listening prompt shown speaks a single space, which
            // only triggers the speech-finished broadcast so listening starts again.
            case 7:
                if (Functions.isNetworkConnected(context)) {
                    if(voiceDialogShown) {
                        error = getResources().getString(R.string.error);
                    } else {
                        speak(" ");
                        return;
                    }
                } else {
                    error = getResources().getString(R.string.say_nointernet);
                    pendingAction = "cancel_speech";
                }
                speak(error);
                break;
            case 8:
                error = getResources().getString(R.string.error);
                speak(error);
                break;

            default:
                error = getResources().getString(R.string.say_again);
                speak(error);
        }
    }

    private void showNotificationAccessDialog() {
        DialogFragment newFragment = NotificationAccessDialogFragment.newInstance(1);
        try {
            newFragment.show(getSupportFragmentManager(), getString(R.string.error));
        } catch (Exception ignored) {

        }
    }

    /**
     * Starts one recognition attempt: the system recognizer activity when useGoogleRecognizer is
     * set, else the alternate offline engine, the built-in offline service or the online
     * recognizer through voiceController.
     */
    private void listen() {
        if (useGoogleRecognizer) {
            String language = Functions.getLanguageTag();
            Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            voiceIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
            voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,language);

            voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
            voiceIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
            // Up to five candidate phrases come back, and handleVoiceResults checks each one in
            // order.
            voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT,getResources().getString(R.string.speak_title));
            try {
                startActivityForResult(voiceIntent, voiceRequestCode);
            } catch (ActivityNotFoundException c) {
                Functions.showDialog(getResources().getString(R.string.error), getResources().getString(R.string.e_nospeech), context);
            }
        } else {
            if (altOfflineEngine) {
                voiceController.setRecognizerOffline(true);
                voiceController.startRecognition();
            } else if (offlineRecognition) {
                // Message 2 to the offline service starts recognition; the second argument is 1
                // when Bluetooth is in use and its adapter is on, else 0.
                int bluetoothOn = 0;
                if (useSco || useBluetooth) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        bluetoothOn = 1;
                    }
                }
                voiceController.sendToOffline(2, bluetoothOn);
            } else {
                voiceController.startRecognition();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the recognizer activity is handled; a cancelled one falls
        // through without speaking, so no further listen happens.
        if (requestCode == voiceRequestCode && resultCode == RESULT_OK) {

            ArrayList<String> voiceResults= data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (voiceResults.isEmpty()) {
                String error = getResources().getString(R.string.say_notrecognized);
                speak(error);
                return;
            } else {
                handleVoiceResults(voiceResults);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Matches each candidate against the localized command words; the first match in candidate
     * order acts and returns, and with no match retryCount grows and the not-recognized text is
     * spoken, which leads to another listen.
     */
    private void handleVoiceResults(ArrayList<String> voiceResults) {
        setVolume(normalVolume);
        new Handler().postDelayed(dismissDialogsRunnable, 500);
        String read1 = getString(R.string.vr_read1);
        String read2 = getString(R.string.vr_read2);
        String read3 = getString(R.string.vr_read3);
        String read4 = getString(R.string.vr_read4);
        String reply = getString(R.string.vr_reply);
        String send = getString(R.string.vr_send1);
        String cancel = getString(R.string.vr_cancel);
        String play = getString(R.string.vr_play);
        for (int i = 0; i < voiceResults.size(); i++) {

            // In voice-message mode only whole phrases equal to the cancel or play word count.
            if(voiceMessage) {
                if (voiceResults.get(i).equalsIgnoreCase(cancel)) {
                    finish();
                    return;
                }

                if (voiceResults.get(i).equalsIgnoreCase(play)) {
                    playVoiceMessage();
                    return;
                }
            } else {

                // Each word of a phrase is checked alone, so "please read it" matches a read word;
                // the whole-phrase checks below then catch command words that contain spaces.
                String[] strToArray = voiceResults.get(i).split(" ");
                for (String s : strToArray) {
                    if (s.equalsIgnoreCase(read1) || s.equalsIgnoreCase(read2) || s.equalsIgnoreCase(read3) || s.equalsIgnoreCase(read4)) {
                        retryCount = 0;
                        // The body is followed by the read-or-reply prompt, and the finished
                        // broadcast listens again for a command; retryCount restarts at zero
                        // because a command was understood.
                        speak(message + getResources().getString(R.string.say_readorreply));
                        return;
                    }

                    if(s.equalsIgnoreCase(reply) || s.equalsIgnoreCase(send)) {
                        reply();
                        return;
                    }

                    if(s.equalsIgnoreCase(cancel)) {
                        finish();
                        return;
                    }
                }

                if (voiceResults.get(i).equalsIgnoreCase(read1) || voiceResults.get(i).equalsIgnoreCase(read2) || voiceResults.get(i).equalsIgnoreCase(read3) || voiceResults.get(i).equalsIgnoreCase(read4)) {
                    retryCount = 0;
                    speak(message + getResources().getString(R.string.say_readorreply));
                    return;
                }

                if (voiceResults.get(i).equalsIgnoreCase(reply) || voiceResults.get(i).equalsIgnoreCase(send)) {
                    reply();
                    return;
                }

                if (voiceResults.get(i).equalsIgnoreCase(cancel)) {
                    finish();
                    return;
                }

            }
        }

        retryCount = retryCount + 1;
        String error = getResources().getString(R.string.say_notrecognized);
        speak(error);
    }

    private void resetSpeechBusy() {
        speechBusy = false;
    }

    //announces the message and asks for a command
    private Runnable startSpeechRunnable = new Runnable() {
        @Override
        public void run() {
            Functions.screenBusy = true;
            // Without microphone permission on API 23 and later, the permission is requested and
            // this runnable is posted again from onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT > 22 && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 201);
                return;
            }
            String readorreply = getResources().getString(R.string.say_readorreply);
            String introFirst = "";
            // Includes the body only in the first announcement; for example an autoread message
            // "Hi" from Ann gives the message-from text, "Ann. Hi. " and then the read-or-reply
            // prompt.
            if(autoRead) {
                introFirst = message + ". ";
                autoRead = false;
            }
            String intro = getString(R.string.say_messagefrom) + contactName + ". " + introFirst + readorreply;

            if (packageName.equals("com.whatsapp")) {
                intro = getString(R.string.new_whatsapp) + contactName + ". " + introFirst + readorreply;
                // A voice message has no text to read, so the announcement names the sender and
                // asks to play or cancel.
                if (voiceMessage) {
                    intro = getString(R.string.new_whatsapp_voice) + contactName + getString(R.string.say_playorcancel);
                }
            }

            speak(intro);
        }
    };

    //speaks speechText, run after btDelay
    private Runnable speakRunnable = new Runnable() {
        @Override
        public void run() {
            int stream = 0;
            if(!useSco && useBluetooth && bluetoothSession != null && bluetoothSession.isConnected()) {
                stream = 1;
            }
            if(useSco) {
                stream = 1;
            }
            if (audioManager.isMusicActive()) {
                musicWasActive = true;
                int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.i("Audio", "Audio focus NOT granted");
                }
            }
            // Uses speechService with no null check; speak() checks it before posting this
            // runnable, but onPause can unbind in between.
            speechService.speak(speechText, stream);
        }
    };

    //dismisses the waiting and speak dialogs
    private Runnable dismissDialogsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                waitingDialog.dismiss();
            } catch(Exception ignored) {

            }

            try {
                speechDialog.dismiss();
            } catch(Exception ignored) {

            }
        }
    };

    /**
     * Passed to requestAudioFocus and abandonAudioFocus; focus changes are ignored.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    @SuppressLint("Recycle")
    private void showSpeakDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog" + dialogCounter);
        if (prev != null) {
            ft.remove(prev);
            speechDialog.dismiss();
        }

        speechDialog = null;
        ft.addToBackStack(null);

        dialogCounter++;

        // Create and show the dialog.
        speechDialog = new SpeakDialog();
        speechDialog.show(getSupportFragmentManager(), "dialog" + dialogCounter);
    }

    @SuppressLint("Recycle")
    private void showWaitingDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("wdialog" + dialogCounter);
        if (prev != null) {
            ft.remove(prev);
            waitingDialog.dismiss();
        }

        waitingDialog = null;
        ft.addToBackStack(null);

        dialogCounter++;

        // Create and show the dialog.
        waitingDialog = new ProgressDialog2();
        waitingDialog.show(getSupportFragmentManager(), "wdialog" + dialogCounter);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Until this callback runs speechService is null and speak() does nothing, which is why
        // the first announcement is posted with a delay.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            SpeechService.SpeechBinder speechBinder = (SpeechService.SpeechBinder) binder;
            speechService = speechBinder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            speechService = null;
        }
    };

    private BroadcastReceiver speechFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An "ok" extra of false means text-to-speech failed; an error dialog is shown and
            // listening does not start.
            if(intent.hasExtra("ok")) {
                if(!intent.getBooleanExtra("ok", true)) {
                    String errorText = getResources().getString(R.string.e_ttserror);
                    DialogFragment newFragment = MessageDialog.newInstance(getResources().getString(R.string.error), errorText, true);
                    try {
                        newFragment.show(getSupportFragmentManager(), getResources().getString(R.string.error));
                    } catch(Exception ignored) {

                    }

                    return;
                }
            }

            // Stops any speech still playing before acting on pendingAction.
            if (speechService != null) {
                speechService.stopSpeaking();
            }

            // Checked before the retry limit, so a read or no-internet message ends the cycle
            // without finishing the activity.
            if (pendingAction.equals("cancel_speech")) {
                speechBusy = false;
                return;
            }

            if (retryCount > maxRetries) {
                finish();
                return;
            }

            // Clears pendingAction so the restarted announcement ends in listening, and
            // re-announces after 500 ms.
            if (pendingAction.equals("vrfix")) {
                new Handler().postDelayed(startSpeechRunnable, 500);
                pendingAction = "";
                return;
            }

            listen();
        }
    };

    /**
     * Decodes the recognizer's status code: 1 results, 2 error with code, 3 listening started, 4
     * speech ended, 5 and 6 error dialogs, 10 with error 1 notification access needed.
     */
    private BroadcastReceiver recognizerResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int result = 0;
            int error_code = 0;
            // Stays null when the "data" extra is missing.
            ArrayList<String> results = null;
            if(intent.hasExtra("result")) {
                result = intent.getIntExtra("result", 0);
            }

            if(intent.hasExtra("error")) {
                error_code = intent.getIntExtra("error", 0);
            }

            if(intent.hasExtra("data")) {
                results = intent.getStringArrayListExtra("data");
            }

            if (result == 1) {
                handleVoiceResults(results);
            }

            if (result == 2) {
                onRecognitionError(error_code);
            }

            if (result == 3) {
                onListeningStarted();
            }

            if (result == 4) {
                onSpeechEnded();
            }

            if (result == 5) {
                showRecognitionError();
            }

            if (result == 6) {
                showNoSpeechError();
            }

            if(result == 10) {
                if(error_code == 1) {
                    showNotificationAccessDialog();
                }
            }
        }
    };

    /**
     * Sets the music stream volume without showing the system volume UI; on API 23 and later a
     * SecurityException, such as when Do Not Disturb blocks the change, opens the notification
     * access dialog.
     */
    private void setVolume(int volume) {
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT > 22) {
                showNotificationAccessDialog();
            }
        }
    }

    /**
     * Announcer subclass used only to hold a Bluetooth audio route open while this screen is
     * resumed; its connection callbacks do nothing, and speak() asks isConnected directly.
     */
    private class BluetoothScoSession extends Announcer {

        public BluetoothScoSession(Context context) {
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
