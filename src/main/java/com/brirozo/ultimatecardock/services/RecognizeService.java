/*
 * Runs one speech recognition session at a time for a bound client, muting audio while the
 * recognizer listens and reporting each stage as a broadcast through sendResult. startListening
 * builds the recognizer intent and recognizer when none exist, then plays a beep; the beep's
 * completion posts startListeningTask, which mutes streams and starts the recognizer. The
 * recognitionListener callbacks turn recognizer events into status codes: 3 ready, 4 end of
 * speech, 1 results and 2 error, with 5, 6 and 10 for permission, availability and muting
 * failures. Volumes saved in onBind are written back by sendResult and again in onDestroy.
 */
package com.brirozo.ultimatecardock.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.util.Functions;

import java.util.ArrayList;

/**
 * Bound service that runs one speech recognition at a time and reports progress as
 * "com.brirozo.vrResult" broadcasts carrying status, error and data; status 1 and 2 end a
 * session and restore volumes.
 */
public class RecognizeService extends Service {

    public final IBinder binder = new RecognizeBinder();

    private Intent recognizerIntent;
    ComponentName recognitionService = null;
    private SpeechRecognizer speechRecognizer = null;
    protected long lastStartTime = 0;
    private AudioManager audioManager;
    private int saved_notification_volume, saved_system_volume, saved_music_volume;

    private MediaPlayer beepPlayer;
    private boolean resultReceived, readyForSpeech, offlineMode, setupDone, keepVolume;
    private ArrayList<String> partialResults;

