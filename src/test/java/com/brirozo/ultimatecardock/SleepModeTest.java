/*
 * Robolectric tests that drive the SleepMode voice screen and check what each heard phrase makes
 * it do. setUp grants the recording, contacts and calling permissions, binds the app's speech and
 * recognition services, and fills the contacts table with four phone rows. Most tests open a
 * screen with start() and feed it phrases with hear(), which broadcasts the result intent the
 * recognition service sends. The assertions then read the started activity, the dispatched media
 * keys, the music stream volume or the last spoken line. start() keeps a single controller, so
 * each new screen closes the previous one first.
 */
package com.brirozo.ultimatecardock;

import static com.brirozo.ultimatecardock.TestSupport.app;
import static com.brirozo.ultimatecardock.TestSupport.idle;
import static com.brirozo.ultimatecardock.TestSupport.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.speech.RecognitionService;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.widget.TextView;

import com.brirozo.ultimatecardock.services.LoudspeakerService;
import com.brirozo.ultimatecardock.services.RecognizeService;
import com.brirozo.ultimatecardock.util.CallingDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

public class SleepModeTest extends AppTest {

    private AudioManager audio;

    @Before
    public void setUp() {
        // Granted before any screen is built, so the screen's permission checks pass and
        // recording, contact lookup and calling can go ahead.
        TestSupport.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        // Every source the screen's media players open is given a 100 ms duration and no
        // preparation delay. Without a provider, Robolectric's media player rejects sources it
        // does not know.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        TestSupport.bindSpeech();
        TestSupport.bindRecognizer();
        // Rows are name, number, type triples. Bob Ray has two rows (home 5550001, work 5550002),
        // so calling him takes the which-number path. Ann Lee and Roberto Diaz each have a single
        // mobile number.
        ContactsProvider.install("Ann Lee", "5551234", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                "Bob Ray", "5550001", ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
                "Bob Ray", "5550002", ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                "Roberto Diaz", "5554321", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        // The shadow of this manager records dispatched media key events and holds the stream
        // volumes that the tests check.
        audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Kept so start() can tear down the screen from the previous step before it builds the next
     * one.
     */
    private ActivityController<SleepMode> controller;

    /** A new voice screen; the one before it is closed first. */
    private SleepMode start() {
        // Runs pause, stop and destroy on the old screen, so two screens are never alive at the
        // same time within one test.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(SleepMode.class).setup();
        // A short idle lets work the screen posted during setup run before a phrase arrives.
        idle(10);
        return controller.get();
    }

    /** The recognizer's result, as RecognizeService reports it. */
    private void hear(SleepMode sleep, String... words) {
        // The result code 1 and the candidate list match the shape the screen reads. Each word
        // argument becomes one candidate, so hear(sleep, "call Bob Ray") sends a single-candidate
        // list.
        sleep.sendBroadcast(new Intent("com.brirozo.vrResult").putExtra("result", 1)
                .putStringArrayListExtra("data", new ArrayList<String>(Arrays.asList(words))));
        // One second of looper time lets delayed handling, such as a spoken reply, finish before
        // the test asserts.
        idle(1000);
    }

    private Intent started(SleepMode sleep) {
        // Each call takes the next recorded start off the queue, and returns null once none are
        // left; the cancel check relies on that.
        return shadowOf(sleep).getNextStartedActivity();
    }

    @Test
    public void aVoiceStartPromptsListensAndRunsTheHeardCommand() {
        // A package service registered for RecognitionService.SERVICE_INTERFACE makes the package
        // manager report an installed speech recognition engine.
        ComponentName engine = new ComponentName("com.speech", "com.speech.Recognizer");
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(engine);
        shadowOf(app().getPackageManager()).addIntentFilterForService(engine, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        SleepMode sleep = Robolectric.buildActivity(SleepMode.class, new Intent(Intent.ACTION_VOICE_COMMAND)).setup().get();
        // The 2.5 s idle covers the spoken prompt and the hand-over to the recognizer before the
        // shadow recognizer is fetched.
        idle(2500);
        assertEquals(sleep.getString(R.string.say_what), spoken().get(0));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The shadow recognizer fires the callbacks by hand: first ready, which shows the
        // listening text, then results carrying "next song".
        recognizer.triggerOnReadyForSpeech(new Bundle());
        idle(10);
        assertEquals(sleep.getString(R.string.listening), ((TextView) sleep.findViewById(R.id.listening)).getText().toString());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("next song")));
        recognizer.triggerOnResults(results);
        idle(10);
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, shadowOf(audio).getDispatchedMediaKeyEvents().get(0).getKeyCode());
        // After running a media command, the screen closes itself.
        assertTrue(sleep.isFinishing());
    }

