/*
 * Tests the incoming-call flow. Phone-state intents handed to CallListener start StartCallService,
 * which opens the IncomingCall screen after a delay. The screen names or spells the caller aloud,
 * silences and restores the ringer, answers or rejects the call by voice or by button, and during
 * an off-hook call switches to the loudspeaker. The notification listener removes the dialer's
 * notification while the dock is active. A shadow TelecomManager counts answer and end requests in
 * static counters that setUp zeroes, speech results arrive as "com.brirozo.vrResult" broadcasts,
 * and idle advances the clock so delayed steps run.
 */
package com.brirozo.ultimatecardock;

import static com.brirozo.ultimatecardock.TestSupport.app;
import static com.brirozo.ultimatecardock.TestSupport.idle;
import static com.brirozo.ultimatecardock.TestSupport.spoken;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.brirozo.ultimatecardock.receivers.CallListener;
import com.brirozo.ultimatecardock.services.LoudspeakerService;
import com.brirozo.ultimatecardock.services.StartCallService;
import com.brirozo.ultimatecardock.util.Functions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.ArrayList;
import java.util.Arrays;

/** The call screen reads the clock when it pauses: instrumented, it reads the test's clock. */
@Config(shadows = CallsTest.AnsweringTelecom.class, instrumentedPackages = "com.brirozo.ultimatecardock.IncomingCall")
public class CallsTest extends AppTest {

    /** The phone's telecom service, counting the calls it is asked to answer and to end. */
    @Implements(TelecomManager.class)
    public static class AnsweringTelecom extends ShadowTelecomManager {
        /**
         * The counters are static so tests can read them without reaching the shadow instance;
         * they outlive a test, which is why setUp resets them.
         */
        static int answered, ended;

        @Implementation
        @Override
        protected void acceptRingingCall() {
            // Answering is only counted, so tests can check how many answer requests the screen
            // made.
            answered++;
        }

        @Implementation
        @Override
        public boolean endCall() {
            // Returns true, so the screen sees the end request as successful.
            ended++;
            return true;
        }
    }

    private AudioManager audio;

