/*
 * Shows an incoming email notice on a docked screen, reads it aloud through a bound speech
 * service, then listens for a spoken read, reply or cancel command. onCreate sets the music
 * volume, takes the sender, body, source package and reply id from the launching intent, and posts
 * the first announcement. onResume binds the speech service and a recognizer and registers two
 * broadcast receivers; onPause undoes this and restores the launch volume. Each time speech
 * finishes, speechFinishedReceiver uses pendingAction and the counters to decide whether to stop,
 * re-read or listen. Recognition outcomes arrive through the com.brirozo.vrResult broadcast or
 * onActivityResult and lead to a re-read, a reply screen, the mail app, or closing.
 */
package com.brirozo.ultimatecardock;

import android.Manifest;
import android.annotation.SuppressLint;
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

import java.text.BreakIterator;
import java.util.ArrayList;

/**
 * Setup in onResume and teardown in onPause run as a pair, guarded by the resumed flag.
 */
public class Gmail extends FragmentActivity {

    /**
     * Set by speechConnection once the service is bound. While it is null, speak returns without
     * speaking.
     */
    public SpeechService speechService;
    public boolean speechBound;
    public boolean pauseMusic;

    /**
     * When true, startListening uses the platform RecognizerIntent activity and skips the voice
     * controller. handleRecognitionError turns it on after more than three errors.
     */
    public boolean useGoogleRecognizer;
    public boolean useVrOffline;

    public boolean useAltOffline;
    /**
     * Set before handing off to SmsReply, so onPause does not ask for the remote to start again.
     */
    public boolean replyLaunched;
    ActionCallbacks bluetoothHelper;

    private Context context;
    /**
     * Body text from the intent. onCreate reduces it to letters, digits and a few marks, then cuts
     * it to 60 words.
     */
    private String message = "";
    private String contactName = "";
    /**
     * Steers speechFinishedReceiver. cancel_speech ends the cycle after speaking, vrfix re-reads
     * the announcement, and any other value starts listening. Only the vrfix branch resets it to
     * empty.
     */
    private String pendingAction = "";
    /**
     * Text waiting for speakRunnable. Only the text of the latest delayed speak call is kept.
     */
    private String pendingText = "";
    private String packageName = "";
    /**
     * Set whenever audio focus was requested, so onPause knows it must abandon focus.
     */
    private boolean musicWasActive = false;
    private boolean busy = false;
    /**
     * When true, the first announcement includes the body. readMessageRunnable clears it after one
     * use, so later re-reads leave the body out.
     */
    private boolean autoRead;
    /**
     * Set once result code 3 arrives. From then on, error type 7 speaks the error string instead
     * of a blank.
     */
    private boolean retryAllowed;
    private boolean useBluetooth;
    private boolean useSco;
    /**
     * True after onResume setup has run and false after onPause teardown. It stops setup from
     * running twice.
     */
    private boolean resumed;

    /**
     * Above zero, replies go through SmsReply. Zero or a missing extra opens the mail app instead.
     */
    private int replyId;
    /**
     * Counts unrecognized commands. Once it is above maxNotRecognized (4), speak swaps in the
     * cancelled phrase and the screen closes when that phrase ends.
     */
    private int notRecognizedCount = 0;
    private int errorCount = 0;
    private int maxNotRecognized = 4;
    /**
     * Stream volume at launch, restored in onPause.
     */
    private int originalVolume;
    /**
     * Volume used while speaking: the launch volume, 5 if the launch volume was 0, or the
     * configured percentage.
     */
    private int savedVolume;

    /**
     * Milliseconds between a speak call and the speech itself. onCreate overwrites it with btDelay
     * (default 800). Zero speaks at once.
     */
    private int delayMs = 1000;

    /**
     * onPause uses this to ignore pauses within 500 ms of creation.
     */
    private long createdTime;
    private SpeakDialog progressDialog;
    private ProgressDialog2 warningDialog;

    private AudioManager audioManager;
    private VoiceServiceConnector voiceController;
    /**
     * Shared by both dialog helpers. Each helper looks up the tag for the current count, then
     * increments the count and shows its new dialog under the new tag.
     */
    private int dialogCount = 0;
    /**
     * Request code for the RecognizerIntent activity, checked in onActivityResult.
     */
    private int voiceRequestCode = 1001;