    @Test
    public void callingANameWithOneNumberDialsItWithTheLoudspeaker() {
        SleepMode sleep = start();
        hear(sleep, "call Roberto Diaz");
        Intent call = started(sleep);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5554321", call.getDataString());
        // startedServices drains the started-service queue, so this check holds if the loudspeaker
        // service was started at any point before it.
        assertTrue(TestSupport.startedServices().contains(LoudspeakerService.class.getName()));
    }

    @Test
    public void aNameWithSeveralNumbersAsksWhichOneAndASpokenNumberIsDialled() {
        SleepMode sleep = start();
        hear(sleep, "call Bob Ray");
        // Bob Ray has two numbers, so the screen asks which one. The spoken "work" then selects
        // the TYPE_WORK row, 5550002.
        assertTrue(spoken().get(spoken().size() - 1).startsWith(sleep.getString(R.string.say_whichno)));
        hear(sleep, "work");
        assertEquals("tel:5550002", started(sleep).getDataString());

        sleep = start();
        // Spaced digits are joined into 5559876. That number is in no contact, yet it is dialled
        // as heard.
        hear(sleep, "call 5 5 5 9 8 7 6");
        assertEquals("tel:5559876", started(sleep).getDataString());
    }

    @Test
    public void anUnknownNameIsSaidNotFound() {
        SleepMode sleep = start();
        hear(sleep, "call Zed");
        assertEquals(sleep.getString(R.string.say_contactnotfound), spoken().get(spoken().size() - 1));
    }

    @Test
    public void theCallCountdownDialsWhenItRunsOutAndIsCancelled() {
        // set_callconf puts a confirmation countdown in front of the call, shown as a
        // CallingDialogFragment tagged with the ucd string.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("set_callconf", true).apply();
        SleepMode sleep = start();
        hear(sleep, "call Ann Lee");
        assertEquals(sleep.getString(R.string.d_calling) + "Ann Lee", spoken().get(spoken().size() - 1));
        CallingDialogFragment countdown = (CallingDialogFragment) sleep.getSupportFragmentManager().findFragmentByTag(sleep.getString(R.string.ucd));
        // Seven seconds of looper time let the countdown run out, after which the call to Ann
        // Lee's only number starts.
        idle(7000);
        assertEquals("tel:5551234", started(sleep).getDataString());

        sleep = start();
        hear(sleep, "call Ann Lee");
        countdown = (CallingDialogFragment) sleep.getSupportFragmentManager().findFragmentByTag(sleep.getString(R.string.ucd));
        // Cancel is clicked before any time passes. After the same 7 s, no call has started and
        // the cancellation is spoken.
        countdown.getDialog().findViewById(R.id.btnCancel).performClick();
        idle(7000);
        assertEquals(null, started(sleep));
        assertEquals(sleep.getString(R.string.say_cancelled), spoken().get(spoken().size() - 1));
    }

    @Test
    public void textingANameOpensTheReplyScreen() {
        SleepMode sleep = start();
        hear(sleep, "text Roberto Diaz");
        Intent reply = started(sleep);
        assertEquals(SmsReply.class.getName(), reply.getComponent().getClassName());
        assertEquals("5554321", reply.getStringExtra("number"));
        assertEquals("Roberto Diaz", reply.getStringExtra("contact"));
    }

