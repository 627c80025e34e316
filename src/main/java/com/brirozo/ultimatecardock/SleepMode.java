/*
 * Runs a full-screen voice-command loop for driving: on a tap, or when launched by a voice, assist
 * or autostart intent, it speaks a prompt through a bound text-to-speech service, starts a speech
 * recognizer, and turns the recognized phrases into actions such as media control, volume,
 * navigation, opening an app, or calling or texting a contact. Control moves through broadcasts:
 * speak() starts speech, the "SpeechFinished" receiver starts recognition, and the
 * "com.brirozo.vrResult" receiver passes results or error codes to handleResults or
 * handleSpeechError, which either act and finish or speak again. The string field pendingAction
 * carries the multi-turn state across these steps, and pickState records whether a contact choice
 * by name or by number type is awaited. Bluetooth routing, SCO, audio focus and the media volume
 * are set up before speaking and restored in onPause.
 */
package com.brirozo.ultimatecardock;

import android.Manifest;
import android.app.UiModeManager;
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
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirozo.ultimatecardock.data.CarProvider;
import com.brirozo.ultimatecardock.services.LoudspeakerService;
import com.brirozo.ultimatecardock.services.SpeechService;
import com.brirozo.ultimatecardock.services.StartupService;
import com.brirozo.ultimatecardock.services.VoiceServiceConnector;
import com.brirozo.ultimatecardock.util.Announcer;
import com.brirozo.ultimatecardock.util.CallingDialogFragment;
import com.brirozo.ultimatecardock.util.Functions;
import com.brirozo.ultimatecardock.util.MessageDialog;
import com.brirozo.ultimatecardock.util.NotificationAccessDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sleep-mode screen that listens for voice commands.
 */
public class SleepMode extends FragmentActivity {

    /**
     * Voice result string with pending action, if any.
     */
    private String pendingAction = "";
    /**
     * If picking contact, whether we pick by number type or by name.
     */
    private String pickState = "";
    /**
     * Current language tag.
     */
    private String locale = "";
    /**
     * Locale code checked when parsing spoken numbers.
     */
    private String numberLocale = "";
    /**
     * String to be spoken by TTS service.
     */
    private String speakText = "";
    /**
     * Number to send SMS.
     */
    private String smsNumber = "";
    /**
     * Name of contact to send SMS.
     */
    private String contactName = "";
    /**
     * Number to call.
     */
    private String callNumber = "";
    /**
     * Voice prompt to use with this instance.
     */
    private String voicePrompt = "";
    /**
     * Count of failed recognition attempts.
     */
    private int failCount = 0;
    /**
     * Count of failed attempts due to errors.
     */
    private int errorCount = 0;
    /**
     * Count of contact matches when searching.
     */
    private int matchCount = 0;
    /**
     * Delay when starting BT.
     */
    private int btDelay = 1000;
    /**
     * Saved system volume.
     */
    private int savedVolume;
    /**
     * Maximum number of speech recognition attempts before cancelling.
     */
    private int maxFailures = 5;
    /**
     * Context of this activity.
     */
    private Context appContext;
    /**
     * Activity call back code for Google voice recognizer.
     */
    private int voiceRequestCode = 1001;
    /**
     * Main layout.
     */
    private RelativeLayout mainLayout;
    /**
     * Layout parameters for window.
     */
    private WindowManager.LayoutParams windowParams;
    /**
     * Start time of activity.
     */
    private long startTime;
    /**
     * Speech service.
     */
    public SpeechService speechService;
    /**
     * List of voice results.
     */
    private ArrayList<String> voiceResults;
    /**
     * Handler for sleep brightness.
     */
    private Handler brightnessHandler = new Handler();
    /**
     * Handler for starting StartupService.
     */
    private Handler startupHandler = new Handler();
    /**
     * Whether listening has started.
     */
    public boolean recognizing;
    /**
     * Whether speech service is bound.
     */
    public boolean speechBound;
    /**
     * Whether we should pause music.
     */
    public boolean pauseMusic;
    /**
     * Whether we have muted music.
     */
    public boolean musicMuted;
    /**
     * Whether to use Bluetooth.
     */
    public boolean useBluetooth;
    /**
     * Whether to use SCO.
     */
    public boolean useSco;
    /**
     * Whether to use Google recognizer.
     */
    public boolean useGoogleRecognizer;
    /**
     * Whether to use offline voice.
     */
    public boolean offlineVoice;
    /**
     * Whether to use alt. offline recognizer.
     */
    public boolean useAltOffline;
    /**
     * Whether prevent concurrent voice recognition.
     */
    private boolean inputBusy;
    /**
     * Whether the activity was started by voice or autostart.
     */
    private boolean launchedByVoice;
    /**
     * Set at the end of onResume and cleared in onPause; while it is true, onResume returns at
     * once, so services are bound and receivers registered only once per resume cycle.
     */
    private boolean resumed;
    /**
     * Whether to set the volume to the selected level before speaking.
     */
    private boolean audioCheck;
    /**
     * Whether we launched another activity.
     */
    private boolean startedActivity;
    /**
     * Whether to dim the screen after a delay.
     */
    private boolean sleepBright;
    /**
     * Whether the call confirmation dialog is showing.
     */
    private boolean dialogShown;
    /**
     * Map of contact matches to initiate call or SMS.
     */
    private Map<String, Map<String, String>> contactMatches;
    /**
     * Map of contact matches (names) to initiate call or SMS.
     */
    private Map<String, String> contactNames;
    /**
     * Current shared preferences.
     */
    private SharedPreferences prefs;
    /**
     * Mic icon at center of screen.
     */
    private ImageView micIcon;
    /**
     * Status text under the mic image.
     */
    private TextView statusText;
    /**
     * Saved brightness to be restored when the user taps the screen.
     */
    private float originalBrightness;
    /**
     * Current audio manager.
     */
    private AudioManager audioManager;
    /**
     * Whether we currently have audio focus.
     */
    private boolean audioFocusHeld;
    /**
     * Bluetooth router used while speaking and listening.
     */
    BluetoothRouter btRouter;
    /**
     * Controller for voice recognition services.
     */
    private VoiceServiceConnector voiceController;
    /**
     * Confirmation dialog for user interaction.
     */
    private DialogFragment confirmDialog;

