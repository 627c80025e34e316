/*
 * Drives the app's voice parts under Robolectric: spoken text, speech recognition, the offline and
 * hotword add-ons, Bluetooth SCO routing and the tile-label request. Results are checked through
 * the broadcasts that setUp's receiver records, and through shadow state. Each test reads
 * `received` by position, so its indices follow the order in which the broadcasts that test
 * triggers arrive. Static flags in Functions are set and read directly, so their values carry from
 * one step to the next.
 */
package com.brirozo.ultimatecardock;

import static com.brirozo.ultimatecardock.TestSupport.app;
import static com.brirozo.ultimatecardock.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.brirozo.ultimatecardock.receivers.GetLabelReceiver;
import com.brirozo.ultimatecardock.receivers.HotwordReceiver;
import com.brirozo.ultimatecardock.services.BTscoService;
import com.brirozo.ultimatecardock.services.GetLabelsService;
import com.brirozo.ultimatecardock.services.RecognizeService;
import com.brirozo.ultimatecardock.services.SpeechService;
import com.brirozo.ultimatecardock.services.VoiceServiceConnector;
import com.brirozo.ultimatecardock.util.Announcer;
import com.brirozo.ultimatecardock.util.Functions;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VoiceComponentsTest extends AppTest {

    /**
     * Every intent the recorder catches, in arrival order. Tests read it by index, so an extra
     * matching broadcast would shift later positions.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void setUp() {
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // Only these five actions are recorded: speech finished, recognition result, returned
        // labels, and hotword start and stop.
        IntentFilter filter = new IntentFilter("SpeechFinished");
        filter.addAction("com.brirozo.vrResult");
        filter.addAction("com.brirozo.returnLabels");
        filter.addAction("com.brirozo.ucdhotword.START");
        filter.addAction("com.brirozo.ucdhotword.STOP");
        app().registerReceiver(recorder, filter);
    }

    @Test
    public void speechIsSpokenAndReportedFinishedOrFailedForAMissingLanguage() {
        // The second argument of speak picks the output stream. With 1 the engine gets the
        // voice-call stream, and with 0 no stream key is passed at all.
        SpeechService speech = TestSupport.bindSpeech();
        speech.speak("Hello", 1);
        idle(10);
        assertEquals(Arrays.asList("Hello"), TestSupport.spoken());
        assertEquals(String.valueOf(AudioManager.STREAM_VOICE_CALL), ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_STREAM));
        // The first recorded broadcast is the finish report for "Hello", which carries ok=true.
        assertTrue(received.get(0).getBooleanExtra("ok", false));
        speech.speak("Bye", 0);
        idle(10);
        assertEquals(null, ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_STREAM));

        // With Germany as the default locale, a newly bound speech service reports ok=false, the
        // missing-language case. The finally block restores US so later tests see the usual
        // locale.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            TestSupport.bindSpeech();
            idle(10);
            assertFalse(received.get(received.size() - 1).getBooleanExtra("ok", true));
        } finally {
            java.util.Locale.setDefault(java.util.Locale.US);
        }
    }

    /**
     * Shorthand for an online listening session.
     */
    private RecognizeService listening() {
        return listening(false);
    }

    /**
     * Makes a recognition engine discoverable, starts RecognizeService in the given mode and waits
     * 1000 ms of looper time so listening has begun before the caller triggers engine callbacks.
     */
    private RecognizeService listening(boolean offline) {
        ComponentName engine = new ComponentName("com.speech", "com.speech.Recognizer");
        // SpeechRecognizer finds its engine as a service that answers
        // RecognitionService.SERVICE_INTERFACE. Without this component and filter, no engine would
        // be found.
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(engine);
        shadowOf(app().getPackageManager()).addIntentFilterForService(engine, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // Any sound the service plays reports a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        RecognizeService recognizer = Robolectric.buildService(RecognizeService.class).create().bind().get();
        recognizer.setOfflineMode(offline);
        recognizer.restartListening();
        idle(1000);
        return recognizer;
    }

    @Test
    public void recognitionMutesTheStreamsAndReportsResultsAndRealErrors() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The music stream starts at 7, so muting (0) and restoring (7) can both be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        RecognizeService recognizer = listening();
        ShadowSpeechRecognizer engine = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A no-match error that arrives before onReadyForSpeech sends nothing.
        engine.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(received.isEmpty());
        // Once the engine is ready and 600 ms have passed, a network error counts as a real
        // failure.
        engine.triggerOnReadyForSpeech(new Bundle());
        idle(600);
        engine.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        idle(10);
        // That failure gives two broadcasts: first one with result 3, then one with result 2 that
        // carries the engine's error code. After the failure the music volume is back at 7.
        assertEquals(3, received.get(0).getIntExtra("result", 0));
        assertEquals(2, received.get(1).getIntExtra("result", 0));
        assertEquals(SpeechRecognizer.ERROR_NETWORK, received.get(1).getIntExtra("error", 0));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A new session creates a new engine, so the shadow is fetched again before results are
        // triggered.
        recognizer.restartListening();
        idle(1000);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("call Ann")));
        engine = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Results arrive as result 1 with the recognised strings in "data".
        engine.triggerOnResults(results);
        idle(10);
        Intent last = received.get(received.size() - 1);
        assertEquals(1, last.getIntExtra("result", 0));
        assertEquals(Arrays.asList("call Ann"), last.getStringArrayListExtra("data"));
        // An error after results are delivered sends nothing, so the last broadcast is still the
        // result.
        engine.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        idle(10);
        assertEquals(last, received.get(received.size() - 1));
    }

    @Test
    public void offlineTheLastPartialTextIsTheResultButOnlyForItsOwnSession() {
        RecognizeService recognizer = listening(true);
        ShadowSpeechRecognizer engine = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Bundle partial = new Bundle();
        // This literal key matches SpeechRecognizer.RESULTS_RECOGNITION.
        partial.putStringArrayList("results_recognition", new ArrayList<String>(Arrays.asList("call Ann")));
        engine.triggerOnReadyForSpeech(new Bundle());
        engine.triggerOnPartialResults(partial);
        idle(600);
        // In offline mode, a network error after partial text delivers that partial text as the
        // result.
        engine.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        idle(10);
        assertEquals(Arrays.asList("call Ann"), received.get(received.size() - 1).getStringArrayListExtra("data"));

        // The next session has no partial text of its own, so the earlier "call Ann" is not
        // reused. It ends as result 2 with error 9, not the network error that was triggered.
        recognizer.restartListening();
        idle(1000);
        engine = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        engine.triggerOnReadyForSpeech(new Bundle());
        idle(600);
        engine.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        idle(10);
        assertEquals(2, received.get(received.size() - 1).getIntExtra("result", 0));
        assertEquals(9, received.get(received.size() - 1).getIntExtra("error", 0));
    }

    @Test
    public void theOfflineAddOnIsToldTheModeWhenItConnects() {
        final List<Message> messages = new ArrayList<Message>();
        // The Messenger stands in for the offline add-on. Message.obtain copies each message,
        // because the looper recycles the original once handleMessage returns.
        Messenger addOn = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
        // Binding to this action in the add-on's package now connects to the Messenger's binder.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.brirozo.ucdoffline.BIND_RECOGNIZER").setPackage("com.brirozo.ucdoffline"),
                new ComponentName("com.brirozo.ucdoffline", "com.brirozo.ucdoffline.Recognizer"), addOn.getBinder());
        VoiceServiceConnector connector = new VoiceServiceConnector(app());
        assertTrue(connector.bindOfflineService(1));
        idle(10);
        connector.sendToOffline(2, 1);
        idle(10);
        // On connecting, the connector first sends message 1 with the mode passed to
        // bindOfflineService (1) in arg1. The message sent explicitly arrives after it, as what=2.
        assertEquals(1, messages.get(0).what);
        assertEquals(1, messages.get(0).arg1);
        assertEquals(2, messages.get(1).what);
    }

    @Test
    public void scoRoutingIsOnWhileStartedAndOffWhenStopped() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The service's binder is handed to TestSupport.serve so that bindSco reaches this
        // instance.
        BTscoService sco = Robolectric.buildService(BTscoService.class).create().bind().get();
        TestSupport.serve(BTscoService.class, sco.binder);
        VoiceServiceConnector connector = new VoiceServiceConnector(app());
        connector.bindSco();
        idle(10);
        assertTrue(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // unbindSco turns SCO off and restores normal mode with no idle in between. A second bind
        // then turns SCO on again.
        connector.unbindSco();
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        connector.bindSco();
        idle(10);
        assertTrue(audio.isBluetoothScoOn());
        connector.unbindSco();

        // SCO must be reported as available off call before the Announcer can follow headset
        // state.
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        final List<String> hooks = new ArrayList<String>();
        Announcer headset = new Announcer(app()) {
            public void onConnected() { hooks.add("connected"); }
            public void onDisconnected() { hooks.add("disconnected"); }
            public void onStateChanged() { hooks.add("changed"); }
        };
        headset.start();
        // A connected SCO state broadcast sets isConnected, and a disconnected one clears it. The
        // hooks record one onConnected and one onDisconnected, and onStateChanged is not called in
        // this sequence.
        app().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        idle(10);
        assertTrue(headset.isConnected());
        app().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        idle(10);
        assertFalse(headset.isConnected());
        headset.stop();
        assertEquals(Arrays.asList("connected", "disconnected"), hooks);
    }

    @Test
    public void theHotwordAddOnIsStartedAndStoppedAndItsRepliesAreHandled() {
        // Requesting a remote start broadcasts the START action and sets Functions.remoteStarted;
        // a stop request broadcasts STOP and clears it.
        Functions.requestRemoteStart(app());
        idle(10);
        assertTrue(Functions.remoteStarted);
        Functions.requestRemoteStop(app());
        idle(10);
        assertFalse(Functions.remoteStarted);
        assertEquals("com.brirozo.ucdhotword.START", received.get(0).getAction());
        assertEquals("com.brirozo.ucdhotword.STOP", received.get(1).getAction());

        HotwordReceiver receiver = new HotwordReceiver();
        // A "setup" reply turns on the set_hotword preference, and a "failed" result shows the
        // hotword-failed toast.
        receiver.onReceive(app(), new Intent().putExtra("setup", true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("set_hotword", false));
        receiver.onReceive(app(), new Intent().putExtra("res", "failed"));
        assertEquals(app().getString(R.string.d_hotword_failed), ShadowToast.getTextOfLatestToast());

        // While screenBusy is set, a detection only marks remoteActive and opens no screen. Once
        // the flag is cleared, the same detection opens HotwordDetected.
        Functions.screenBusy = true;
        receiver.onReceive(app(), new Intent().putExtra("res", "detected"));
        assertTrue(Functions.remoteActive);
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        Functions.screenBusy = false;
        receiver.onReceive(app(), new Intent().putExtra("res", "detected"));
        Intent detected = shadowOf(app()).getNextStartedActivity();
        assertEquals(HotwordDetected.class.getName(), detected.getComponent().getClassName());

        // HotwordDetected starts SleepMode with autostart=true and then finishes itself.
        HotwordDetected screen = Robolectric.buildActivity(HotwordDetected.class, detected).setup().get();
        Intent voice = shadowOf(screen).getNextStartedActivity();
        assertEquals(SleepMode.class.getName(), voice.getComponent().getClassName());
        assertTrue(voice.getBooleanExtra("autostart", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theAddOnAsksForTheTileLabelsOfInstalledApps() {
        // A single tile labelled "Maps" exists for the label request to return.
        TestSupport.insertTile("0", "1", "Maps", "com.maps.Main", "com.maps", null);
        // The GET_LABELS broadcast only starts GetLabelsService. Running that service then
        // broadcasts the labels as a string array.
        new GetLabelReceiver().onReceive(app(), new Intent("com.brirozo.ultimatecardock.GET_LABELS"));
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(GetLabelsService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(GetLabelsService.class, start).create().startCommand(0, 1);
        idle(10);
        assertArrayEquals(new String[]{"Maps"}, received.get(0).getStringArrayExtra("labels"));
    }
}