    @Test
    public void navigateOpensTheMapWithThePlace() {
        SleepMode sleep = start();
        hear(sleep, "navigate Paris");
        // The place is placed after the google.navigation:q= scheme unchanged, for example
        // "navigate Paris" gives q=Paris.
        assertEquals("google.navigation:q=Paris", started(sleep).getDataString());
    }

    @Test
    public void musicCommandsSendMediaKeysAndSearch() {
        SleepMode sleep = start();
        hear(sleep, "play music");
        hear(sleep, "previous song");
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, shadowOf(audio).getDispatchedMediaKeyEvents().get(0).getKeyCode());
        // Both commands' events land in one list, so the second command's key is read at index 2
        // and the first command's at index 0.
        assertEquals(KeyEvent.KEYCODE_MEDIA_PREVIOUS, shadowOf(audio).getDispatchedMediaKeyEvents().get(2).getKeyCode());

        sleep = start();
        // A "play" phrase with something other than "music" becomes a play-from-search request
        // whose query is the rest of the phrase.
        hear(sleep, "play jazz");
        Intent search = started(sleep);
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, search.getAction());
        assertEquals("jazz", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void volumeCommandsSetTheMusicVolume() {
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SleepMode sleep = start();
        hear(sleep, "maximum volume");
        // The volume text reports the level as a percentage of the maximum, so the maximum shows
        // as 100%.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(sleep.getString(R.string.volume) + " 100%", ((TextView) sleep.findViewById(R.id.listening)).getText().toString());
        sleep = start();
        // The stream volume carries over between screens. "volume down" therefore starts from the
        // maximum just set and lowers it by two steps.
        hear(sleep, "volume down");
        assertEquals(max - 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        sleep = start();
        hear(sleep, "mute");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void lastMessageMessageQueueAndOpeningATileAppOpenTheirScreens() {
        SleepMode sleep = start();
        hear(sleep, "last message");
        Intent last = started(sleep);
        assertEquals(SmsListener.class.getName(), last.getComponent().getClassName());
        assertTrue(last.getBooleanExtra("checkLast", false));

        sleep = start();
        hear(sleep, "message queue");
        assertEquals(MessageQueue.class.getName(), started(sleep).getComponent().getClassName());

        // The tile goes on page 1, position 1. The heard "maps" is lowercase while the label is
        // "Maps", so matching a tile by label ignores case.
        TestSupport.insertTile("1", "1", "Maps", "com.maps.Main", "com.maps", null);
        sleep = start();
        hear(sleep, "open maps");
        assertEquals("com.maps.Main", started(sleep).getComponent().getClassName());
    }

    @Test
    public void anUnknownCommandIsSaidNotRecognized() {
        SleepMode sleep = start();
        hear(sleep, "sing a song");
        assertEquals(sleep.getString(R.string.say_notrecognized), spoken().get(spoken().size() - 1));
    }

    @Test
    public void withForcedBluetoothTheAnswerGoesToTheHeadsetOnceItsAudioIsUp() {
        // set_fbt forces Bluetooth routing. A btDelay of 0 removes the wait before the audio
        // connection is requested.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("set_fbt", true).putInt("btDelay", 0).apply();
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        // The autostart extra starts the prompt-and-listen flow without the voice command action.
        SleepMode sleep = Robolectric.buildActivity(SleepMode.class, new Intent().putExtra("autostart", true)).setup().get();
        // The prompt is only spoken once this SCO connected broadcast reports that the headset
        // audio is up.
        sleep.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        idle(1300);
        assertEquals(sleep.getString(R.string.say_what), spoken().get(0));
        // The stream parameter of the last utterance is the voice-call stream as a string, which
        // routes the spoken answer to the headset.
        assertEquals(String.valueOf(AudioManager.STREAM_VOICE_CALL),
                org.robolectric.shadows.ShadowTextToSpeech.getLastParams().getString(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_STREAM));
    }
}