    /**
     * Create the activity, set up recognizer and view.
     *
     * @param savedInstanceState Saved state object
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These window flags let the screen appear over the lock screen and switch the display on,
        // so a voice launch on a locked device still shows the listening screen.
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Keep-screen-on defaults to true when the preference has never been written.
        if (prefs.getBoolean("set_screenon", true))
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.sleepmode);
        appContext = this;
        voiceController = new VoiceServiceConnector(appContext);
        statusText = (TextView) findViewById(R.id.listening);
        statusText.setTypeface(Functions.lightTypeface);
        mainLayout = (RelativeLayout) findViewById(R.id.sleepLayout);
        micIcon = (ImageView) findViewById(R.id.mic);
        audioCheck = prefs.getBoolean("set_audio_check", false);
        pauseMusic = prefs.getBoolean("set_pausemusic", false);
        useBluetooth = prefs.getBoolean("set_fbt", false);
        useSco = prefs.getBoolean("set_sco", false);
        btDelay = prefs.getInt("btDelay", 800);
        offlineVoice = prefs.getBoolean("set_vrOffline", false);
        useGoogleRecognizer = prefs.getBoolean("recognizeGoogle", false);
        useAltOffline = prefs.getBoolean("set_altOffline", false);
        // The alternative offline recognizer is used only when its package is installed; otherwise
        // the flag is cleared and the normal recognizer choice applies.
        if (useAltOffline && !Functions.isPackageInstalled("com.brirozo.ucdoffline", this)) {
            useAltOffline = false;
        }
        // The router exists only on the plain Bluetooth path (Bluetooth without SCO), and every
        // later use of btRouter repeats this same condition.
        if (!useSco && useBluetooth) {
            btRouter = new BluetoothRouter(this);
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The current media volume is remembered so that handleResults, handleSpeechError and
        // onPause can restore it after a prompt was spoken at the audio-check level.
        if (audioManager != null)
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A muted media stream is raised to 5 so the prompt can be heard, and 5 then becomes the
        // level that the later restores use.
        if (savedVolume == 0) {
            savedVolume = 5;
            setVolume(savedVolume);
        }
        // Each tap starts one listening round: it restarts the Bluetooth router, resets the
        // per-round state, undoes dimming, takes transient audio focus if music is playing, and
        // posts listenTask. inputBusy blocks further taps until the round ends, although the
        // router start runs before that check.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!useSco && useBluetooth && btRouter != null)
                    btRouter.start();
                if (inputBusy)
                    return;
                inputBusy = true;
                failCount = 0;
                pendingAction = "";
                pickState = "";
                // Puts back the brightness saved by applySleepBrightness and cancels the pending
                // dim task, so the screen does not darken in the middle of a round.
                if (sleepBright) {
                    windowParams.screenBrightness = originalBrightness;
                    brightnessHandler.removeCallbacks(restoreBrightnessTask);
                    getWindow().setAttributes(windowParams);
                }
                // Transient focus asks the music player to pause or duck while the prompt plays;
                // audioFocusHeld tells onPause to abandon the focus later.
                if (audioManager.isMusicActive()) {
                    audioFocusHeld = true;
                    if (audioManager.requestAudioFocus(focusListener,
                            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        Log.i("Audio", "Audio focus NOT granted");
                    }
                }
                // The wait before the prompt grows from 1000 to 1700 ms when a remote listener was
                // running, which gives the stop request sent just before it extra time.
                int delay = 1000;
                if (Functions.remoteStarted) {
                    Functions.requestRemoteStop(appContext);
                    delay = 1700;
                }
                new Handler().postDelayed(listenTask, delay);
            }
        });
        voicePrompt = prefs.getString("voiceprompt", getString(R.string.say_what));
        Intent voiceIntent = getIntent();
        // Each of the three system voice-launch actions marks the activity as voice-launched;
        // Functions.headsetConnected is set only when more than 8000 ms have passed since
        // Functions.lastUndockTime.
        if (Intent.ACTION_VOICE_COMMAND.equals(voiceIntent.getAction())) {
            launchedByVoice = true;
            if (System.currentTimeMillis() - Functions.lastUndockTime > 8000)
                Functions.headsetConnected = true;
        }
        if (Intent.ACTION_ASSIST.equals(voiceIntent.getAction())) {
            launchedByVoice = true;
            if (System.currentTimeMillis() - Functions.lastUndockTime > 8000)
                Functions.headsetConnected = true;
        }
        if (Intent.ACTION_SEARCH_LONG_PRESS.equals(voiceIntent.getAction())) {
            launchedByVoice = true;
            if (System.currentTimeMillis() - Functions.lastUndockTime > 8000)
                Functions.headsetConnected = true;
        }
        // An explicit "autostart" extra overrides the result of the action checks above in either
        // direction, so autostart=false turns off automatic listening even for a voice action.
        if (voiceIntent.hasExtra("autostart"))
            launchedByVoice = voiceIntent.getBooleanExtra("autostart", false);
        // For a voice or autostart launch, listening begins on its own after 1200 ms with no tap.
        // btRouter is not null-checked here because onCreate has just built it under the same
        // condition.
        if (launchedByVoice) {
            if (Functions.remoteStarted)
                Functions.requestRemoteStop(this);
            if (!useSco && useBluetooth)
                btRouter.start();
            if (audioManager.isMusicActive()) {
                audioFocusHeld = true;
                if (audioManager.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.i("Audio", "Audio focus NOT granted");
                }
            }
            new Handler().postDelayed(listenTask, 1200);
        }
        // onPause compares against this to ignore pauses in the first 500 ms.
        startTime = System.currentTimeMillis();
        // locale is handed to the Google recognizer intent, while numberLocale (for example
        // "fr_FR") selects the spoken-number and article rules in spokenNumber, composeSms and
        // placeCall.
        locale = Functions.getLanguageTag();
        numberLocale = Locale.getDefault().toString();
    }

    /**
     * Bind services, register receivers and restore settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Returns when the window already has focus or this resume cycle already ran, so returning
        // from a dialog does not bind services or register receivers a second time.
        if (hasWindowFocus() || resumed)
            return;
        Functions.markDocked();
        // onPause drops the router, so it is rebuilt here for the next cycle.
        if (!useSco && useBluetooth && btRouter == null)
            btRouter = new BluetoothRouter(this);
        BluetoothAdapter adapter;
        // The offline service is told Bluetooth is available (1) only when Bluetooth or SCO is
        // wanted and the adapter is enabled. Its return value replaces offlineVoice, so the rest
        // of the activity takes the online path whenever the bind reports false.
        if (offlineVoice && !useAltOffline) {
            int bluetoothOn = 0;
            if (useSco || useBluetooth) {
                adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    if (adapter.isEnabled()) {
                        bluetoothOn = 1;
                    }
                }
            }
            offlineVoice = voiceController.bindOfflineService(bluetoothOn);
        }
        // The standard recognizer is bound when offline voice is off, either from the preference
        // or after a failed offline bind, and also when the alternative offline recognizer is
        // chosen.
        if (!offlineVoice || useAltOffline) {
            voiceController.bindRecognizer();
        }
        // speechService is set only once speechConnection reports the connection; until then
        // speak() does nothing.
        if (!speechBound && speechConnection != null) {
            bindService(new Intent(appContext, SpeechService.class), speechConnection, BIND_AUTO_CREATE);
        }
        setVolume(savedVolume);
        // These three receivers drive the speak–listen loop, deliver recognizer output, and handle
        // the unplug request; onPause unregisters all three.
        registerReceiver(speechFinishedReceiver, new IntentFilter("SpeechFinished"));
        registerReceiver(resultReceiver, new IntentFilter("com.brirozo.vrResult"));
        IntentFilter uf = new IntentFilter("com.brirozo.ucd.exitonunplug");
        registerReceiver(unplugReceiver, uf);
        // Preferences are read again so that changes made while the activity was paused take
        // effect.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        sleepBright = prefs.getBoolean("set_sleepbright", false);
        // When sleep brightness is on, this schedules the screen to dim after the configured
        // delay.
        applySleepBrightness();
        // Failure and error counts start fresh for every resume, and input is unlocked.
        failCount = 0;
        errorCount = 0;
        inputBusy = false;
        if (prefs.getBoolean("set_fullscreen", false)) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        // The hotword listener is restarted only when the activity was opened without voice, so it
        // does not compete with a voice-launched round.
        if (!launchedByVoice && prefs.getBoolean("set_hotword", false)) {
            Functions.requestRemoteStart(this);
        }
        // If the activity pauses within 1500 ms, onPause removes this task before it runs.
        startupHandler.postDelayed(startServiceTask, 1500);
        resumed = true;
    }

    /**
     * Pause recognizer and unregister receivers.
     */
    @Override
    public void onPause() {
        super.onPause();
        // A pause within 500 ms of onCreate that is not a finish leaves everything bound and
        // registered, and resumed stays true, so the next onResume returns early instead of
        // binding twice.
        if (System.currentTimeMillis() - startTime < 500 && !isFinishing()) {
            return;
        }
        resumed = false;
        Functions.markUndocked();
        Functions.screenBusy = false;
        // Stops any prompt still being spoken and gives up audio focus taken for it.
        if (speechService != null) {
            speechService.stopSpeaking();
        }
        if (audioFocusHeld) {
            audioManager.abandonAudioFocus(focusListener);
        }
        // Any exception from unregistering, for example for a receiver that was never registered,
        // is ignored so the rest of the teardown still runs.
        try {
            unregisterReceiver(speechFinishedReceiver);
            unregisterReceiver(resultReceiver);
            unregisterReceiver(unplugReceiver);
        } catch (Exception re) {
        }
        failCount = 0;
        inputBusy = false;
        // The router is stopped and dropped; onResume builds a new one.
        if (!useSco && useBluetooth && btRouter != null) {
            btRouter.stop();
            btRouter = null;
        }
        // Recognizer and speech-service connections are released, and speechBound is cleared so
        // onResume binds again.
        voiceController.unbindAll();
        if (speechConnection != null) {
            try {
                unbindService(speechConnection);
            } catch (Exception e) {
            }
            speechBound = false;
        }
        if (useSco)
            voiceController.unbindSco();
        // Restores the media volume that was saved at onCreate or changed by adjustVolume.
        setVolume(savedVolume);
        // startedActivity is set only when this screen hands off to SmsListener, MessageQueue or
        // SmsReply; in every other case the remote listener is restarted if Functions.remoteActive
        // is set.
        if (!startedActivity) {
            if (Functions.remoteActive)
                Functions.requestRemoteStart(this);
        }
        startupHandler.removeCallbacks(startServiceTask);
        // Stops StartupService under the same condition startServiceTask uses to start it.
        if (Functions.hotwordState.equals("off") && !launchedByVoice) {
            Intent i = new Intent(this, StartupService.class);
            i.setAction("ACTION_STOP_SERVICE");
            startService(i);
        }
    }