    @Before
    public void setUp() {
        AnsweringTelecom.answered = AnsweringTelecom.ended = 0;
        // Microphone, contacts, answering and calling permissions are granted by default; one test
        // denies answering again on its own.
        TestSupport.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.CALL_PHONE);
        TestSupport.bindSpeech();
        TestSupport.bindRecognizer();
        // One contact, so 5551234 resolves to "Ann Lee" and 5559876 resolves to nothing.
        ContactsProvider.install("Ann Lee", "5551234", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Hands a phone-state intent straight to CallListener; the number is null for the off-hook and
     * idle states.
     */
    private void phone(String state, String number) {
        new CallListener().onReceive(app(), new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /**
     * True when ringing started StartCallService under the settings in force at the time.
     */
    private boolean ringingStartsTheCallScreen() {
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        return TestSupport.startedServices().contains(StartCallService.class.getName());
    }

    @Test
    public void aRingingCallOpensTheCallScreenAfterTheDelay() {
        // Docked, ringing starts StartCallService with the number. The screen has not opened after
        // 1400 ms and has opened by 1600 ms, so the delay lies between the two.
        Functions.markDocked();
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals("5551234", start.getStringExtra("incomingNumber"));
        Robolectric.buildService(StartCallService.class, start).create().startCommand(0, 1);
        idle(1400);
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        idle(200);
        Intent screen = shadowOf(app()).getNextStartedActivity();
        assertEquals(IncomingCall.class.getName(), screen.getComponent().getClassName());
        assertEquals("5551234", screen.getStringExtra("incomingNumber"));

        // A call that goes idle before the delay ends opens no screen, and its service stops
        // itself.
        StartCallService missed = Robolectric.buildService(StartCallService.class, start).create().startCommand(0, 1).get();
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        idle(1600);
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        assertTrue(shadowOf(missed).isStoppedBySelf());

        // With a call screen already showing, a new service stops itself.
        Functions.callScreenShowing = true;
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        StartCallService waiting = Robolectric.buildService(StartCallService.class, start).create().startCommand(0, 1).get();
        idle(1600);
        assertTrue(shadowOf(waiting).isStoppedBySelf());
    }

    @Test
    public void theCallScreenOpensOnlyUnderItsConditions() {
        // By default ringing does not open the screen. It does in car mode with set_carmodecalls,
        // in background mode with the hotword "on", and with set_call_always alone.
        // set_handle_call false blocks it even though set_call_always is still on. Car mode and
        // the hotword are turned back off before each next case, but set_backgroundmode stays on.
        assertFalse(ringingStartsTheCallScreen());
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("set_carmodecalls", true).apply();
        UiModeManager ui = (UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        assertTrue(ringingStartsTheCallScreen());
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("set_backgroundmode", true).apply();
        Functions.hotwordState = "on";
        assertTrue(ringingStartsTheCallScreen());
        Functions.hotwordState = "off";
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("set_call_always", true).apply();
        assertTrue(ringingStartsTheCallScreen());
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("set_handle_call", false).apply();
        assertFalse(ringingStartsTheCallScreen());
    }

    /**
     * Kept so hangUp can close the last screen, both after each test and before ring opens a new
     * one.
     */
    private ActivityController<IncomingCall> screen;

    @After
    public void hangUp() {
        // Pause, stop and destroy all run, so each screen's teardown finishes before the next test
        // or call.
        if (screen != null) screen.pause().stop().destroy();
        screen = null;
    }

    /** A new call screen; the one before it is closed first. */
    private IncomingCall ring(String number) {
        hangUp();
        // The screen is created while the shared call state reads ringing; 1300 ms of idle time
        // lets its delayed announcement run before tests read spoken().
        Functions.callState = TelephonyManager.EXTRA_STATE_RINGING;
        screen = Robolectric.buildActivity(IncomingCall.class, new Intent().putExtra("incomingNumber", number)).setup();
        idle(1300);
        return screen.get();
    }

    /**
     * Sends a recognizer result with code 1 and the given words, then waits 600 ms so the screen
     * can act on them.
     */
    private void hear(IncomingCall call, String... words) {
        call.sendBroadcast(new Intent("com.brirozo.vrResult").putExtra("result", 1)
                .putStringArrayListExtra("data", new ArrayList<String>(Arrays.asList(words))));
        idle(600);
    }

    @Test
    public void theCallerIsNamedOrSpelledAndTheRingerIsSilencedThenRestored() {
        // The ring volume is set to 5 beforehand, so the restore can be checked against a value
        // that is not the default.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        IncomingCall call = ring("5551234");
        assertEquals(call.getString(R.string.call_from) + "\nAnn Lee", ((TextView) call.findViewById(R.id.callerID)).getText().toString());
        assertEquals(call.getString(R.string.call_from) + "Ann Lee" + call.getString(R.string.say_answercall), spoken().get(0));
        // The ringer stays silent while the call is announced, and after 20 seconds it is back to
        // normal with the volume still at 5.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        idle(20000);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

        ring("5559876");
        // A number not found in the contacts is spelled out digit by digit with spaces: 5559876 is
        // spoken as "5 5 5 9 8 7 6".
        assertEquals(app().getString(R.string.call_from) + "5 5 5 9 8 7 6" + app().getString(R.string.say_answercall), spoken().get(spoken().size() - 1));
    }

    @Test
    public void theCallIsAnsweredByVoiceOrButton() {
        IncomingCall call = ring("5551234");
        // Saying "answer" and pressing the button each send one answer request, so the count goes
        // to 1 and then to 2.
        hear(call, "answer");
        assertEquals(1, AnsweringTelecom.answered);
        call.findViewById(R.id.btnAnswerCall).performClick();
        assertEquals(2, AnsweringTelecom.answered);
    }

    @Test
    public void withoutTheAnswerPermissionTheCallIsAnnouncedOnceGrantedAndAnswerAsksForIt() {
        // Without the answer permission nothing is announced, and "answer" requests the permission
        // instead of answering.
        shadowOf(app()).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        IncomingCall call = ring("5551234");
        assertTrue(spoken().isEmpty());
        hear(call, "answer");
        assertEquals(0, AnsweringTelecom.answered);
        assertArrayEquals(new String[]{Manifest.permission.ANSWER_PHONE_CALLS}, shadowOf(call).getLastRequestedPermission().requestedPermissions);

        TestSupport.grant(Manifest.permission.ANSWER_PHONE_CALLS);
        // Once granted under request code 205, the caller is announced within 200 ms.
        call.onRequestPermissionsResult(205, new String[]{Manifest.permission.ANSWER_PHONE_CALLS}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(200);
        assertEquals(call.getString(R.string.call_from) + "Ann Lee" + call.getString(R.string.say_answercall), spoken().get(0));
    }

    @Test
    public void rejectingWithAMessageOpensTheReplyToTheCaller() {
        IncomingCall call = ring("5551234");
        // "text" ends the call, closes the screen and opens SmsReply with the caller's number and
        // contact name.
        hear(call, "text");
        assertEquals(1, AnsweringTelecom.ended);
        assertTrue(call.isFinishing());
        Intent reply = shadowOf(call).getNextStartedActivity();
        assertEquals(SmsReply.class.getName(), reply.getComponent().getClassName());
        assertEquals("5551234", reply.getStringExtra("number"));
        assertEquals("Ann Lee", reply.getStringExtra("contact"));
    }

    @Test
    public void rejectingEndsTheCallAndClosesTheScreen() {
        IncomingCall call = ring("5551234");
        // The reject button ends the call, closes the screen and sets the ringer back to normal.
        call.findViewById(R.id.btnRejectCall).performClick();
        assertEquals(1, AnsweringTelecom.ended);
        assertTrue(call.isFinishing());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void offHookShowsTheOngoingCallWithTheLoudspeakerAndIdleClosesIt() {
        IncomingCall call = ring("5551234");
        // Going off-hook swaps the answer button for the end button and starts LoudspeakerService.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        idle(10);
        assertEquals(View.VISIBLE, call.findViewById(R.id.btnEndCall).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.btnAnswerCall).getVisibility());
        Intent speaker = null;
        // Reads every queued started service and keeps the last LoudspeakerService intent, so the
        // service can be run by hand.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) if (i.getComponent().getClassName().equals(LoudspeakerService.class.getName())) speaker = i;
        Robolectric.buildService(LoudspeakerService.class, speaker).create().startCommand(0, 1);
        // After 2100 ms the speakerphone is on and the audio mode is in-call.
        idle(2100);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());

        // Going idle closes the screen and clears both call flags.
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        idle(10);
        assertTrue(call.isFinishing());
        assertFalse(Functions.callInProgress);
        assertFalse(Functions.callScreenShowing);

        ring("5559876");
        // Called for its effect on the started-service record, with the result dropped, before the
        // second off-hook is counted.
        TestSupport.startedServices();
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        idle(10);
        // A second call's off-hook starts the loudspeaker service exactly once.
        assertEquals(1, java.util.Collections.frequency(TestSupport.startedServices(), LoudspeakerService.class.getName()));
    }

    @Test
    public void theDialersNotificationIsRemovedWhileTheDockIsActive() {
        // Without set_notifservice_call the dialer's notification stays; with it on and the dock
        // docked, the listener removes it when it is posted.
        UCDNotificationListener listener = Robolectric.setupService(UCDNotificationListener.class);
        android.app.Notification incoming = new android.app.Notification.Builder(app(), "calls").setContentTitle("Ann Lee").build();
        shadowOf(listener).addActiveNotification("com.android.dialer", 1, incoming);
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);
        assertEquals(1, listener.getActiveNotifications().length);

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("set_notifservice_call", true).apply();
        Functions.markDocked();
        listener.onNotificationPosted(listener.getActiveNotifications()[0]);
        assertEquals(0, listener.getActiveNotifications().length);
    }
}
