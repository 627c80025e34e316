/*
 * Wraps a TextToSpeech engine for bound clients and reports completion as a "SpeechFinished"
 * broadcast with an ok flag. The engine is created in onCreate; onInit marks it ready, attaches
 * the utterance listener and picks a language. speak stores the text and stream, then speaks at
 * once or polls every 500 ms through speakTask until the engine is ready. ok is true after an
 * utterance finishes and false when no usable language is found for the device's default locale.
 */
package com.brirozo.ultimatecardock.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class SpeechService extends Service implements TextToSpeech.OnInitListener {

    /**
     * Static, so one engine reference is shared by every instance of the service; each onCreate
     * replaces it.
     */
    private static TextToSpeech tts;
    /**
     * params feeds the pre-API-21 speak call and bundleParams the newer one; doSpeak keeps both in
     * step.
     */
    private HashMap<String, String> params = new HashMap<String, String>();
    private Bundle bundleParams = new Bundle();
    private String text;
    private int streamType;
    public final IBinder binder = new SpeechBinder();

    private boolean ready = false;
    private final Handler handler = new Handler();

    private Runnable speakTask = new Runnable() {
        @Override
        public void run() {
            doSpeak();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        tts = new TextToSpeech(getApplicationContext(), this);
    }

    public void stopSpeaking()
    {
        if (tts == null) return;
        tts.stop();
    }

    public void speak(String speak, int stream) {

        text = speak;
        streamType = stream;

        // Retries every 500 ms until the engine is ready; only the last text and stream are
        // spoken, once.
        if (!ready) {
            handler.removeCallbacks(speakTask);
            handler.postDelayed(speakTask, 500); //wait for engine
            return;
        }

        doSpeak();
    }

    public void doSpeak() {

        // Stream 1 speaks on the voice call stream; other streams take the default again.
        if (streamType == 1) {
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
            bundleParams.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
        } else {
            params.remove(TextToSpeech.Engine.KEY_PARAM_STREAM);
            bundleParams.remove(TextToSpeech.Engine.KEY_PARAM_STREAM);
        }

        // doSpeak can run from speakTask before the engine is ready, so it reposts itself until
        // onInit sets ready.
        if (ready) {

            if (Build.VERSION.SDK_INT > 20) {
                // QUEUE_FLUSH drops anything still being spoken; the "done" utterance id lets the
                // progress listener report the finish through onDone.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundleParams, "done");
            } else {
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
            }
        } else handler.postDelayed(speakTask, 500); //wait for engine
    }

    public void shutdownTts()
    {
        if (tts == null) return;
        tts.stop();
        tts.shutdown();
    }

    @Override
    public void onInit(int status) {

        // On failure ready stays false, so pending speech keeps retrying every 500 ms.
        if (status == TextToSpeech.SUCCESS) {

            ready = true;

            setUtteranceListener();

            String engineName = null;
            try {
                engineName = tts.getDefaultEngine();
            } catch (Exception e) {
            }
            // For an engine whose package name begins with "com.samsung", its own language is left
            // unchanged.
            if (engineName != null && engineName.startsWith("com.samsung")) return;

            String locale = Locale.getDefault().toString();

            // Checks go from exact en_US, to en_GB with a US fallback, to any Chinese variant
            // mapped to plain "zh", each returning after its attempt. isLanguageAvailable returns
            // a negative code for a missing or unsupported language.
            if (locale.equals(Locale.US.toString())) {

                if (tts.isLanguageAvailable(Locale.US) >= 0) setLanguageSafely(Locale.US);

                return;
            }

            if (locale.equals(Locale.UK.toString())) {

                if (tts.isLanguageAvailable(Locale.UK) >= 0) setLanguageSafely(Locale.UK);
                else setLanguageSafely(Locale.US);

                return;
            }

            if (locale.startsWith("zh")) {

                Locale chineseLocale = new Locale("zh");

                if (tts.isLanguageAvailable(chineseLocale) >= 0) setLanguageSafely(chineseLocale);

                return;
            }

            // On API 17 and below no language is set here. From API 21 the default voice's locale
            // is used, falling back to the device locale when reading it throws; API 18 to 20 uses
            // the engine's default language.
            if (Build.VERSION.SDK_INT > 17) {

                Locale defaultLocale = null;

                if (Build.VERSION.SDK_INT > 20) {
                    try {

                        defaultLocale = tts.getDefaultVoice().getLocale();

                    } catch (Exception e) {

                        try {
                            defaultLocale = Locale.getDefault(); //just try
                        } catch (Exception x) {
                        }
                    }
                } else defaultLocale = getDefaultLocale();

                // A missing or unavailable locale is reported as a failed finish and no language
                // is set.
                if (defaultLocale == null || tts.isLanguageAvailable(defaultLocale) < 0) {

                    broadcastFinished(false);
                    return;
                }

                try {
                    setLanguageSafely(defaultLocale);
                } catch (Exception e) {
                }
            }
        }
    }

    private void setLanguageSafely(Locale locale) {
        try {
            tts.setLanguage(locale);
        } catch (Exception e) {
        }
    }

    @TargetApi(18)
    private Locale getDefaultLocale() { //only called on api 18 to 20

        return tts.getDefaultLanguage();
    }

    private void setUtteranceListener() {

        // onDone sends the success broadcast for every finished utterance; onError and onStart
        // send nothing.
        int listenerResult = tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onDone(String utteranceId) {
                broadcastFinished(true);
            }

            @Override
            public void onError(String utteranceId) {
            }

            @Override
            public void onStart(String utteranceId) {
            }
        });

        if (listenerResult != TextToSpeech.SUCCESS) {
            Log.e("SpeechService", "failed to add utterance progress listener");
        }
    }

    private void broadcastFinished(boolean ok) {
        Intent intent = new Intent("SpeechFinished");
        intent.putExtra("ok", ok);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        shutdownTts();
        super.onDestroy();
    }

    public class SpeechBinder extends Binder {
        public SpeechService getService() {
            return SpeechService.this;
        }
    }
}