    /**
     * Handle configuration change.
     *
     * @param newConfig The new device configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Handle runtime permission requests.
     *
     * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each request code resumes the step that asked for it: 201 for the microphone from
        // listenTask, 202 for contacts from placeCall or composeSms, and 203 for calling from
        // dialNumber or callTask.
        switch (requestCode) {
            case 201: {
                // permission request code equal to what we sent for microphone audio
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Speaking the prompt leads to recognition through speechFinishedReceiver, so
                    // the round continues where listenTask stopped.
                    speak(voicePrompt);
                } else {
                    Functions.showDialog(getString(R.string.perm_denied), getString(R.string.perm_mic), appContext);
                }
                return;
            }
            case 202: {
                // permission request code equal to what we sent for accessing contacts
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Re-running the lookup uses the recognition results still held in
                    // voiceResults, so the user does not have to repeat the name.
                    if (pendingAction.equals("call"))
                        placeCall();
                    if (pendingAction.equals("sms"))
                        composeSms();
                } else {
                    Functions.showDialog(getString(R.string.perm_denied), getString(R.string.perm_contacts), appContext);
                }
                return;
            }
            case 203: {
                // permission request code equal to what we sent for phone call
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A denied call permission ends here with no message.
                    dialNumber();
                }
                return;
            }
        }
    }

    /**
     * Speaks the passed string with current TTS engine.
     *
     * @param text Text to be spoken
     */
    public void speak(String text) {
        // A prompt requested before SpeechService has connected is dropped.
        if (speechService == null)
            return;
        // Once failCount exceeds maxFailures (for example 6 > 5), any text is replaced by the
        // cancel phrase; speechFinishedReceiver then sees the same count and ends the round
        // instead of listening again.
        if (failCount > maxFailures) {
            text = getString(R.string.say_cancelling);
        }
        // For a pending navigation with offline voice, the standard recognizer is bound here, and
        // the speaking delay is raised to at least 500 ms.
        if (pendingAction.equals("nav") && offlineVoice) {
            voiceController.bindRecognizer();
            if (btDelay == 0) {
                btDelay = 500;
            }
        }
        // With audio check on, the prompt plays at a percentage of the stream maximum: max 15 and
        // 60% give round(9.0) = 9. handleResults and handleSpeechError later put savedVolume back.
        if (audioCheck && savedVolume > 0) {
            int streamMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int selectedAudio = prefs.getInt("set_selected_audio", this.getResources().getInteger(R.integer.set_selected_audio));
            setVolume((int) Math.round(streamMax / 100.0 * selectedAudio));
        }
        // With a positive delay the text is stored in speakText and spoken later by speakTask; if
        // speak is called twice within the delay, both runs speak the later text.
        if (btDelay > 0) {
            speakText = text;
            new Handler().postDelayed(speakTask, btDelay);
        } else {
            // The flag passed to the speech service is 1 when SCO is used or when the Bluetooth
            // router reports a connection, and 0 otherwise.
            int bluetoothActive = 0;
            if (!useSco && useBluetooth && btRouter != null && btRouter.isConnected())
                bluetoothActive = 1;
            if (useSco)
                bluetoothActive = 1;
            if (audioManager.isMusicActive()) {
                audioFocusHeld = true;
                if (audioManager.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.i("Audio", "Audio focus NOT granted");
                }
            }
            speechService.speak(text, bluetoothActive);
        }
    }