    /**
     * Stores the SpeechService taken from its binder and tracks the binding in speechBound.
     * onResume checks that flag before binding again.
     */
    private ServiceConnection speechConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            speechBound = true;
            SpeechService.SpeechBinder speechBinder = (SpeechService.SpeechBinder) binder;
            speechService = speechBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            speechBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the screen appear over the lock screen, turn the display on and keep it
        // on while shown.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.gmail);

        context = this;
        voiceController = new VoiceServiceConnector(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean audioCheck = prefs.getBoolean("set_audio_check", false);
        pauseMusic = prefs.getBoolean("set_pausemusic", false);

        useGoogleRecognizer = prefs.getBoolean("recognizeGoogle", false);

        // btDelay replaces the field default of 1000 ms.
        delayMs = prefs.getInt("btDelay", 800);
        useBluetooth = prefs.getBoolean("set_fbt", false);
        useSco = prefs.getBoolean("set_sco", false);

        useVrOffline = prefs.getBoolean("set_vrOffline", false);
        useAltOffline = prefs.getBoolean("set_altOffline", false);

        // The alternate offline recognizer is used only when its package is installed.
        if (useAltOffline && !Functions.isPackageInstalled("com.brirozo.ucdoffline", this))
            useAltOffline = false;


        // The Bluetooth helper runs only in Bluetooth mode without SCO. onPause drops it and
        // onResume creates it again.
        if (!useSco && useBluetooth) {
            bluetoothHelper = new ActionCallbacks(this);

            bluetoothHelper.start();
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // A muted stream is raised to 5 so the announcement can be heard. originalVolume still
        // holds 0 for the restore.
        savedVolume = originalVolume;

        if (originalVolume == 0) {
            savedVolume = 5;

            setMusicVolume(savedVolume);
        }

        // The percentage is scaled to the stream maximum. For example, with a maximum of 15 and 60
        // percent, 15.0 / 100 * 60 = 9.
        if (audioCheck && savedVolume > 0) {
            int percentage = prefs.getInt("set_selected_audio", getResources().getInteger(R.integer.set_selected_audio));
            int volume = (int) Math.round((double) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100 * percentage);

            setMusicVolume(volume);

            savedVolume = volume;
        }

        // If music is playing at launch, transient focus is requested. The listener ignores all
        // focus changes.
        if (audioManager.isMusicActive()) {
            musicWasActive = true;

            int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i("Audio", "Audio focus NOT granted");
            }
        }

        // Every extra is optional. A missing one leaves the field default: empty text, false or 0.
        Intent intent = getIntent();

        if (intent.hasExtra("contactName"))
            contactName = intent.getStringExtra("contactName");

        if (intent.hasExtra("msg"))
            message = intent.getCharSequenceExtra("msg").toString();

        if(intent.hasExtra("autoread")) {
            autoRead = intent.getBooleanExtra("autoread", false);
        }

        if (intent.hasExtra("pack"))
            packageName = intent.getStringExtra("pack");

        if(intent.hasExtra("replyID")) {
            replyId = intent.getIntExtra("replyID", 0);
        }

        // Any character other than a letter, digit, double quote, @, dot, apostrophe or newline
        // becomes a space, so "Hi, you!" becomes "Hi  you ". The text is then cut to at most 60
        // words.
        message = message.replaceAll("[^\\p{L}\\p{N}\"@.'\\n]", " ");
        message = truncateToWords(60, message);

        // The views need message and packageName, so binding waits until the intent has been read.
        bindViews();

        Handler handler = new Handler();

        // The first announcement runs 900 ms later, after onResume has started binding
        // SpeechService. If the binding is not yet complete, speak returns silently.
        handler.postDelayed(readMessageRunnable, 900);

        createdTime = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips setup when the window already has focus or setup has already run, so a repeated
        // onResume does not bind or register twice.
        if (hasWindowFocus() || resumed)
            return;

        Functions.markDocked();

        if (!useSco && useBluetooth && bluetoothHelper == null) {
            bluetoothHelper = new ActionCallbacks(this);

            bluetoothHelper.start();
        }

        // A running remote is stopped while this screen is up. onPause asks for it to start again
        // unless a reply was launched.
        if (Functions.remoteStarted)
            Functions.requestRemoteStop(this);

        if (useSco)
            voiceController.bindSco();

        // The offline service is told 1 if Bluetooth is on in a Bluetooth mode, otherwise 0. If
        // binding fails, useVrOffline becomes false and the standard recognizer is bound below.
        if (useVrOffline && !useAltOffline) {
            int enabled = 0;

            if ((useSco || useBluetooth)) {
                // check bluetooth status
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
                    enabled = 1;
            }

            useVrOffline = voiceController.bindOfflineService(enabled);
        }

        // The standard recognizer is bound whenever the offline service is unused or the alternate
        // offline recognizer stands in for it.
        if (!useVrOffline || useAltOffline)
            voiceController.bindRecognizer();

        if (!speechBound && speechConnection != null) {
            Intent intent = new Intent(context, SpeechService.class);

            bindService(intent, speechConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers registered here are unregistered in onPause.
        registerReceiver(speechFinishedReceiver, new IntentFilter("SpeechFinished"));
        registerReceiver(resultReceiver, new IntentFilter("com.brirozo.vrResult"));

        // The error and unrecognized counters restart each time setup runs.
        notRecognizedCount = 0;
        errorCount = 0;
        Functions.screenBusy = true;
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        long currentRunTime = System.currentTimeMillis() - createdTime;

        // A pause within 500 ms of creation that is not a finish is ignored. Bindings, receivers
        // and volume stay in place.
        if (currentRunTime < 500 && !isFinishing())
            return;

        resumed = false;
        Functions.markUndocked();
        Functions.screenBusy = false;

        // Unregistering throws if the receivers were never registered. That case is swallowed.
        try {
            unregisterReceiver(speechFinishedReceiver);
            unregisterReceiver(resultReceiver);
        } catch (Exception e) {
            // ignore
        }

        clearBusy();

        if (speechService != null)
            speechService.stopSpeaking();

        if (musicWasActive)
            audioManager.abandonAudioFocus(audioFocusListener);

        if (!useSco && useBluetooth && bluetoothHelper != null) {
            bluetoothHelper.stop();

            bluetoothHelper = null;
        }

        voiceController.unbindAll();

        if (speechConnection != null) {
            try {
                unbindService(speechConnection);
            } catch (Exception e) {
                // already unbound
            }

            speechBound = false;
        }

        if (useSco)
            voiceController.unbindSco();

        // Restores the launch volume, which may be 0 even though savedVolume was raised to 5.
        setMusicVolume(originalVolume);

        if (!replyLaunched && Functions.remoteActive)
            Functions.requestRemoteStart(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reloading the layout replaces every view, so texts, icons and click listeners must be
        // bound again.
        setContentView(R.layout.gmail);

        bindViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 201 is the microphone request from readMessageRunnable. A grant re-runs the
            // announcement after 200 ms; a denial only shows a dialog.
            case 201:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // retry!
                    Handler handler = new Handler();
                    handler.postDelayed(readMessageRunnable, 200);
                } else {
                    // permission denied
                    String errorTitle = getString(R.string.perm_denied);
                    String errorDetail = getString(R.string.perm_mic);

                    Functions.showDialog(errorTitle, errorDetail, context);
                }
        }
    }

    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        }
    };

    /**
     * Builds the announcement: heading, sender, ". ", the body and ". " only on the autoread pass,
     * then the read-or-reply prompt. On API 23+ without microphone permission, it requests
     * permission and stops; onRequestPermissionsResult posts it again.
     */
    private Runnable readMessageRunnable = new Runnable() {
        public void run() {
            if (Build.VERSION.SDK_INT > 22) {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    String permission = Manifest.permission.RECORD_AUDIO;

                    requestPermissions(new String[]{permission}, 201);

                    return;
                }
            }

            String appendText = getString(R.string.say_readorreply);
            String textToSpeak = "";

            if(autoRead) {
                textToSpeak = message + ". ";
                autoRead = false;
            }

            // The Gmail package gets its own heading string. Every other package uses the generic
            // email heading.
            if (packageName.equals("com.google.android.gm")) { // GMail App
                textToSpeak = getString(R.string.new_gmail) + contactName + ". " + textToSpeak + appendText;
            } else {
                textToSpeak = getString(R.string.new_email) + contactName + ". " + textToSpeak + appendText;
            }

            speak(textToSpeak);
        }
    };

    /**
     * Delayed half of speak. It makes the output choice and focus request at run time, so a
     * Bluetooth connection made during the delay counts. Then it speaks pendingText.
     */
    private Runnable speakRunnable = new Runnable() {
        public void run() {
            int useOffline = 0;

            // Passes 1 when audio goes over SCO or a connected Bluetooth helper, otherwise 0.
            if (!useSco && useBluetooth && bluetoothHelper != null && bluetoothHelper.isConnected())
                useOffline = 1;

            if (useSco)
                useOffline = 1;

            if (audioManager.isMusicActive()) {
                musicWasActive = true;
                int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.i("Audio", "Audio focus NOT granted");
                }
            }

            speechService.speak(pendingText, useOffline);
        }
    };

    /**
     * Runs after each utterance and picks the next step. In order of priority: a TTS failure, then
     * cancel_speech, then the unrecognized limit, then vrfix; otherwise listening starts.
     */
    private BroadcastReceiver speechFinishedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // An explicit ok=false shows a TTS error dialog and ends the cycle. A missing extra
            // counts as success.
            if (intent.hasExtra("ok") && !intent.getBooleanExtra("ok", true)) {
                String errorTitle = getString(R.string.error);
                String errorDetail = getString(R.string.e_ttserror);

                DialogFragment dialog = MessageDialog.newInstance(errorTitle, errorDetail, true);

                try {
                    dialog.show(getSupportFragmentManager(), getString(R.string.error));
                } catch (Exception ex) {
                    // already shown
                }

                return;
            }

            if (speechService != null)
                speechService.stopSpeaking();

            if (pendingAction.equals("cancel_speech")) {
                busy = false;

                return;
            }

            // Above 4 failures, the last utterance was the cancelled phrase that speak swapped in,
            // so the screen closes.
            if (notRecognizedCount > maxNotRecognized) {
                finish();

                return;
            }

            // vrfix re-reads the announcement after 500 ms and clears the action. The next speech
            // end then starts listening, now with the platform recognizer.
            if (pendingAction.equals("vrfix")) {
                Handler handler = new Handler();

                handler.postDelayed(readMessageRunnable, 500);

                pendingAction = "";

                return;
            }

            startListening();
        }
    };

    /**
     * Dispatches com.brirozo.vrResult broadcasts by result code. data carries candidate phrases
     * for code 1, and error carries the error type for codes 2 and 10. Unknown codes are ignored.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int valueResult = 0;
            int errorType = 0;

            if (intent.hasExtra("result"))
                valueResult = intent.getIntExtra("result", 0);

            if (intent.hasExtra("error"))
                errorType = intent.getIntExtra("error", 0);

            ArrayList<String> values = null;

            if (intent.hasExtra("data")) {
                values = intent.getStringArrayListExtra("data");
            }

            if (valueResult == 1) {
                handleVoiceResults(values);
            }

            if (valueResult == 2) {
                handleRecognitionError(errorType);
            }

            if (valueResult == 3) {
                handleDialogRequest();
            }

            if (valueResult == 4) {
                dismissProgressAndShowWarning();
            }

            if (valueResult == 5) {
                showRecognitionFailure();
            }

            if (valueResult == 6) {
                showNoSpeechError();
            }

            if (valueResult == 10 && errorType == 1) {
                showPermissionAlert();
            }
        }
    };

    /**
     * Either dialog may be null or not showing, so each dismissal is tried on its own.
     */
    private Runnable dismissDialogsRunnable = new Runnable() {
        public void run() {
            try {
                warningDialog.dismiss();
            } catch (Exception e) {
                // not visible
            }

            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // not visible
            }
        }
    };

    /* ********************************* VIEWS AND EVENTS ****************************************/

    private void bindViews() {

        // Shows sender and body and wires the three buttons. It runs from onCreate and again after
        // a configuration change.
        TextView fromLabel = (TextView) findViewById(R.id.from);
        TextView messageLabel = (TextView) findViewById(R.id.message);

        fromLabel.setTypeface(Functions.lightTypeface);
        messageLabel.setTypeface(Functions.lightTypeface);

        ImageView btnRead = (ImageView) findViewById(R.id.btnRead);
        ImageView replyButton = (ImageView) findViewById(R.id.btnReply);
        ImageView btnCancel = (ImageView) findViewById(R.id.btnCancel);

        // Known mail packages swap in their own reply icon. Any other package keeps the icon from
        // the layout.
        if (packageName.equals("com.my.mail"))
            replyButton.setImageResource(R.drawable.em_mymail);
        if (packageName.equals("com.fsck.k9"))
            replyButton.setImageResource(R.drawable.em_k9mail);
        if (packageName.equals("com.yahoo.mobile.client.android.mail"))
            replyButton.setImageResource(R.drawable.em_yahoomail);
        if (packageName.equals("ru.yandex.mail")) //Yandex mail
            replyButton.setImageResource(R.drawable.em_yandex);
        if (packageName.equals("ru.mail.mailapp")) //Mail.ru mail
            replyButton.setImageResource(R.drawable.em_mailru);
        if (packageName.equals("me.bluemail.mail")) // BlueMail
            replyButton.setImageResource(R.drawable.bluemail);
        if (packageName.equals("com.trtf.blue")) // type app
            replyButton.setImageResource(R.drawable.typeapp);
        if (packageName.equals("com.android.email")) // stock email
            replyButton.setImageResource(R.drawable.em_stockemail);

        fromLabel.setText(contactName);
        messageLabel.setText(message);

        // Read speaks the body alone and sets cancel_speech, so no recognition follows.
        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy)
                    return;

                busy = true;
                pendingAction = "cancel_speech";

                speak(message);
            }
        });

        // Quit Button Clicked
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Quit the app
                finish();
            }
        });

        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEmailOrReply();
            }
        });
    }

    /**
     * Cuts text after maxWords words, counting only word-break segments that start with a letter.
     * For example, with 2 words, "Hi there friend" has boundaries 0, 2, 3, 8: H counts at 0, the
     * space at 2 is skipped, t counts at 3, and the loop stops at 8, returning "Hi there". Null
     * returns null.
     */
    private static String truncateToWords(int maxWords, String longDescription) {
        if (longDescription == null) {
            return null;
        }
        java.text.BreakIterator wordIterator = java.text.BreakIterator.getWordInstance();
        wordIterator.setText(longDescription);
        int wordCount = 0;
        int index = 0;
        // Segments of spaces, punctuation or digits are stepped over without counting. The loop
        // also stops at the end of the text.
        while (wordCount < maxWords && index != BreakIterator.DONE && index < longDescription.length()) {
            if (Character.isLetter(longDescription.codePointAt(index))) {
                wordCount++;
            }
            index = wordIterator.next();
        }
        // index is now the boundary just after the last counted word. Text that ends before the
        // limit is returned whole.
        if (index != BreakIterator.DONE && index < longDescription.length()) {
            return longDescription.substring(0, index);
        } else {
            return longDescription;
        }
    }

    /**
     * With a reply id, opens SmsReply, passing contactName as both number and contact, and marks
     * replyLaunched. Otherwise it launches the source mail app; if that cannot start, an error
     * dialog is shown. Both paths finish this activity.
     */
    private void openEmailOrReply() {
        if(replyId > 0) {
            replyLaunched = true;
            Intent i = new Intent(context, SmsReply.class);
            i.putExtra("number", contactName);
            i.putExtra("contact", contactName);
            i.putExtra("replyID", replyId);
            i.putExtra("pack", packageName);

            startActivity(i);

            finish();

            return;
        }

        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);

        try {
            startActivity(intent);
        } catch (Exception e) {
            String errorTitle = getString(R.string.e_oops);
            String errorDetail = getString(R.string.e_noactivity);

            Functions.showDialog(errorTitle, errorDetail, context);
        }

        finish();
    }

    /**
     * Clears busy and restores the speaking volume, then speaks now or after delayMs. With no
     * bound service, nothing is spoken and no finished broadcast is expected.
     */
    private void speak(String text) {
        clearBusy();
        setMusicVolume(savedVolume);

        if(speechService == null)
            return;

        // not recognized
        if (notRecognizedCount > maxNotRecognized) {
            text = getString(R.string.say_cancelled);
        }

        // With a delay, the text is parked in pendingText and speakRunnable does the rest. A later
        // call before the delay ends overwrites the parked text.
        if (delayMs > 0) {
            pendingText = text;
            new Handler().postDelayed(speakRunnable, delayMs);

            return;
        }

        int useOffline = 0;

        if (!useSco && useBluetooth && bluetoothHelper != null && bluetoothHelper.isConnected())
            useOffline = 1;

        if (useSco)
            useOffline = 1;

        if (audioManager.isMusicActive()) {
            musicWasActive = true;
            int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i("Audio", "Audio focus NOT granted");
            }
        }

        speechService.speak(text, useOffline);
    }

    /**
     * Result code 3 allows error retries and shows the listening dialog. A failure because one is
     * already showing is ignored.
     */
    private void handleDialogRequest() {
        retryAllowed = true;

        try {
            showProgressDialog();
        } catch (Exception e) {
            // it already showing
        }
    }

    /**
     * Result code 4. If the progress dialog cannot be dismissed, the warning dialog is not shown
     * either.
     */
    private void dismissProgressAndShowWarning() {
        try {
            progressDialog.dismiss();

            showWarningDialog();
        } catch (Exception e) {
            // not visible
        }
    }

    private void showRecognitionFailure() {
        String errorTitle = getString(R.string.error);
        String errorDetail = getString(R.string.e_voicerecognition);
        DialogFragment dialog = MessageDialog.newInstance(errorTitle, errorDetail, false);

        if (!isFinishing())
            dialog.show(getSupportFragmentManager(), getString(R.string.error));
    }

    private void showNoSpeechError() {
        String errorTitle = getString(R.string.error);
        String errorDetail = getString(R.string.e_nospeech);

        Functions.showDialog(errorTitle, errorDetail, context);
    }

    private void showPermissionAlert() {
        DialogFragment dialog = NotificationAccessDialogFragment.newInstance(1);

        try {
            dialog.show(getSupportFragmentManager(), getString(R.string.error));
        } catch (Exception e) {
            // already showing
        }
    }

    /**
     * Counts the error, closes the dialogs and speaks a response. Because the response ends in
     * speechFinishedReceiver, the chosen pendingAction decides what follows. For example, the
     * fourth error with network skips the switch, sets vrfix, and the next listening round uses
     * the platform recognizer.
     */
    private void handleRecognitionError(int errorType) {
        Toast.makeText(context, "Error code " + errorType, Toast.LENGTH_LONG).show();

        setMusicVolume(savedVolume);

        busy = false;


        new Handler().postDelayed(dismissDialogsRunnable, 5);

        clearBusy();

        errorCount++;

        // From the third error with no network, the no-internet phrase ends the cycle.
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

        switch (errorType) {
            case 1:
                speak(getString(R.string.say_notunderstand));
                break;
            case 2:
                pendingAction = "cancel_speech";
                speak(getString(R.string.say_nointernet));
                break;
            // Type 7 with network speaks the error string once a dialog request has been seen.
            // Otherwise it speaks a single space, so listening restarts almost silently.
            case 7:

                if (Functions.isNetworkConnected(context)) {
                    if (retryAllowed) {
                        speak(getString(R.string.error));

                        return;
                    }
                    speak(" ");

                    return;
                }
                pendingAction = "cancel_speech";
                speak(getString(R.string.say_nointernet));
                break;
            case 8:
                speak(getString(R.string.error));
                break;
            // Any other type asks the user to repeat, and listening starts again when that speech
            // ends.
            default:
                speak(getString(R.string.say_again));
                break;
        }
    }

    /**
     * Tries recognizers in a fixed order: the platform RecognizerIntent activity, the alternate
     * offline recognizer, the offline service, then the bound standard recognizer.
     */
    private void startListening() {
        if (useGoogleRecognizer) {
            String myLanguage = Functions.getLanguageTag();
            Intent callVRIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

            callVRIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());

            callVRIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, myLanguage);
            callVRIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, myLanguage);
            callVRIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);

            // Up to five candidates are requested, and handleVoiceResults scans them all.
            callVRIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            callVRIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_title));

            try {
                startActivityForResult(callVRIntent, voiceRequestCode);
            } catch (ActivityNotFoundException e) {
                Functions.showDialog(getString(R.string.error), getString(R.string.e_nospeech), context);
            }
            return;
        }

        if (useAltOffline) {
            voiceController.setRecognizerOffline(true);

            voiceController.startRecognition();

            return;
        }

        if (useVrOffline) {
            int enabled = 0;

            if (useSco || useBluetooth) {
                // check bluetooth status
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
                    enabled = 1;
            }

            // The Bluetooth flag is computed the same way as in onResume.
            voiceController.sendToOffline(2, enabled);

            return;
        }

        voiceController.startRecognition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for voiceRequestCode are handled. A cancelled recognizer leaves
        // the screen waiting without speaking again.
        if (requestCode == voiceRequestCode && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // An empty list speaks the not-recognized phrase but does not raise
            // notRecognizedCount.
            if (matches.isEmpty()) {
                speak(getString(R.string.say_notrecognized));

                return;
            }

            handleVoiceResults(matches);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks each candidate phrase word by word, then as a whole, and acts on the first match. A
     * read word re-reads the body with the prompt, a reply or send word opens the reply path, and
     * the cancel word closes the screen. For example, if the phrase "please reply" has reply as
     * its second word, the first word is skipped and the second opens the reply.
     */
    private void handleVoiceResults(ArrayList<String> matches) {
        setMusicVolume(savedVolume);

        Handler hand = new Handler();

        // Dialogs are closed half a second later, whatever the outcome.
        hand.postDelayed(dismissDialogsRunnable, 500);

        // Matches is the result of voice input. It is a list of what the
        // user possibly said.

        String read1 = getString(R.string.vr_read1);
        String read2 = getString(R.string.vr_read2);
        String read3 = getString(R.string.vr_read3);
        String read4 = getString(R.string.vr_read4);
        String reply1 = getString(R.string.vr_reply);
        String send1 = getString(R.string.vr_send1);
        String cancel = getString(R.string.vr_cancel);

        for (int i = 0; i < matches.size(); i++) {
            String sentence = matches.get(i);
            String[] elements = sentence.split(" ");

            for (String word : elements) {
                if (word.equalsIgnoreCase(read1) || word.equalsIgnoreCase(read2) || word.equalsIgnoreCase(read3) || word.equalsIgnoreCase(read4)) {
                    notRecognizedCount = 0;

                    speak(message + getString(R.string.say_readorreply));

                    return;
                }

                if (word.equalsIgnoreCase(reply1) || word.equalsIgnoreCase(send1)) {
                    openEmailOrReply();

                    return;
                }

                if (word.equalsIgnoreCase(cancel)) {
                    finish();

                    return;
                }
            }

            // Whole-phrase checks can match command strings that contain spaces, which the word
            // split never can.
            if (matches.get(i).equalsIgnoreCase(read1) || matches.get(i).equalsIgnoreCase(read2) || matches.get(i).equalsIgnoreCase(read3) || matches.get(i).equalsIgnoreCase(read4)) {
                // READ
                notRecognizedCount = 0;

                speak(message + getString(R.string.say_readorreply));

                return;
            }

            if (matches.get(i).equalsIgnoreCase(reply1) || matches.get(i).equalsIgnoreCase(send1)) {
                openEmailOrReply();

                return;
            }

            if(matches.get(i).equalsIgnoreCase(cancel)) {
                finish();

                return;
            }
        }

        // Reached only when no candidate matched anything, including when the list is empty.
        notRecognizedCount++;
        speak(getString(R.string.say_notrecognized));
    }

    /**
     * On API 23+, a SecurityException brings up the access dialog. On older versions it is ignored
     * and the volume stays unchanged.
     */
    private void setMusicVolume(int vol) {
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT > 22) {
                showPermissionAlert();
            }
        }
    }

    private void clearBusy() {
        busy = false;
    }

    /**
     * Looks up a progress dialog under the current tag and dismisses it if found, then shows a new
     * SpeakDialog under the next tag. The previous dialog is reached through the progressDialog
     * field.
     */
    @SuppressLint("Recycle")
    private void showProgressDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog" + dialogCount);
        if (prev != null) {
            ft.remove(prev);
            progressDialog.dismiss();
        }

        progressDialog = null;

        ft.addToBackStack(null);

        dialogCount++;


        progressDialog = new SpeakDialog();

        progressDialog.show(getSupportFragmentManager(), "dialog" + dialogCount);
    }

    /**
     * Same pattern as showProgressDialog for the warning dialog, using wdialog tags and the same
     * shared counter.
     */
    @SuppressLint("Recycle")
    private void showWarningDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("wdialog" + dialogCount);
        if (prev != null) {
            ft.remove(prev);
            warningDialog.dismiss();
        }

        warningDialog = null;

        ft.addToBackStack(null);

        dialogCount++;


        warningDialog = new ProgressDialog2();

        warningDialog.show(getSupportFragmentManager(), "wdialog" + dialogCount);
    }

    /**
     * Announcer subclass whose callbacks do nothing. The activity uses only start, stop and
     * isConnected.
     */
    private class ActionCallbacks extends Announcer {
        public ActionCallbacks(Context c) {
            super(c);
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
