/*
 * Runs speech recognition for bound clients and reports each outcome as a "vrResult" broadcast
 * with a result code, an error code and an optional list of strings. startListening builds the
 * recognizer intent, looks up and caches the recognition service component, creates a fresh
 * SpeechRecognizer wired to the shared listener, then starts listening. Below API 16 a beep loaded
 * in onBind plays first, and its completion listener is handed the intent. restartListening and
 * releaseRecognizer tear the recognizer down so the next session uses a new instance.
 */
package com.brirozo.ultimatecardock;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.brirozo.ultimatecardock.util.Functions;

import java.util.ArrayList;

public class RecognizeService extends Service 
{
	public final IBinder binder = new RecognizeBinder(this);
	SpeechRecognizer recognizer;
	ComponentName recognizerComponent = null;
	protected long startTime = 0; 
	private MediaPlayer beepPlayer;
    boolean sessionEnded;
	
	RecognitionListener listener = new RecognizerListener(this);
	
	public void startListening() 
	{
		if (!SpeechRecognizer.isRecognitionAvailable(getApplicationContext())) 
		{			
			broadcastResult(6, 0, null);
		}
		else
		{
			String lang = Functions.getLanguageTag();
			final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			
			
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			// Asks the recognizer to treat 2000 ms of silence as a possible end of input.
			intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", Long.valueOf(2000L));
			intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
			
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
			intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
			intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[0]);
			
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

			// The lookup runs once per service instance; while it keeps returning null, each call
			// tries again.
			if (recognizerComponent == null)
			{
				recognizerComponent = Functions.findVoiceRecognitionService(getApplicationContext());
			}
			
			if (recognizerComponent == null) 
			{			
				broadcastResult(6, 0, null);
			}
			else
			{
				recognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext(), recognizerComponent);
				recognizer.setRecognitionListener(listener);
				
				if (Build.VERSION.SDK_INT < 16 && beepPlayer != null) 
				{
					beepPlayer.start();
					beepPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, intent));
				}
				else
				{
					// startTime and sessionEnded are reset only on this path; the beep path leaves
					// them to the completion listener.
					startTime = System.currentTimeMillis();
					sessionEnded = false;
					try
					{
						recognizer.startListening(intent);
					}
					catch (SecurityException e)
					{
						broadcastResult(5, 0, null);
					}
					catch (NullPointerException e)
					{
						broadcastResult(2, 0, null);
					}
				}
			}
		}
	}
	
	public void broadcastResult(int result, int error, ArrayList data)
	{
		// Only codes 1 and 2 release the recognizer here; any other code leaves it in place.
		if (result == 1 || result == 2)
		{
			releaseRecognizer();
		}
		Intent resultIntent = new Intent("vrResult");
		resultIntent.putStringArrayListExtra("data", data);
		resultIntent.putExtra("result", result);
		resultIntent.putExtra("error", error);
		sendBroadcast(resultIntent);
	}
	
	public void restartListening()
	{
		releaseRecognizer();
		// The new session is posted 100 ms later on a Handler tied to the calling thread's looper,
		// after the old recognizer has been destroyed.
		new Handler().postDelayed(new RestartListeningTask(this), 100);
	}
	
	public void releaseRecognizer()
	{
		// The null check makes repeated calls no-ops; stop, cancel and destroy run in that order
		// before the reference is dropped.
		if (recognizer != null)
		{
			recognizer.stopListening();
			recognizer.cancel();
			recognizer.destroy();
			recognizer = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		if (Build.VERSION.SDK_INT < 16)
		{
			beepPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep);
		}
		return binder;
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		releaseRecognizer();

		if (Build.VERSION.SDK_INT < 16 && beepPlayer != null)
		{
			beepPlayer.release();
			beepPlayer = null;
		}
	}
}