    /**
     * Runs 100 ms after the beep ends. Music is muted every time; notification and system streams
     * are muted only when keepVolume is off. On API 23 and above a SecurityException while muting
     * reports status 10 with error 1 and skips the start; on older APIs the exception is ignored
     * and listening still starts.
     */
    private Runnable startListeningTask = new Runnable() {
        @Override
        public void run() {

            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                if (!keepVolume) {
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
                }
            } catch (SecurityException x) {
                if (Build.VERSION.SDK_INT > 22) {
                    sendResult(10, 1, null);
                    return;
                }
            }

            try {
                // Throws NullPointerException if the recognizer is gone; that case ends the session
                // as an error.
                speechRecognizer.startListening(recognizerIntent);
            } catch (SecurityException x) {
                sendResult(5, 0, null);
            } catch (NullPointerException x) {
                sendResult(2, 0, null);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {

        // startListeningTask is posted only from this player's completion callback, so
        // startListening starts the recognizer only when this player exists.
        beepPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return binder;
        }

        // Captured once per bind, before any muting; every later restore writes these values back.
        saved_notification_volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        saved_system_volume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        saved_music_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        return binder;
    }

    public void setOfflineMode(boolean mode) {
        offlineMode = mode;
    }

    public void setKeepVolume(boolean mode) {
        keepVolume = mode;
    }

    /**
     * Cancels the current recognition, then calls startListening 200 ms later on a Handler tied to
     * the calling thread's looper; the recognizer and intent are reused because setupDone stays
     * true.
     */
    public void restartListening() {

        //delay before restarting
        cancelRecognizer();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startListening();
            }
        }, 200);
    }

    public void startListening() {

        if (!SpeechRecognizer.isRecognitionAvailable(getApplicationContext())) {
            sendResult(6, 0, null);
            return;
        }

        // Setup runs on the first call and again whenever no recognizer exists; later calls reuse
        // the same intent, so a setOfflineMode change after setup alters how callbacks treat
        // results but not the intent's language or offline extras.
        if (!setupDone || speechRecognizer == null) {

            setupDone = true;

            String localeCode = Functions.getLanguageTag();
            if (offlineMode) localeCode = "en-US";

            recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeCode);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, localeCode);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
            recognizerIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{});

            // When the network is up and offline mode is on, the offline block below runs last, so
            // EXTRA_PARTIAL_RESULTS ends up true.
            if (Functions.isNetworkConnected(getApplicationContext())) {
                recognizerIntent.putExtra("android.speech.extra.DICTATION_MODE", true);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            }

            recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

            if (offlineMode) {
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
                partialResults = new ArrayList<>();
            }

            // The component is cached across sessions. If the lookup gives null, status 6 is sent
            // while setupDone is already true, yet the next call repeats setup because
            // speechRecognizer is still null.
            if (recognitionService == null) {
                recognitionService = Functions.findVoiceRecognitionService(getApplicationContext());
            }

            if (recognitionService == null) {
                sendResult(6, 0, null);
                return;
            }
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext(), recognitionService);
        }
        speechRecognizer.setRecognitionListener(recognitionListener);
        // Taken before the beep plays, so onError's 500 ms window counts from this call, not from
        // the recognizer's start.
        lastStartTime = System.currentTimeMillis();
        resultReceived = false;
        readyForSpeech = false;
        // Each session starts with an empty partial list and cleared flags, which onError reads to
        // decide whether an error ends the session.
        partialResults = new ArrayList<>();
        if (beepPlayer != null) {
            beepPlayer.start();
            beepPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    new Handler().postDelayed(startListeningTask, 100);
                }
            });
        }
    }

    RecognitionListener recognitionListener = new RecognitionListener() {

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            sendResult(4, 0, null);
        }

        @Override
        public void onError(int errorCode) {

            // Checks run in this order. Once a result or an online partial has arrived, later
            // errors are dropped, except ERROR_CLIENT with stored partials, which delivers them as
            // status 1.
            if (resultReceived) {
                Log.d("UCD", "Speech success, ignoring error");
                if (errorCode == SpeechRecognizer.ERROR_CLIENT && partialResults != null && partialResults.size() > 0)
                    sendResult(1, 0, partialResults);
                return;
            }

            if (!readyForSpeech && errorCode == SpeechRecognizer.ERROR_NO_MATCH) {
                Log.d("UCD", "Ignoring speech error 7 as not ready for speech");
                return;
            }

            //ignore errors within 500ms of listening started
            if (System.currentTimeMillis() - lastStartTime < 500 && errorCode == SpeechRecognizer.ERROR_NO_MATCH) {
                Log.d("UCD", "Ignoring speech error as bug in Google App");
                return;
            }

            // In offline mode an error ends the session with the latest partial text as a status 1
            // result, or, when none arrived, as status 2 with a fixed error code 9 in place of the
            // recognizer's code.
            if (offlineMode) {

                if (partialResults != null && partialResults.size() > 0) {
                    sendResult(1, 0, partialResults);
                    return;
                } else {
                    sendResult(2, 9, null);
                    return;
                }
            }

            Log.e("UCD", "recognizer error:" + errorCode);
            sendResult(2, errorCode, null);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }

        @Override
        public void onPartialResults(Bundle partialResultsBundle) {

            // Stable and unstable texts are joined with a space: stable "turn left" and unstable
            // "now" give "turn left now"; only unstable "now" gives " now", which counts as
            // non-empty and is trimmed to "now" in offline mode.
            ArrayList<String> stableText = partialResultsBundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            ArrayList<String> unstableText = partialResultsBundle.getStringArrayList("android.speech.extra.UNSTABLE_TEXT");

            String partial = "";
            if (stableText != null && stableText.get(0) != null)
                partial = stableText.get(0).trim();

            if (unstableText != null && unstableText.get(0) != null)
                partial += " " + unstableText.get(0).trim();

            // Offline keeps only the newest partial, as a one-element list replacing earlier ones.
            // Online takes the first non-empty partial as enough speech: it marks the result
            // received, empties the list and stops listening, so the final text comes through
            // onResults.
            if (offlineMode) {
                if (!partial.isEmpty()) {
                    partialResults = new ArrayList<String>();
                    partialResults.add(partial.trim());
                }
            } else {
                if (!partial.isEmpty()) {
                    resultReceived = true;
                    partialResults = new ArrayList<String>();
                    speechRecognizer.stopListening();
                }
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            readyForSpeech = true;
            sendResult(3, 0, null);
        }

        @Override
        public void onResults(Bundle resultsBundle) {

            // Set first so onError ignores any later error of this session.
            resultReceived = true;

            ArrayList<String> results = resultsBundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            cancelRecognizer();
            sendResult(1, 0, results);
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }
    };

    /**
     * Every call sends one broadcast with all three extras; only status 1 carries data. Statuses
     * 1, 2 and 10 cancel the recognizer before the volumes are restored.
     */
    public void sendResult(int status, int error, ArrayList<String> data) {

        // Terminal statuses, and status 10 (muting failed), restore volume; music is always
        // restored because it is always muted, the others only when keep volume is off.
        if (status == 1 || status == 2 || status == 10) { //restore volume

            cancelRecognizer();

            if (!keepVolume) {
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, saved_notification_volume, 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, saved_system_volume, 0);
                } catch (SecurityException x) {
                }
            }

            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, saved_music_volume, 0);
            } catch (SecurityException x) {
            }

        }

        Intent intent = new Intent("com.brirozo.vrResult");
        intent.putStringArrayListExtra("data", data);
        intent.putExtra("result", status);
        intent.putExtra("error", error);
        sendBroadcast(intent);
    }

    /**
     * Cancels only; the recognizer object stays for reuse and is destroyed only in onDestroy.
     */
    public void cancelRecognizer() {
        if (speechRecognizer != null) speechRecognizer.cancel();
    }

    /**
     * Restores the saved volumes whatever state the session is in, then stops, cancels and
     * destroys the recognizer and releases the beep player, nulling both.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if (!keepVolume) {
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, saved_notification_volume, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, saved_system_volume, 0);
            } catch (SecurityException x) {
                Log.e("UCD", "Trying to mute phone: " + x);
            }
        }
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, saved_music_volume, 0);
        } catch (SecurityException x) {
        }

        if (speechRecognizer != null) {

            speechRecognizer.stopListening();
            speechRecognizer.cancel();
            speechRecognizer.destroy();
            speechRecognizer = null;
        }

        if (beepPlayer != null) {
            beepPlayer.release();
            beepPlayer = null;
        }

    }

    /**
     * Gives in-process clients the service instance so they can call its public methods.
     */
    public class RecognizeBinder extends Binder {

        public RecognizeService getService() {
            return RecognizeService.this;
        }
    }
}