    /**
     * Sets layout to red to indicate SleepMode is listening.
     */
    private void showListening() {
        // recognizing is set before the dialog check, so handleSpeechError still sees it while the
        // call dialog is up.
        recognizing = true;
        if (dialogShown)
            return;
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.listening));
        // The white mic is shown for the online recognizer, and the offline icon for either
        // offline recognizer.
        if (!offlineVoice && !useAltOffline) {
            micIcon.setImageResource(R.drawable.micwhite);
        } else {
            micIcon.setImageResource(R.drawable.micoffline);
        }

        mainLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
    }

    /**
     * Updates status text to show SleepMode is processing.
     */
    private void showProcessing() {
        // Left unchanged while the call-confirmation dialog is up, so the dialog is not covered by
        // status changes.
        if (dialogShown)
            return;
        if (!offlineVoice && !useAltOffline) {
            statusText.setText(getString(R.string.speech_msg));
        } else {
            statusText.setText(getString(R.string.working));
        }
    }

    /**
     * Shows a voice recognition error dialog.
     */
    private void showRecognitionError() {
        if (dialogShown)
            return;
        DialogFragment dialog =
                MessageDialog.newInstance(getString(R.string.error), getString(R.string.e_voicerecognition), false);
        // Showing a dialog on a finishing activity is skipped.
        if (!isFinishing())
            dialog.show(getSupportFragmentManager(), getString(R.string.error));
    }

    /**
     * Shows a dialog indicating that no speech was detected.
     */
    private void showNoSpeechError() {
        if (dialogShown)
            return;
        Functions.showDialog(getString(R.string.error), getString(R.string.e_nospeech), appContext);
    }

    /**
     * Shows a dialog when the media volume cannot be adjusted.
     */
    private void showVolumeError() {
        // Shown when the system refuses a volume change; a failure to show it, such as after the
        // state has been saved, is ignored.
        DialogFragment dialog =
                NotificationAccessDialogFragment.newInstance(1);
        try {
            dialog.show(getSupportFragmentManager(), getString(R.string.error));
        } catch (Exception e) {
        }
    }

    /**
     * Bluetooth router with empty callbacks.
     */
    private class BluetoothRouter extends Announcer {
        /**
         * Create a new BluetoothRouter using the passed context.
         *
         * @param c The context in  which to create BluetoothRouter
         */
        public BluetoothRouter(Context c) {
            // The activity only calls start, stop and isConnected on this router and reacts to
            // none of its callbacks.
            super(c);
        }

        /**
         * Empty implementation.
         */
        @Override
        public void onConnected() {

        }

        /**
         * Empty implementation.
         */
        @Override
        public void onDisconnected() {

        }

        /**
         * Empty implementation.
         */
        @Override
        public void onStateChanged() {

        }
    }

    /**
     * Handles a speech error.
     *
     * @param error The error code returned by the recognizer
     */
    private void handleSpeechError(int error) {
        // Errors that arrive while the call dialog is showing are ignored, so they cannot restart
        // the prompt over it.
        if (dialogShown)
            return;
        Toast.makeText(appContext, "Error code " + error, Toast.LENGTH_LONG).show();
        // Restores volume and returns the screen to its idle look before deciding what to say
        // next.
        setVolume(savedVolume);
        statusText.setVisibility(View.GONE);
        statusText.setText(this.getResources().getString(R.string.listening));
        micIcon.setImageResource(R.drawable.voicecommand);
        mainLayout.setBackgroundColor(Color.TRANSPARENT);
        // An error counts toward both limits; errorCount is reset only in onResume, so it builds
        // up across rounds.
        failCount += 1;
        errorCount += 1;
        inputBusy = false;
        // From the second error on, every prompt waits 800 ms before it is spoken.
        if (errorCount > 1)
            btDelay = 800;
        // At the third error with no network, cancel_speech makes speechFinishedReceiver end the
        // round after the message is spoken.
        if (errorCount > 2 && !Functions.isNetworkConnected(appContext)) {
            pendingAction = "cancel_speech";
            speak(getString(R.string.say_nointernet));
            return;
        }
        // From the fourth error, whatever the code, the rest of this instance uses the Google
        // recognizer activity; vrfix makes speechFinishedReceiver rerun listenTask after 500 ms.
        // Example: with the network up, errors 1 to 3 go to the code switch, and the fourth goes
        // here.
        if (errorCount > 3) {
            useGoogleRecognizer = true;
            pendingAction = "vrfix";
            speak(getString(R.string.e_vrfix));
            return;
        }
        // Codes 2, 1, 7 and 8 each get their own reply; every other code asks the user to say it
        // again.
        switch (error) {
            case 2:
                pendingAction = "cancel_speech";
                speak(getString(R.string.say_nointernet));
                break;
            case 1:
                speak(getString(R.string.say_notunderstand));
                break;
            case 7:
                if (!Functions.isNetworkConnected(appContext)) {
                    pendingAction = "cancel_speech";
                    speak(getString(R.string.say_nointernet));
                } else {
                    // With the network up, code 7 speaks the error word only if listening had
                    // begun, and otherwise speaks just a blank.
                    if (recognizing)
                        speak(getString(R.string.error));
                    else
                        speak(" ");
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
     * Starts a recognition instance using the preferred recognizer.
     */
    private void startRecognition() {
        // The paths are tried in order: Google's recognizer activity, the voice controller in
        // offline mode (for the alternative recognizer or for offline navigation), the built-in
        // offline service, and otherwise the voice controller's default recognizer.
        if (useGoogleRecognizer) {
            // The activity-based recognizer is not started over the call-confirmation dialog.
            if (dialogShown)
                return;
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, locale);
            // Restricts results to the current language and asks for up to 5 alternatives, which
            // come back in onActivityResult under voiceRequestCode.
            i.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            i.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_title));
            try {
                startActivityForResult(i, voiceRequestCode);
            } catch (ActivityNotFoundException ae) {
                Functions.showDialog(getString(R.string.error), getString(R.string.e_nospeech), appContext);
            }
        } else if ((pendingAction.equals("nav") && offlineVoice) || useAltOffline) {
            voiceController.setRecognizerOffline(true);
            voiceController.startRecognition();
        } else if (offlineVoice) {
            int bluetoothOn = 0;
            if (useSco || useBluetooth) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    if (adapter.isEnabled()) {
                        bluetoothOn = 1;
                    }
                }
            }
            voiceController.sendToOffline(2, bluetoothOn);
        } else {
            voiceController.startRecognition();
        }
    }

    /**
     * Handles return data from the voice callback.
     *
     * @param requestCode The callback code
     * @param resultCode  The result code from the callback
     * @param data        Intent or null
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for this request code are handled; cancelled or other results
        // only reach super. An empty list gets the not-recognized prompt and returns before super,
        // without counting a failure.
        if (requestCode == voiceRequestCode && resultCode == RESULT_OK) {
            voiceResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (voiceResults.isEmpty()) {
                speak(getString(R.string.say_notrecognized));
                return;
            } else {
                handleResults(voiceResults);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Speech results received from voice recognition engine, determine what to do.
     *
     * @param results The list of recognized strings
     */
    private void handleResults(ArrayList<String> results) {
        // Every set of results counts as one attempt, even a successful one; the actions that
        // complete a command reset failCount where needed.
        failCount += 1;
        if (results == null) {
            speak(getString(R.string.say_notrecognized));
            return;
        }
        // The localized command phrases are loaded on each call and compared with whole
        // alternatives, ignoring case.
        String smsText = getString(R.string.vr_sms);
        String textText = getString(R.string.vr_text);
        String textText2 = getString(R.string.vr_text2);
        String cancelText = getString(R.string.vr_cancel);
        String callText = getString(R.string.vr_call);
        String dialText = getString(R.string.vr_phone);
        String navText = getString(R.string.vr_nav1);
        String navText2 = getString(R.string.vr_nav2);
        String snText = getString(R.string.vr_sendtext);
        String snText2 = getString(R.string.vr_sendsms);
        String pmText = getString(R.string.vr_playmusic1);
        String pmText2 = getString(R.string.vr_playmusic2);
        String smText = getString(R.string.vr_stopmusic1);
        String smText2 = getString(R.string.vr_stopmusic2);
        String smText3 = getString(R.string.vr_stopmusic3);
        String smText4 = getString(R.string.vr_stopmusic4);
        String mnText = getString(R.string.vr_musicnext);
        String mpText = getString(R.string.vr_musicprev);
        String vuText = getString(R.string.vr_up);
        String vdText = getString(R.string.vr_down);
        String vmText = getString(R.string.vr_max);
        String vmute = getString(R.string.vr_mute);
        String lmText = getString(R.string.vr_lastmessage);
        String rtText = getString(R.string.vr_start);
        String otText = getString(R.string.vr_open);
        String mqText = getString(R.string.vr_msgqueue);
        // Restores the volume and idle look before any action, so a command that finishes at once
        // leaves the screen as it was.
        setVolume(savedVolume);
        statusText.setVisibility(View.GONE);
        statusText.setText(getString(R.string.listening));
        micIcon.setImageResource(R.drawable.voicecommand);
        mainLayout.setBackgroundColor(Color.TRANSPARENT);
        // A cancel phrase in any alternative wins over every other command. With the call dialog
        // up, the dialog is dismissed and cancelVoice speaks; otherwise user_cancel makes
        // speechFinishedReceiver finish a voice-launched screen once the message is spoken.
        for (int idx = 0; idx < results.size(); idx++) {
            String heard = results.get(idx);
            if (heard.equalsIgnoreCase(cancelText)) {
                pendingAction = "user_cancel";
                pickState = "";
                failCount = 0;
                inputBusy = false;
                applySleepBrightness();
                if (dialogShown) {
                    if (confirmDialog != null) {
                        confirmDialog.dismiss();
                    }
                    cancelVoice();
                    return;
                }
                speak(getString(R.string.say_cancelled));
                return;
            }
        }
        // While the call dialog is showing, only a cancel is acted on.
        if (dialogShown)
            return;
        // Picking by name: after dots are removed and hyphens become spaces on both sides, a
        // spoken "Ann-Marie Lee" matches the contact "Ann Marie Lee". A match calls composeSms or
        // placeCall again, which search afresh using these latest results. The choices string,
        // such as ", A, B", is rebuilt for each alternative and spoken again when nothing matches.
        if (pickState.equals("pickName")) {
            String choices = "";
            for (int idx = 0; idx < results.size(); idx++) {
                String heard = results.get(idx);
                choices = "";
                for (Map.Entry<String, String> nameEntry : contactNames.entrySet()) {
                    choices = choices + ", " + nameEntry.getKey();
                    String cname = nameEntry.getKey().replace(".", "").replace("-", " ");
                    heard = heard.replace(".", "").replace("-", " ");
                    if (heard.equalsIgnoreCase(cname)) {
                        heard = nameEntry.getKey();
                        pickState = "";
                        failCount = 0;
                        contactMatches = null;
                        if (pendingAction.equals("sms")) {
                            composeSms();
                            return;
                        } else if (pendingAction.equals("call")) {
                            placeCall();
                            return;
                        }
                    }
                }
            }
            speak(getString(R.string.say_whichname) + choices);
            return;
        } else if (pickState.equals("pick")) {
            String choices = "";
            for (int idx = 0; idx < results.size(); idx++) {
                String heard = results.get(idx);
                choices = "";
                for (Map.Entry<String, Map<String, String>> entry : contactMatches.entrySet()) {
                    Map<String, String> info = entry.getValue();
                    choices = choices + ", " + info.get("type");
                    if (heard.equalsIgnoreCase(info.get("type"))) {
                        if (pendingAction.equals("sms")) {
                            failCount = 0;
                            pickState = "";
                            pendingAction = "";
                            contactMatches = null;
                            inputBusy = false;
                            sendSmsTo(info.get("num"), info.get("name") + " " + info.get("type"));
                            return;
                        } else if (pendingAction.equals("call")) {
                            failCount = 0;
                            pickState = "";
                            pendingAction = "";
                            contactMatches = null;
                            inputBusy = false;
                            confirmCall(info.get("num"), info.get("name"));
                            return;
                        }
                    }
                }
            }
            speak(getString(R.string.say_contactagain) + choices);
            return;
        } else {
            // Each alternative is tried in order, first against the exact command phrases and then
            // word by word; the first alternative that leads to an action ends the loop.
            for (int idx = 0; idx < results.size(); idx++) {
                String heard = results.get(idx);
                if (heard.equalsIgnoreCase(mnText)) {
                    Functions.skipToNextTrack(appContext);
                    finish();
                    return;
                }
                if (heard.equalsIgnoreCase(mpText)) {
                    Functions.skipToPreviousTrack(appContext);
                    Functions.skipToPreviousTrack(appContext);
                    finish();
                    return;
                }
                // adjustVolume shows the new level and finishes the activity after 1 s.
                if (heard.equalsIgnoreCase(vuText)) {
                    adjustVolume("up");
                    return;
                }
                if (heard.equalsIgnoreCase(vdText)) {
                    adjustVolume("down");
                    return;
                }
                if (heard.equalsIgnoreCase(vmText)) {
                    adjustVolume("max");
                    return;
                }
                if (heard.equalsIgnoreCase(vmute)) {
                    adjustVolume("mute");
                    return;
                }
                // A bare command starts a second turn: pendingAction is set and a question is
                // spoken. The next results reach the word scan below with pendingAction still set,
                // so "call" followed by "Ann Lee" ends in placeCall.
                if (heard.equalsIgnoreCase(callText) || heard.equalsIgnoreCase(dialText)) {
                    pendingAction = "call";
                    speak(getString(R.string.say_name));
                    return;
                } else if (heard.equalsIgnoreCase(navText) || heard.equalsIgnoreCase(navText2) || heard.equalsIgnoreCase(getString(R.string.vr_nav3))) {
                    pendingAction = "nav";
                    speak(getString(R.string.say_dest));
                    return;
                } else if (heard.equalsIgnoreCase(textText) || heard.equalsIgnoreCase(textText2) || heard.equalsIgnoreCase(smsText) || heard.equalsIgnoreCase(snText) || heard.equalsIgnoreCase(snText2) || heard.equalsIgnoreCase("send a text")) {
                    pendingAction = "sms";
                    speak(getString(R.string.say_name));
                    return;
                } else if (heard.equalsIgnoreCase(pmText) || heard.equalsIgnoreCase(pmText2)) {
                    Functions.togglePlayPause(appContext);
                    if (launchedByVoice)
                        finish();
                    return;
                } else if (heard.equalsIgnoreCase(smText) || heard.equalsIgnoreCase(smText2) || heard.equalsIgnoreCase(smText3) || heard.equalsIgnoreCase(smText4)) {
                    Functions.togglePlayPause(appContext);
                    if (launchedByVoice)
                        finish();
                    return;
                } else if (heard.equalsIgnoreCase(lmText)) {
                    if (musicMuted && pauseMusic)
                        Functions.musicWasActive = true;

                    if (!useSco && useBluetooth && btRouter != null) {
                        btRouter.stop();
                        btRouter = null;
                    }
                    if (useSco) {
                        voiceController.unbindSco();
                        useSco = false;
                    }
                    Intent i = new Intent(appContext, SmsListener.class);
                    i.putExtra("checkLast", true);
                    startActivity(i);
                    startedActivity = true;
                    finish();
                    return;
                } else if (heard.equalsIgnoreCase(mqText)) {
                    if (!useSco && useBluetooth && btRouter != null) {
                        btRouter.stop();
                        btRouter = null;
                    }
                    if (useSco) {
                        voiceController.unbindSco();
                        useSco = false;
                    }
                    Intent i = new Intent(appContext, MessageQueue.class);
                    startActivity(i);
                    startedActivity = true;
                    finish();
                    return;
                }
                // For Chinese the command is matched as a prefix, because the word split below
                // depends on spaces.
                if (locale.startsWith("zh")) {
                    if (heard.startsWith(textText) || heard.startsWith(textText2) || heard.startsWith(smsText))
                        pendingAction = "sms";
                    if (heard.startsWith(callText) || heard.startsWith(dialText))
                        pendingAction = "call";
                }
                // A single word can set call, nav, sms or app, and a later word overrides an
                // earlier one; "activate" or "active" finishes at once, and a cancel word ends the
                // round silently. Example: "call Ann Lee" sets call and goes to placeCall.
                String[] cmdArray = heard.split(" ");
                for (String s : cmdArray) {
                    if (s.equalsIgnoreCase(callText) || s.equalsIgnoreCase(dialText))
                        pendingAction = "call";
                    if (s.equalsIgnoreCase("activate") || s.equalsIgnoreCase("active")) {
                        finish();
                        return;
                    }
                    if (s.equalsIgnoreCase(cancelText)) {
                        pendingAction = "";
                        failCount = 0;
                        inputBusy = false;
                        applySleepBrightness();
                        return;
                    }
                    // With offline voice, a navigation word asks for the destination as a separate
                    // turn; online, the whole phrase goes on to navigateTo.
                    if (s.equalsIgnoreCase(navText) || s.equalsIgnoreCase(navText2)) {
                        pendingAction = "nav";
                        if (offlineVoice) {
                            speak(getString(R.string.say_dest));
                            return;
                        }
                    }
                    if (s.equalsIgnoreCase(textText) || s.equalsIgnoreCase(textText2) || s.equalsIgnoreCase(smsText))
                        pendingAction = "sms";
                    if (s.equalsIgnoreCase(rtText) || s.equalsIgnoreCase(otText))
                        pendingAction = "app";
                }
                // pendingAction is not reset between alternatives, so an action set by one
                // alternative also applies to the ones that follow. navigateTo and openApp get
                // this alternative, while placeCall and composeSms read the full voiceResults
                // list.
                if (pendingAction.equals("call")) {
                    placeCall();
                    return;
                }
                if (pendingAction.equals("nav")) {
                    navigateTo(heard);
                    return;
                }
                if (pendingAction.equals("sms")) {
                    composeSms();
                    return;
                }
                if (pendingAction.equals("app")) {
                    openApp(heard);
                    return;
                }
            }
            // A second pass treats an alternative that starts with the play word as a music search
            // for the rest of the phrase.
            for (int idx = 0; idx < results.size(); idx++) {
                String heard = results.get(idx);
                if (heard.startsWith(getString(R.string.vr_play))) {
                    String gmSearch = heard.replace(getString(R.string.vr_play) + " ", "").trim();
                    Functions.searchMusic(appContext, gmSearch);
                    finish();
                    return;
                }
            }
            // An unrecognized round counts twice, once here and once at the top, so three such
            // rounds reach 6 > maxFailures and the third reply is already the cancel phrase.
            failCount += 1;
            speak(getString(R.string.say_notrecognized));
            return;
        }
    }

    /**
     * Adjust our brightness down to user-preferred level,
     * after delay time passes.
     */
    private void applySleepBrightness() {
        // Saves the current brightness for a later tap and posts restoreBrightnessTask after
        // set_brightdelay seconds; for example, 10 becomes 10000 ms. windowParams is assigned only
        // here, and onResume calls this whenever sleepBright is on.
        if (sleepBright) {
            windowParams = getWindow().getAttributes();
            originalBrightness = windowParams.screenBrightness;
            int delay = prefs.getInt("set_brightdelay", this.getResources().getInteger(R.integer.set_brightdelay));
            delay *= 1000;
            brightnessHandler.postDelayed(restoreBrightnessTask, delay);
        }
    }

    /**
     * Runnable code to listen for voice from user.
     */
    private Runnable listenTask = new Runnable() {
        // SCO is connected before the prompt so that it plays over the car audio. The pending dim
        // is cancelled, and screenBusy stays set until onPause.
        public void run() {
            if (useSco)
                voiceController.bindSco();
            Functions.screenBusy = true;
            brightnessHandler.removeCallbacks(restoreBrightnessTask);
            // On API 23 and above, missing microphone permission is requested with code 201, and
            // the prompt is spoken from onRequestPermissionsResult once it is granted.
            if (Build.VERSION.SDK_INT > 22) {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                    requestPermissions(permissions, 201);
                    return;
                }
            }
            speak(voicePrompt);
        }
    };
    /**
     * Listener for audio focus.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Focus changes are ignored; focus is only requested before speaking and abandoned in
        // onPause.
        @Override
        public void onAudioFocusChange(int i) {

        }
    };
    /**
     * Change brightness for sleep mode.
     */
    private Runnable restoreBrightnessTask = new Runnable() {
        public void run() {
            // The stored percentage becomes the 0–1 window brightness, so 20 gives 0.2.
            int sBright = prefs.getInt("set_selected_sleepbright", getResources().getInteger(R.integer.set_selected_sleepbright));
            float sCalc = sBright / 100.0f;
            windowParams.screenBrightness = sCalc;
            getWindow().setAttributes(windowParams);
        }
    };
    /**
     * Runnable code to speak the pending text after the Bluetooth delay.
     */
    private Runnable speakTask = new Runnable() {
        public void run() {
            // The same routing and focus logic as speak()'s immediate branch, but it reads
            // speakText when it runs rather than when it was posted.
            int bluetoothActive = 0;
            if (!useSco && useBluetooth && btRouter != null && btRouter.isConnected())
                bluetoothActive = 1;
            if (useSco)
                bluetoothActive = 1;
            if (audioManager.isMusicActive()) {
                audioFocusHeld = true;
                if (audioManager.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.i("Audio", "Audio focus NOT granted");
                }
            }
            speechService.speak(speakText, bluetoothActive);
        }
    };
    /**
     * Starts StartupService to listen for hotword detection.
     */
    private Runnable startServiceTask = new Runnable() {
        public void run() {
            // On API 26 and above the service has to be started as a foreground service; the
            // condition matches the stop in onPause.
            if (Functions.hotwordState.equals("off") && !launchedByVoice) {
                Intent i = new Intent(getApplicationContext(), StartupService.class);
                i.setAction("ACTION_START_SERVICE");
                if (Build.VERSION.SDK_INT > 25) {
                    startForegroundService(i);
                } else {
                    startService(i);
                }
            }
        }
    };
    /**
     * BroadcastReceiver to detect if device is unplugged.
     * Disables carmode and returns to the home screen.
     */
    BroadcastReceiver unplugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // curMode stays 0 when no UiModeManager is available, and 0 never equals the car mode
            // type, so disableCarMode is only reached with a manager.
            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            int curMode = 0;
            if (uiModeManager != null) {
                curMode = uiModeManager.getCurrentModeType();
            }
            if (curMode == Configuration.UI_MODE_TYPE_CAR) {
                uiModeManager.disableCarMode(0);
            }
            // Finishes and opens the home screen as a new task, so the user lands on the launcher
            // rather than on whatever was below this screen.
            SleepMode.this.finish();
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    };
    /**
     * Service connection object to handle connect/disconnect to
     * SpeechService, which manages TTS.
     */
    private ServiceConnection speechConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The service reference is taken from its binder; on disconnect only the flag is
            // cleared, and speechService keeps its old reference.
            SpeechService.SpeechBinder b = (SpeechService.SpeechBinder) binder;
            speechService = b.getService();
            speechBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            speechBound = false;
        }
    };
    /**
     * BroadcastReceiver to trigger when speech service finishes talking,
     * and then listens for next voice command.
     */
    private BroadcastReceiver speechFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A false "ok" extra means speech failed: a TTS error dialog is shown and the loop
            // stops without listening.
            if (intent.hasExtra("ok")) {
                boolean ok = intent.getBooleanExtra("ok", true);
                if (!ok) {
                    DialogFragment dialog =
                            MessageDialog.newInstance(getString(R.string.error), getString(R.string.e_ttserror), true);
                    try {
                        dialog.show(getSupportFragmentManager(), getString(R.string.error));
                    } catch (Exception e) {
                    }
                    return;
                }
            }
            // For a pending call confirmation, the calling dialog is shown and the flow falls
            // through to startRecognition, so a spoken cancel can dismiss it; with the Google
            // recognizer, startRecognition returns while the dialog is up. If the dialog cannot be
            // shown, a toast appears and nothing more happens.
            if (pendingAction.equals("calling")) {
                try {
                    confirmDialog =
                            CallingDialogFragment.newInstance(callNumber, contactName);
                    confirmDialog.show(getSupportFragmentManager(), getString(R.string.ucd));
                } catch (IllegalStateException ise) {
                    Functions.showToast(context, getString(R.string.error), false);
                    return;
                }
                dialogShown = true;
            }
            // After a spoken cancel, a voice-launched screen closes, and a tapped one stays
            // waiting.
            if (pendingAction.equals("user_cancel")) {
                if (launchedByVoice)
                    finish();
                return;
            }
            // Ends the round without listening: counts reset, input unlocked, and dimming
            // scheduled again.
            if ((failCount > maxFailures) || pendingAction.equals("cancel_speech")) {
                failCount = 0;
                inputBusy = false;
                applySleepBrightness();
                return;
            }
            // vrfix restarts the full prompt after 500 ms, now using the Google recognizer set by
            // handleSpeechError.
            if (pendingAction.equals("vrfix")) {
                new Handler().postDelayed(listenTask, 500);
                pendingAction = "";
                return;
            }
            startRecognition();
        }
    };
    /**
     * Handles voice results returned by Google or Offline recognizer.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Codes: 1 results, 2 error (with "error"), 3 listening, 4 processing, 5 recognition
            // error dialog, 6 no speech, 9 offline recognizer not set up, and 10 with error 1 for
            // a volume refusal. If "data" is missing, voiceResults keeps its earlier value, and
            // handleResults handles null.
            int result = 0;
            int errorCode = 0;
            if (intent.hasExtra("result"))
                result = intent.getIntExtra("result", 0);
            if (intent.hasExtra("error"))
                errorCode = intent.getIntExtra("error", 0);
            if (intent.hasExtra("data")) {
                voiceResults = intent.getStringArrayListExtra("data");
            }
            if (result == 1)
                handleResults(voiceResults);
            if (result == 2)
                handleSpeechError(errorCode);
            if (result == 3)
                showListening();
            if (result == 4)
                showProcessing();
            if (result == 5)
                showRecognitionError();
            if (result == 6)
                showNoSpeechError();
            if (result == 9) {
                DialogFragment dialog =
                        MessageDialog.newInstance(getString(R.string.t_error), getString(R.string.d_offlinenotset), false);
                if (!isFinishing())
                    dialog.show(getSupportFragmentManager(), getString(R.string.e_oops));
            }
            if (result == 10) {
                if (errorCode == 1)
                    showVolumeError();
            }
        }
    };
    /**
     * Opens the SMS reply activity to allow composing text.
     */
    private Runnable smsReplyTask = new Runnable() {
        public void run() {
            // Uses smsNumber and contactName, which sendSmsTo sets before posting this task.
            Intent i = new Intent(appContext, SmsReply.class);
            i.putExtra("number", smsNumber);
            i.putExtra("contact", contactName);
            startActivity(i);
            startedActivity = true;
            finish();
        }
    };
    /**
     * Opens the dialer and initiates the call.
     */
    private Runnable callTask = new Runnable() {
        public void run() {
            // The permission is checked again because this runs after a delay; code 203 comes back
            // to dialNumber.
            if (Build.VERSION.SDK_INT > 22) {
                if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = new String[]{Manifest.permission.CALL_PHONE};
                    requestPermissions(permissions, 203);
                    return;
                }
            }
            Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callNumber));
            startActivity(dialIntent);
            finish();
        }
    };
    /**
     * Finishes this activity to clean up.
     */
    private Runnable finishTask = new Runnable() {
        public void run() {
            finish();
        }
    };

    /**
     * The number a spoken phrase stands for: spaces and separators go, "o" becomes 0 and, but in
     * German, Italian, French and Spanish, the digit words "to", "for" and "free" become 2, 4
     * and 3. The name itself is left as spoken.
     */
    private String spokenNumber(String sname) {
        // Example with numberLocale "en_US": "to 4 free" becomes "24 free", then "24free", then
        // "243". "for " is replaced before o becomes 0, because afterwards it would read "f0r";
        // "free" is matched after spaces are gone. Callers decide with Functions.isNumeric whether
        // the result is a number.
        String num = sname;
        boolean englishDigitWords = !numberLocale.equals("de_DE") && !numberLocale.equals("it_IT") && !numberLocale.equals("fr_FR") && !numberLocale.startsWith("es_");
        if (englishDigitWords) {
            num = num.replaceAll("(?i)to ", "2").replaceAll("(?i)for ", "4");
        }
        num = num.replace(" ", "").replace("o", "0").replace("O", "0").replace(":", "").replace("-", "");
        if (englishDigitWords) {
            num = num.replaceAll("(?i)free", "3");
        }
        return num;
    }

    /**
     * Composes an SMS message.
     */
    private void composeSms() {
        boolean lookup = false;
        // Alternatives are tried in order. lookup becomes true only on the last one, so "contact
        // not found" is spoken only after every alternative has failed; an earlier alternative
        // with no matches just moves on.
        int rmax = voiceResults.size();
        for (int i = 0; i < rmax; i++) {
            if (voiceResults.size() == (i + 1)) {
                lookup = true;
            }
            // Removes the connector " to " and the localized SMS, text and send phrases, leaving a
            // spoken name or number.
            String sname = voiceResults.get(i).replaceAll("(?i) to ", "").replaceAll("(?i)" + getString(R.string.vr_sms), "").replaceAll("(?i)" + getString(R.string.vr_text), "").replaceAll("(?i)" + getString(R.string.vr_text2), "").replaceAll("(?i)" + getString(R.string.vr_send1), "");
            // French and Spanish articles between the command and the name are removed before the
            // lookup.
            if (numberLocale.equals("fr_FR")) {
                sname = sname.replaceAll("(?i) un ", "").replaceAll("(?i) une ", "");
            }
            if (numberLocale.startsWith("es_")) {
                sname = sname.replaceAll("(?i) a ", "");
            }
            sname = sname.trim();
            String num = spokenNumber(sname);
            // A spoken number skips contact lookup and goes straight to SMS, with the spoken text
            // used as the recipient name.
            if (Functions.isNumeric(num)) {
                failCount = 0;
                pendingAction = "";
                sendSmsTo(num, sname);
                return;
            }
            // Without contacts permission, code 202 is requested, and onRequestPermissionsResult
            // calls this method again.
            if (Build.VERSION.SDK_INT > 22) {
                if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
                    requestPermissions(permissions, 202);
                    return;
                }
            }
            // Several matches start a choice: with more than one distinct display name
            // (matchCount) the user picks by name, otherwise by number type; for example, one name
            // with two numbers asks ", mobile, work".
            contactMatches = findContacts(sname, appContext);
            if ((contactMatches.size() == 0) && lookup) {
                failCount += 1;
                speak(getString(R.string.say_contactnotfound));
                return;
            } else if (contactMatches.size() > 1) {
                pickState = "pick";
                String str = "";
                String msgStr = getString(R.string.say_whichno);
                if (matchCount > 1) {
                    pickState = "pickName";
                    msgStr = getString(R.string.say_whichname);
                    for (Map.Entry<String, String> nameEntry : contactNames.entrySet()) {
                        str = str + ", " + nameEntry.getKey();
                    }
                } else {
                    for (Map.Entry<String, Map<String, String>> entry : contactMatches.entrySet()) {
                        Map<String, String> info = entry.getValue();
                        str = str + ", " + info.get("type");
                    }
                }
                speak(msgStr + str);
                return;
            } else if (contactMatches.size() == 1) {
                String cname = "";
                String phoneNum = "";
                for (Map.Entry<String, Map<String, String>> entry : contactMatches.entrySet()) {
                    Map<String, String> info = entry.getValue();
                    phoneNum = info.get("num");
                    cname = info.get("name");
                }
                failCount = 0;
                pendingAction = "";
                inputBusy = false;
                sendSmsTo(phoneNum, cname);
                return;
            }
        }
    }

    /**
     * Opens a new activity and initiates sending SMS.
     *
     * @param num   Recipient number
     * @param sname Recipient name (or number)
     */
    private void sendSmsTo(String num, String sname) {
        // Over a connected Bluetooth router or SCO, the audio route is released and SmsReply opens
        // 1000 ms later through smsReplyTask; otherwise it opens at once. startedActivity keeps
        // onPause from restarting the remote listener.
        if (pauseMusic && musicMuted)
            Functions.musicWasActive = true;
        if (btRouter != null && (!useSco && useBluetooth && btRouter.isConnected())) {
            btRouter.stop();
            smsNumber = num;
            contactName = sname;
            new Handler().postDelayed(smsReplyTask, 1000);
        } else if (useSco) {
            smsNumber = num;
            contactName = sname;
            voiceController.unbindSco();
            useSco = false;
            new Handler().postDelayed(smsReplyTask, 1000);
        } else {
            Intent i = new Intent(appContext, SmsReply.class);
            i.putExtra("number", num);
            i.putExtra("contact", sname);
            startActivity(i);
            startedActivity = true;
            finish();
        }
    }

    /**
     * Place phone call.
     */
    private void placeCall() {
        // Works like composeSms, but only the call and phone phrases are removed, and a spoken
        // number goes to confirmCall with an empty name.
        boolean lookup = false;
        int rmax = voiceResults.size();
        for (int i = 0; i < rmax; i++) {
            if ((i + 1) == voiceResults.size()) {
                lookup = true;
            }
            String sname = voiceResults.get(i).replaceAll("(?i)" + getString(R.string.vr_call), "").replaceAll("(?i)" + getString(R.string.vr_phone), "");
            if (numberLocale.equals("fr_FR")) {
                sname = sname.replaceAll("(?i) un ", "").replaceAll("(?i) une ", "");
            }
            if (numberLocale.startsWith("es_")) {
                sname = sname.replaceAll("(?i) a ", "");
            }
            sname = sname.trim();
            String num = spokenNumber(sname);
            if (Functions.isNumeric(num)) {
                failCount = 0;
                inputBusy = false;
                confirmCall(num, "");
                return;
            }
            if (Build.VERSION.SDK_INT > 22) {
                if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
                    requestPermissions(permissions, 202);
                    return;
                }
            }
            contactMatches = findContacts(sname, appContext);
            if ((contactMatches.size() == 0) && lookup) {
                failCount += 1;
                speak(getString(R.string.say_contactnotfound));
                return;
            } else if (contactMatches.size() > 1) {
                pickState = "pick";
                String str = "";
                String msgStr = getString(R.string.say_whichno);
                if (matchCount > 1) {
                    pickState = "pickName";
                    msgStr = getString(R.string.say_whichname);
                    for (Map.Entry<String, String> nameEntry : contactNames.entrySet()) {
                        str = str + ", " + nameEntry.getKey();
                    }
                } else {
                    for (Map.Entry<String, Map<String, String>> entry : contactMatches.entrySet()) {
                        Map<String, String> info = entry.getValue();
                        str = str + ", " + info.get("type");
                    }
                }
                speak(msgStr + str);
                return;
            } else if (contactMatches.size() == 1) {
                String cname = "";
                String phoneNum = "";
                for (Map.Entry<String, Map<String, String>> entry : contactMatches.entrySet()) {
                    Map<String, String> info = entry.getValue();
                    phoneNum = info.get("num");
                    cname = info.get("name");
                }
                failCount = 0;
                pendingAction = "";
                inputBusy = false;
                confirmCall(phoneNum, cname);
                return;
            }
        }
    }

    /**
     * Confirm call before continuing, if option is set.
     *
     * @param num   Phone number
     * @param dname Name to display
     */
    private void confirmCall(String num, String dname) {
        // An empty name is shown and spoken as the number, while contactName keeps the empty
        // string for the dialog.
        String displayName = dname.equals("") ? num : dname;
        callNumber = num;
        contactName = dname;
        // With call confirmation on, "calling" makes speechFinishedReceiver show
        // CallingDialogFragment with callNumber and contactName once the announcement ends;
        // otherwise the call is placed now.
        if (prefs.getBoolean("set_callconf", false)) {
            pendingAction = "calling";
            speak(getString(R.string.d_calling) + displayName);
        } else {
            dialNumber();
        }
    }

    /**
     * Dial the number.
     */
    public void dialNumber() {
        // Needs CALL_PHONE on API 23 and above; a grant for code 203 comes back here.
        if (Build.VERSION.SDK_INT > 22) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{Manifest.permission.CALL_PHONE};
                requestPermissions(permissions, 203);
                return;
            }
        }
        // With Bluetooth or SCO, the call starts 1300 ms later through callTask. Only the direct
        // path starts LoudspeakerService (default on) and places the call at once, and it finishes
        // even if no dialer was found.
        if ((btRouter != null && (!useSco && useBluetooth && btRouter.isConnected()))) {
            btRouter.stop();
            btRouter = null;
            new Handler().postDelayed(callTask, 1300);
        } else if (useSco) {
            new Handler().postDelayed(callTask, 1300);
        } else {
            if (prefs.getBoolean("set_loudspeaker", true)) {
                Intent intent = new Intent(this, LoudspeakerService.class);
                if (Build.VERSION.SDK_INT > 25) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
            Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callNumber));
            try {
                startActivity(dialIntent);
            } catch (ActivityNotFoundException ae) {
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }

    /**
     * Cancel voice recognition, go back to normal mode.
     */
    public void cancelVoice() {
        // user_cancel makes speechFinishedReceiver close a voice-launched screen after the cancel
        // message.
        voiceController.unbindAll();
        setVolume(savedVolume);
        pendingAction = "user_cancel";
        speak(getString(R.string.say_cancelled));
    }

    /**
     * Use matching logic to find a contact phone number with associated type.
     *
     * @param name    The contact name to search
     * @param context Current activity context
     * @return Contact details if found, or empty map
     */
    public Map<String, Map<String, String>> findContacts(String name, Context context) {
        String[] projection;
        String tempContactName;
        // matchCount is reset here and set at the end to the number of distinct display names,
        // which composeSms and placeCall use to choose between picking by name and by type.
        matchCount = 0;
        String otText = getString(R.string.vr_other);
        String hmText = getString(R.string.vr_home);
        String mText = getString(R.string.vr_mobile);
        String wText = getString(R.string.vr_work);
        Cursor phones = null;
        String ttype = null;
        Locale ll = Locale.getDefault();
        String searchName = name.toLowerCase(ll);
        // Type words limit the results: "Ann Lee on mobile" searches "Ann Lee" for mobile numbers
        // only. Each check uses the original lowercased text, so if several type words appear, the
        // last check that matches (work after home after mobile) sets ttype.
        if (searchName.contains(" " + mText.toLowerCase(ll))) {
            tempContactName = name.replaceAll("(?i) on " + mText, " ");
            name = tempContactName.replaceAll("(?i) " + mText, " ").trim();
            ttype = mText;
        }
        if (searchName.contains(" " + hmText.toLowerCase(ll))) {
            tempContactName = name.replaceAll("(?i) at " + hmText, " ");
            name = tempContactName.replaceAll("(?i) " + hmText, " ").trim();
            ttype = hmText;
        }
        if (searchName.contains(" " + wText.toLowerCase(ll))) {
            tempContactName = name.replaceAll("(?i) at " + wText, " ");
            name = tempContactName.replaceAll("(?i) " + wText, " ").trim();
            ttype = wText;
        }
        Map<String, Map<String, String>> outerMap = new HashMap<>();
        // If only a type word was spoken, nothing is left to search and the empty map is returned.
        if (name.equals("")) {
            return outerMap;
        }
        projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        // Each following query runs only when the one before returned no rows; a null cursor at
        // any step skips the rest and gives an empty map. The first try is the exact display name,
        // ignoring case.
        phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ? COLLATE NOCASE", new String[]{name}, null);
        if (phones != null && phones.getCount() == 0) {
            phones.close();
            String[] lookupProjection = new String[]{ContactsContract.Contacts.LOOKUP_KEY};
            // Failing that, the spoken text is tried as a phone number; its contact's lookup key
            // then brings back all of that contact's phone rows.
            phones = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, lookupProjection, ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? COLLATE NOCASE", new String[]{name}, null);
            if (phones != null && phones.moveToFirst()) {
                String LOOKUP_KEY = phones.getString(0);
                phones.close();
                phones = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, ContactsContract.Contacts.LOOKUP_KEY + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[]{LOOKUP_KEY, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);
            }
        }
        // Alternative spellings of the name, kept for the later fuzzy search
        String newName = "";
        // Two or three words get a period: "A B" becomes "A B." and "A B C" becomes "A B. C".
        if (phones != null && phones.getCount() == 0) {
            String[] nId = name.split(" ");
            int nLen = nId.length;
            if (nLen == 3) {
                newName = nId[0] + " " + nId[1] + ". " + nId[2];
            }
            if (nLen == 2) {
                newName = nId[0] + " " + nId[1] + ".";
            }
            if (!newName.equals("")) {
                phones.close();
                phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ? COLLATE NOCASE", new String[]{newName}, null);
            }
        }
        // Then hyphenated forms: "A B" becomes "A-B" and "A B C" becomes "A B-C".
        if (phones != null && phones.getCount() == 0) {
            String[] nId = name.split(" ");
            int nLen = nId.length;
            if (nLen == 3) {
                newName = nId[0] + " " + nId[1] + "-" + nId[2];
            }
            if (nLen == 2) {
                newName = nId[0] + "-" + nId[1];
            }
            if (!newName.equals("")) {
                phones.close();
                phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ? COLLATE NOCASE", new String[]{newName}, null);
            }
        }
        // For two words only, the words are joined by " ? ", which is matched as a literal value;
        // with three words, newName keeps the hyphen form.
        if (phones != null && phones.getCount() == 0) {
            String[] nId = name.split(" ");
            int nLen = nId.length;
            if (nLen == 2) {
                newName = nId[0] + " ? " + nId[1];
            }
            if (!newName.equals("")) {
                phones.close();
                phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ? COLLATE NOCASE", new String[]{newName}, null);
            }
        }
        // Then any display name that contains the spoken name.
        if (phones != null && phones.getCount() == 0) {
            phones.close();
            phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? ", new String[]{"%" + name + "%"}, null);
        }
        // Lastly any display name containing the most recent alternative spelling, if one was
        // built.
        if (phones != null && phones.getCount() == 0) {
            if (!newName.equals("")) {
                phones.close();
                phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? ", new String[]{"%" + newName + "%"}, null);
            }
        }
        Map<String, String> innerMap = new HashMap<>();
        contactNames = new HashMap<>();
        if (phones != null) {
            int counter = 0;
            if (phones.moveToFirst()) {
                do {
                    // A null or unparsable TYPE column becomes 99, which falls to the "other"
                    // label; custom types use the LABEL column.
                    int phoneType = 99;
                    try {
                        if (phones.getString(1) != null)
                            phoneType = Integer.valueOf(phones.getString(1));
                    } catch (NumberFormatException ne) {
                        phoneType = 99;
                    }
                    String typeString;
                    if (phoneType == Phone.TYPE_MOBILE) {
                        typeString = mText;
                    } else if (phoneType == Phone.TYPE_HOME) {
                        typeString = hmText;
                    } else if (phoneType == Phone.TYPE_WORK) {
                        typeString = wText;
                    } else if (phoneType == Phone.TYPE_CUSTOM) {
                        typeString = phones.getString(2);
                    } else {
                        typeString = otText;
                    }
                    // Rows whose type differs from a spoken type word, or whose number is null,
                    // are skipped.
                    if ((ttype == null) || (ttype.equals(typeString))) {
                        String number = phones.getString(0);
                        if (number != null) {
                            String cleanNum = number.replace(" ", "");
                            String dname = phones.getString(3);
                            contactNames.put(dname, dname);
                            // innerMap only ever holds the last kept number under "num", so only a
                            // number equal to the row just before it is treated as a duplicate.
                            // The display name still goes into contactNames.
                            if (innerMap.containsValue(cleanNum)) {
                                Log.i("UCD", "duplicate name");
                            } else {
                                innerMap.put("num", cleanNum);
                                // When a type word was spoken, the stored name carries it, for
                                // example "A B (mobile label)".
                                if ((ttype != null) && (ttype.equals(typeString))) {
                                    dname = dname + " (" + typeString + ")";
                                }
                                Map<String, String> innerMap2 = new HashMap<>();
                                innerMap2.put("num", cleanNum);
                                innerMap2.put("type", typeString);
                                innerMap2.put("name", dname);
                                // Keys are the row counter as a string, so skipped rows leave
                                // gaps; HashMap order is not fixed, so choices may be spoken in
                                // any order.
                                outerMap.put(String.valueOf(counter), innerMap2);
                            }
                        }
                    }
                    counter += 1;
                } while (phones.moveToNext());
            }
            phones.close();
        }
        matchCount = contactNames.size();
        return outerMap;
    }

    /**
     * Adjust the system volume to value specified by direction.
     *
     * @param direction Direction up/down or other indicator of desired volume
     */
    private void adjustVolume(String direction) {
        // Up and down move in steps of 2 and are clamped: current 14 with max 15 goes up to 15.
        // Any other direction string leaves the level unchanged.
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (direction.equals("up")) {
            currentVolume = currentVolume + 2;
            if (currentVolume > maxVolume)
                currentVolume = maxVolume;
        }
        if (direction.equals("down")) {
            currentVolume = currentVolume - 2;
            if (currentVolume < 0)
                currentVolume = 0;
        }
        if (direction.equals("max"))
            currentVolume = maxVolume;
        if (direction.equals("mute"))
            currentVolume = 0;
        setVolume(currentVolume);
        // Updating savedVolume makes the later restores in onPause and handleResults keep the new
        // level.
        savedVolume = currentVolume;
        // Integer percentage of the maximum: 9 of 15 gives 900 / 15 = 60%. The screen finishes
        // 1000 ms later through finishTask.
        int volumePercent = (currentVolume * 100) / maxVolume;
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.volume) + " " + volumePercent + "%");
        new Handler().postDelayed(finishTask, 1000);
    }

    /**
     * Sets the music stream volume, showing a dialog if this is not permitted.
     *
     * @param vl Desired volume level to set.
     */
    private void setVolume(int vl) {
        try {
            // When the system refuses the change, a SecurityException is thrown; on API 23 and
            // above the notification-access dialog is shown, and otherwise nothing happens.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vl, 0);
        } catch (SecurityException sec) {
            if (Build.VERSION.SDK_INT > 22) {
                showVolumeError();
            }
        }
    }

    /**
     * Launch the specified app from voice input.
     *
     * @param text Voice command input
     */
    private void openApp(String text) {
        pendingAction = "";
        // Removes the localized start word and "open " before the spoken app name, and "e-mail" is
        // normalized to "email".
        String appName = text.replaceAll("(?i)" + getString(R.string.vr_start) + " ", "").replaceAll("(?i)open ", "").trim();

        if (appName.equals("e-mail")) {
            appName = "email";
        }
        String className = "";
        String pkgName = "";
        boolean haveApp = false;
        Cursor cursor;
        String[] projection;
        projection = new String[]{"*"};
        // Looks up the app list from CarProvider: first an exact label ignoring case, then any
        // label containing the name, taking one row ordered by _id. Columns 2 and 3 give the class
        // and package names.
        cursor = getContentResolver().query(CarProvider.appsUri, projection, "applabel = ? COLLATE NOCASE", new String[]{appName}, "_id LIMIT 1");
        if (cursor != null && cursor.moveToFirst()) {
            className = cursor.getString(2);
            pkgName = cursor.getString(3);
            haveApp = true;
        } else {
            if (cursor != null) cursor.close();
            cursor = getContentResolver().query(CarProvider.appsUri, projection, "applabel LIKE ?", new String[]{"%" + appName + "%"}, "_id LIMIT 1");
            if (cursor != null && cursor.moveToFirst()) {
                className = cursor.getString(2);
                pkgName = cursor.getString(3);
                haveApp = true;
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        // A found app is launched by explicit component and the screen closes; if the component
        // cannot be started, an error is spoken and the screen stays. An unknown name counts as a
        // failure.
        if (haveApp) {
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.setComponent(new ComponentName(pkgName, className));
            inputBusy = false;
            try {
                startActivity(launchIntent);
                finish();
            } catch (ActivityNotFoundException ae) {
                speak(getString(R.string.e_noactivity));
            }
        } else {
            failCount += 1;
            speak(getString(R.string.say_appnotfound));
        }
    }

    /**
     * Navigate to voice-specified location.
     *
     * @param oLoc Original spoken location string
     */
    private void navigateTo(String oLoc) {
        pendingAction = "";
        inputBusy = false;
        // Removes the navigation phrases followed by a space (the match is case-sensitive) and
        // passes the rest as the query of a google.navigation URI.
        oLoc = oLoc.replace(getString(R.string.vr_nav3) + " ", "");
        oLoc = oLoc.replace(getString(R.string.vr_nav2) + " ", "");
        oLoc = oLoc.replace(getString(R.string.vr_nav1) + " ", "");
        Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + oLoc));
        navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(navigationIntent);
        } catch (ActivityNotFoundException ne) {
            // Without a navigation app, cancel_speech ends the round after the message; otherwise
            // the screen closes once navigation starts.
            pendingAction = "cancel_speech";
            speak(getString(R.string.say_nonav));
            return;
        }
        finish();
    }
}
