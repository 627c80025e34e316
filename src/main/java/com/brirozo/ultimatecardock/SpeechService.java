/*
 * Wraps one TextToSpeech engine for bound clients: onCreate creates it, onInit marks it ready, and
 * speak only queues text once that has happened. Before each utterance speak picks a language from
 * the device locale and an audio stream, then attaches the utterance listener that suits the
 * platform level. broadcastFinished sends a "SpeechFinished" broadcast with hasFinished set to
 * true.
 */
package com.brirozo.ultimatecardock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class SpeechService extends Service implements TextToSpeech.OnInitListener{

	HashMap<String, String> params = new HashMap<String, String>();
	public final IBinder binder = new SpeechBinder(this);
	/**
	 * Static, so all instances of the service share one engine; each onCreate replaces it.
	 */
	private static TextToSpeech tts;
	private boolean initialized = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		tts = new TextToSpeech(getApplicationContext(), this);
	}
	
	@Override
	public void onDestroy() {
		tts.stop();
		tts.shutdown();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private Locale getTtsDefaultLocale(){
		return tts.getDefaultLanguage();
	}
	
	/**
	 * Runs after every speak call, so the listener is attached again for each utterance.
	 */
	private void setUtteranceListener(){
		if(android.os.Build.VERSION.SDK_INT >= 15){
			setUtteranceProgressListener();
		}
		else{
			setUtteranceCompletedListener();
		}
	}
	
	@SuppressLint("NewApi")
	private void setUtteranceProgressListener(){
		if(tts.setOnUtteranceProgressListener(new SpeechProgressListener(this)) != TextToSpeech.SUCCESS){
			Log.e("SpeechService", "failed to add utterance progress listener");
		}
	}
	
	private void setUtteranceCompletedListener(){
		if(tts.setOnUtteranceCompletedListener(new UtteranceCompletedListener(this)) != TextToSpeech.SUCCESS){
			Log.e("SpeechService", "failed to add utterance completed listener");
		}
	}
	
	final void broadcastFinished(){
		Intent speechService = new Intent("SpeechFinished");
		speechService.putExtra("hasFinished", true);
		sendBroadcast(speechService);
	}
	
	public void stopSpeaking(){
		tts.stop();
	}
	
	public void speak(String speech, int stream){     
		// The locale string has the form language_COUNTRY, for example "de_DE", which matches
		// Locale.GERMANY and selects German below; a locale that matches no branch keeps whatever
		// language the shared engine last had.
		String lan = Locale.getDefault().toString();
		if (lan.equals(Locale.UK.toString())
				|| lan.equals(Locale.US.toString())
				|| lan.equals("ko_KR")) {
			if (android.os.Build.VERSION.SDK_INT > 17) {
				Locale engineLocale = null;
				// Above API 20 the default voice's locale is used; if reading it throws, the
				// device locale is used instead.
				if (android.os.Build.VERSION.SDK_INT > 20) {
					try {
						engineLocale = tts.getDefaultVoice().getLocale();
					} catch (Exception e) {
						try {
							engineLocale = Locale.getDefault();
						} catch (Exception ignored) {
						}
					}
				}

				else {
					engineLocale = getTtsDefaultLocale();
				}
				if (engineLocale != null) {
					if (tts.isLanguageAvailable(engineLocale) >= 0) {
						tts.setLanguage(engineLocale);
					}
				}
			}
		}
		if (lan.equals(Locale.GERMANY.toString())) {
			if (tts.isLanguageAvailable(Locale.GERMANY) >= 0) {
				tts.setLanguage(Locale.GERMANY);
			}
		}
		if (lan.equals("it_IT") || lan.equals("it_CH")) {
			if (tts.isLanguageAvailable(Locale.ITALY) >= 0) {
				tts.setLanguage(Locale.ITALY);
			}
		}
		if (lan.startsWith("fr_")) {
			if (tts.isLanguageAvailable(Locale.FRANCE) >= 0) {
				tts.setLanguage(Locale.FRANCE);
			}
		}
		// Stream 1 routes the utterance to the voice call stream; any other value removes the key
		// so the engine's default stream applies, since params is reused between calls.
		if (Build.VERSION.SDK_INT >= 11 && stream == 1) {
			params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
		} else {
			params.remove(TextToSpeech.Engine.KEY_PARAM_STREAM);
		}
		// Every utterance is tagged with the same id, "done".
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");        
		// Until onInit has reported success, speak returns without speaking or queuing anything.
		if (initialized) {
			tts.speak(speech, TextToSpeech.QUEUE_FLUSH, params);
			setUtteranceListener();
		}
	}
	
	@Override
	public void onInit(int status) {
		if(status == TextToSpeech.SUCCESS){
			initialized = true;
		}
		
	}
}
