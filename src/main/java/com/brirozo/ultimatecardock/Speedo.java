/*
 * An Activity that shows a speedometer screen. GPS fixes are turned into whole speed units, shown,
 * and checked against up to three spoken speed alerts. Accelerometer and magnetometer readings
 * drive a compass direction, and system broadcasts refresh the clock and battery level. onStart
 * requests GPS updates, asking for permission first if needed. onResume registers receivers and
 * sensor listeners, binds SpeechService and schedules a StartupService start after 1.5 s; onPause
 * undoes these steps and restores the music volume saved in onCreate.
 */
package com.brirozo.ultimatecardock;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirozo.ultimatecardock.services.SpeechService;
import com.brirozo.ultimatecardock.services.StartupService;
import com.brirozo.ultimatecardock.util.Announcer;
import com.brirozo.ultimatecardock.util.AppConstants;
import com.brirozo.ultimatecardock.util.Functions;

import java.util.Calendar;
import java.util.Locale;

public class Speedo extends Activity implements SensorEventListener,
		LocationListener {

	float[] gravity; // most recent gravity values for compass calculation
	float[] geomagnetic; // most recent geomagnetic values for compass
							// calculation
	Sensor accelerometer;
	Sensor magnetometer;
	private SensorManager sensorManager;
	/**
	 * Screen rotation in degrees (0, 90, 180 or 270), set in onResume and added to the compass
	 * heading.
	 */
	int displayRotation;
	/**
	 * Azimuth in radians; it is kept between events, so a failed rotation matrix leaves the
	 * previous direction in place.
	 */
	float azimuth;
	/**
	 * Throttles compass text refreshes to at most one every 500 ms.
	 */
	private long lastSensorTime;

	private SharedPreferences prefs;

	LocationManager locationManager;
	private TextView speedText;
	private TextView compassText;
	private TextView clockText;
	private TextView batteryText;
	SpeechHelper speechHelper;
	/**
	 * True after onCreate builds the helper and false after onPause stops it; onResume calls start
	 * only when this is false.
	 */
	private boolean helperReady = false;
    public SpeechService speechService;
    /**
     * Set when the service connects, cleared on disconnect or in onPause; onResume binds only
     * while it is false.
     */
    private boolean speechBound = false;
	
    private AudioManager audioManager; 
    
	private boolean alert1Enabled;
	private boolean alert2Enabled;
	private boolean alert3Enabled;

	/**
	 * An alert speaks only while armed. Speaking disarms it, and it re-arms once speed falls more
	 * than 10 below its threshold, so hovering near a threshold does not repeat the announcement.
	 */
	private boolean alert1Armed = true;
	private boolean alert2Armed = true;
	private boolean alert3Armed = true;

	private int threshold1;
	private int threshold2;
	private int threshold3;

	/**
	 * Music stream volume read in onCreate before any change, and written back on every onPause.
	 */
	private int savedVolume;

	private int waitingTextSize;
	private int normalTextSize;
	private String speedMode;

	/**
	 * Index into AppConstants.precisions and distanceFactors: 0 for mph, 1 for kph.
	 */
	private int unitIndex = 0;

	private int badFixCount = 0; // no of times accuracy has been bad

	/**
	 * Speeds below this are shown and checked as 0; startLocationUpdates switches it to the kph
	 * entry when needed.
	 */
	private int minSpeed = AppConstants.precisions[0];

	/**
	 * Indexed by battery percent rounded to tens, divided by 10. Entry 0 is never chosen, because
	 * the rounded value is raised to at least 10 first.
	 */
	private int[] batteryIcons = new int[] {0, R.drawable.bat10, R.drawable.bat20, R.drawable.bat30,
	                                        R.drawable.bat40, R.drawable.bat50, R.drawable.bat60,
	                                        R.drawable.bat70, R.drawable.bat80, R.drawable.bat90, R.drawable.bat100};	

	/**
	 * Spoken after the threshold number in each alert; startLocationUpdates may replace it for
	 * kph.
	 */
	private String speedUnit = "M.P.H";
	
	private String north, northEast, northWest, south, southEast, southWest, east, west;

    private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speedo);			

	    north = getResources().getString(R.string.vr_north);
	    northEast = getResources().getString(R.string.vr_northeast);
	    northWest = getResources().getString(R.string.vr_northwest);
	    south = getResources().getString(R.string.vr_south);
	    southWest = getResources().getString(R.string.vr_southwest);
	    southEast = getResources().getString(R.string.vr_southeast);
	    west = getResources().getString(R.string.vr_west);
	    east = getResources().getString(R.string.vr_east);

		speedText = (TextView) findViewById(R.id.speedo);
		clockText = (TextView) findViewById(R.id.hourText);
		batteryText = (TextView) findViewById(R.id.batteryLevel);
		compassText = (TextView) findViewById(R.id.compass);
		
		speedText.setTypeface(Functions.lightTypeface);
		clockText.setTypeface(Functions.lightTypeface);
		batteryText.setTypeface(Functions.lightTypeface);
		compassText.setTypeface(Functions.lightTypeface);

		ImageView close = (ImageView) findViewById(R.id.action_icon);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Alert switches and thresholds are read once here, so changed settings apply only to a
		// new instance.
		alert1Enabled = prefs.getBoolean("speedalert1", false);
		alert2Enabled = prefs.getBoolean("speedalert2", false);
		alert3Enabled = prefs.getBoolean("speedalert3", false);

		threshold1 = prefs.getInt("speed1", 20);
		threshold2 = prefs.getInt("speed2", 40);
		threshold3 = prefs.getInt("speed3", 60);

		// Only "kph" selects km/h; any other stored value is treated as mph, both for this label
		// and in startLocationUpdates.
		speedMode = prefs.getString("speedMode", "mph");
		TextView modeText = (TextView) findViewById(R.id.speedmode);
		modeText.setTypeface(Functions.lightTypeface);
		modeText.setText(speedMode.equals("kph")? "km/h" : "MPH");

		waitingTextSize = 55;
		normalTextSize = 100;

		// The smaller size stays until the first accurate fix switches to normalTextSize.
		speedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, waitingTextSize);
		speechHelper = new SpeechHelper(this);
        helperReady = true;
		
		boolean setVolume = prefs.getBoolean("set_audio_check", false);
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// Saved before any change so onPause can restore the user's level.
		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (setVolume) {						
			int audioLevel = prefs.getInt("set_selected_audio", getResources().getInteger(R.integer.set_selected_audio));
			double maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// The preference is a percentage of the stream's maximum, e.g. max 15 and 60 gives
			// round(15 / 100 * 60) = 9.
			audioLevel = (int) Math.round(maxVolume / 100 * audioLevel);			
			setVolume(audioLevel);
		}	

		// Starting the throttle clock here makes the first compass update wait 500 ms.
		lastSensorTime = System.currentTimeMillis();
		
		// compass sensors
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sensorManager == null) return; // just in case
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	    // Each event refreshes only its own sensor's array; the latest of both arrays are combined
	    // below.
	    if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	        gravity = event.values;
	    }
	    if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
	        geomagnetic = event.values;
	    }
	    long curr = System.currentTimeMillis();
	    // no need to update too often
	    if (curr - lastSensorTime < 500) return;
	    lastSensorTime = curr;
	    // Until both readings have arrived, azimuth stays at its initial 0 and the text is still
	    // refreshed from it.
	    if(gravity != null && geomagnetic != null) {	        
	        float R[] = new float[9];
	        float I[] = new float[9];
	        boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);
	        if (success) {
	            float orientation[] = new float[3];
	            SensorManager.getOrientation(R, orientation);
	            azimuth = orientation[0]; // orientation contains: azimuth, pitch and roll
	        }
	    }
	    // Radians to degrees, e.g. 1.5708 gives about 90.
	    float degrees = (azimuth*360)/(2*3.14159f);
	    // The screen's rotation is added, and the sum is brought back into -180 to 180.
	    String direction = directionName((degrees + displayRotation + 540) % 360 - 180);
	    compassText.setText(direction);
	}

	/**
	 * Splits the circle into eight 45-degree sectors centred on the compass points; south takes
	 * the wrap at ±180. NaN fails every test and gives an empty string.
	 */
	private String directionName(float degrees) {
		if (degrees>=-22.5&&degrees<22.5) return north;
		if (degrees>=22.5&&degrees<67.5) return northEast;
		if (degrees>=67.5&&degrees<112.5) return east;
		if (degrees>=112.5&&degrees<157.5) return southEast;
		if (degrees>=157.5||degrees<-157.5) return south;
		if (degrees>=-157.5&&degrees<-112.5) return southWest;
		if (degrees>=-112.5&&degrees<-67.5) return west;
		if (degrees>=-67.5&&degrees<-22.5) return northWest;
	    return "";
	}

	/**
	 * Messages are dropped until the service has bound; the second argument is 1 while the helper
	 * reports a connection and 0 otherwise.
	 */
	private void speak(String message) {
        if (speechService == null) return;
		speechService.speak(message, speechHelper.isConnected() ? 1 : 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// 204 is the request code sent from startLocationUpdates; a grant reruns that method, and
		// a denial shows an explanation.
		switch (requestCode) {
        case 204: {				// location permission
    		if (grantResults.length > 0
    				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			startLocationUpdates();
    		} else {
    			Functions.showDialog(getString(R.string.perm_denied),
    	    			getString(R.string.perm_gps),
    	    				Speedo.this);
    		}
    		break;
    	}
    	default:
    		break;
		}
	}

	/**
	 * Each precondition (permission, a location manager, GPS enabled) returns early when it fails,
	 * so updates are registered only after all of them pass.
	 */
	private void startLocationUpdates() {
		// From API 23, permission is checked at runtime; the request is asynchronous and its
		// answer arrives in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			// new permission handling from Marshmallow onwards
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 204);
				return;
			}
		}
		// LBS stops as soon as activity placed in background, restart the listener when resumed
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) return;
		boolean enabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!enabled) {
			showGpsDialog();
			return;
		}
		// The unit settings are recomputed on each call; the mph defaults for minSpeed and
		// speedUnit are never changed by this branch.
		unitIndex = 0;
		if (speedMode.equals("kph")) {
			unitIndex = 1;
			minSpeed = AppConstants.precisions[unitIndex];
			speedUnit = "K.P.H";
			Locale auLocale = new Locale("en", "AU");
			// The spoken unit word depends on the default locale.
			if (Locale.getDefault().toString().equals(auLocale.toString())) speedUnit = "K";
			if (Locale.getDefault().toString().startsWith("fr")) speedUnit = "kilometres heure";			
		}
		// A minimum time and distance of 0 ask for every fix the GPS provider produces.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
				0, this);
	}

	/**
	 * The settings button opens the system location settings, and both buttons then close the
	 * dialog.
	 */
	private void showGpsDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.sp_gps));
		alert.setMessage(getResources().getString(R.string.sp_nogps));

		alert.setPositiveButton(getResources()
				.getString(R.string.m_settings),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
						dialog.cancel();
					}
				});
		alert.setNegativeButton(
				this.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.cancel();

					}
				});
		alert.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Location.getSpeed is in metres per second.
		double speed = location.getSpeed();
		// Fixes with an accuracy radius over 10 m are ignored. The waiting text appears only from
		// the sixth consecutive poor fix, and any good fix resets the count.
		if (location.getAccuracy() > 10) {
			badFixCount++;
			if (badFixCount > 5) // allow a few boo-boos
				showBadFixMessage();
			return;
		}
		badFixCount = 0;
		// Rounded up, e.g. a converted 29.1 is shown as 30.
		int currentSpeed = (int) Math.ceil(convertSpeed(speed));
		if (currentSpeed < minSpeed) {
			currentSpeed = 0;
		}
		// Example with threshold 40: a speed of 40 speaks and disarms; 35 keeps it disarmed; 29
		// re-arms it because 29 + 10 < 40.
		if (alert1Enabled) {
			if (alert1Armed) {
				if (currentSpeed >= threshold1) {
					alert1Armed = false;
					String msg = threshold1 + " " + speedUnit;
					speak(msg);
				}
			} else {
				if ((currentSpeed + 10) < threshold1) {
					alert1Armed = true;
				}
			}
		}
		// The three alerts are independent, so one fix that crosses several thresholds speaks each
		// of them.
		if (alert2Enabled) {
			if (alert2Armed) {
				if (currentSpeed >= threshold2) {
					alert2Armed = false;
					String msg = threshold2 + " " + speedUnit;
					speak(msg);
				}
			} else {
				if ((currentSpeed + 10) < threshold2) {
					alert2Armed = true;
				}
			}
		}
		if (alert3Enabled) {
			if (alert3Armed) {
				if (currentSpeed >= threshold3) {
					alert3Armed = false;
					String msg = threshold3 + " " + speedUnit;
					speak(msg);
				}
			} else {
				if ((currentSpeed + 10) < threshold3) {
					alert3Armed = true;
				}
			}
		}
		// Restores the large digit size after the waiting message.
		speedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalTextSize);
		speedText.setText(""+ currentSpeed);
	}

	private double convertSpeed(double speed) {
		int secInHours = 3600;
		// Per-second speed times 3600 gives a per-hour value, scaled by the distance factor for
		// the current unit.
		return (speed * secInHours * AppConstants.distanceFactors[unitIndex]);
	}

	private void showBadFixMessage() {
		speedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, waitingTextSize);
		speedText.setText(getResources().getString(R.string.sp_waiting));
	}

	/**
	 * Clearing the reference makes the call from onDestroy after onStop a no-op.
	 */
	private void stopLocationUpdates() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * A single receiver handles both the per-minute time tick and battery changes.
	 */
	private BroadcastReceiver timeBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) return;
			if (action.compareTo(Intent.ACTION_TIME_TICK) == 0) {
				updateClock();
			}
			if (action.compareTo(Intent.ACTION_BATTERY_CHANGED) == 0) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Stays -1 when the level or scale extra is missing, which shows "-1%" and the
                // lowest icon.
                int percent = -1;
                if (level >= 0 && scale > 0) {
                	percent = (level * 100) / scale; 
                }
				String charge = percent + "%";
				batteryText.setText(charge);
				// Math.rint rounds halves to even: 67% gives 70 (bat70), and 45% gives 40.
				int roundedPercent = (int) (10 * Math.rint(percent / 10.0));
				if (roundedPercent < 10) roundedPercent = 10;
				Drawable battery = ResourcesCompat.getDrawable(getResources(), batteryIcons[roundedPercent / 10], null);
				// Clears the previous drawable before setting the new bottom icon.
				batteryText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				batteryText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, battery);
			}
		}
	};

	/**
	 * Registered in onResume for the exit-on-unplug action; it closes this screen and opens the
	 * home screen.
	 */
	BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();

			Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
		}
	};
	
	/**
	 * Minutes are zero-padded. In 12-hour mode, hour 13 becomes 1 with the pm image, 0 becomes 12
	 * with am, and 12 stays 12 with pm.
	 */
	private void updateClock() {
		Calendar now = Calendar.getInstance();
		String minutes = String.valueOf(now.get(Calendar.MINUTE));
		if (now.get(Calendar.MINUTE) < 10)
			minutes = "0" + now.get(Calendar.MINUTE);
		String hours = String.valueOf(now.get(Calendar.HOUR_OF_DAY));
		// Cleared first so the am/pm image disappears in 24-hour mode.
		clockText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		int mode = prefs.getInt("timemode", 24);
		if (mode == 12) {
			Drawable amImage = ResourcesCompat.getDrawable(getResources(), R.drawable.am, null);
			if (Integer.valueOf(hours)>11) 
				amImage = ResourcesCompat.getDrawable(getResources(), R.drawable.pm, null);
			if (Integer.valueOf(hours)>12) {
				int h = Integer.valueOf(hours);
				h -= 12;
				hours = String.valueOf(h);
			}
			if (Integer.valueOf(hours)==0) hours = "12";
			clockText.setCompoundDrawablesWithIntrinsicBounds(null, null, amImage, null);
		}
		String clock = hours + ":" + minutes;
		clockText.setText(clock);
	}

    /**
     * Announcer subclass with empty callbacks; this activity uses only its start, stop and
     * isConnected.
     */
    private class SpeechHelper extends Announcer {
		public SpeechHelper(Context context) {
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

	private void setVolume(int soundLevel) {
		// Flag 0 changes the volume without showing the system volume panel.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, soundLevel, 0);
	}
		
	@Override
	public void onResume() {
		super.onResume();
		
		Functions.markDocked();
        
		if (!helperReady) speechHelper.start();
	
		updateClock();

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(timeBatteryReceiver, intentFilter);

		registerReceiver(exitReceiver, new IntentFilter("com.brirozo.ucd.exitonunplug"));

		// Sensor listeners run only between onResume and onPause, while GPS updates follow onStart
		// and onStop.
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
		
	    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    // getRotation returns 0 to 3, in quarter turns.
	    displayRotation = windowManager.getDefaultDisplay().getRotation() * 90;
		
		boolean fullScreen = prefs.getBoolean("set_fullscreen", false);
		if (fullScreen) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		}	
        if (!speechBound && speechConnection != null) {
            Intent intent = new Intent(this, SpeechService.class);
            bindService(intent, speechConnection, BIND_AUTO_CREATE);
        }
        // The delayed start is cancelled in onPause, so a pause within 1.5 s prevents it.
        handler.postDelayed(startServiceTask, 1500L);
	}

	private ServiceConnection speechConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SpeechService.SpeechBinder binder = (SpeechService.SpeechBinder) service;
            speechService = binder.getService();
            speechBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            speechBound = false;
        }
    };
    
	@Override
	public void onStart() {
		super.onStart();
		startLocationUpdates();
	}

	@Override
	public void onPause() {
		super.onPause();
						
		Functions.markUndocked();
		
		try {
			unregisterReceiver(timeBatteryReceiver);
		} catch (IllegalArgumentException ex) {
			Log.e("onPause","failed: " + ex);
		}
		unregisterReceiver(exitReceiver);
		
		speechHelper.stop();
		helperReady = false;	
		
		setVolume(savedVolume);
		
		sensorManager.unregisterListener(this);
		
		// Errors from unbinding are ignored, and the bound flag is cleared in any case.
		if (speechConnection != null) {
			try {
				unbindService(speechConnection);
			} catch (Exception e) {
			}
	    	speechBound = false; 
		}
		
        handler.removeCallbacks(startServiceTask);

        // Mirrors startServiceTask: the startup service is stopped only when the hotword state is
        // "off".
        if (Functions.hotwordState.equals("off")) {
            Intent serviceIntent = new Intent(this, StartupService.class);
            serviceIntent.setAction("ACTION_STOP_SERVICE");
            startService(serviceIntent);
        }
	}

	@Override
	public void onStop() {
		super.onStop();
		// GPS updates stop when the screen is no longer visible; onStart registers them again.
		stopLocationUpdates();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopLocationUpdates();
	}	

	/**
	 * Above API 25 the service must be started with startForegroundService.
	 */
	private Runnable startServiceTask = new Runnable() {
        @Override
        public void run() {
            if (Functions.hotwordState.equals("off")) {
                Intent serviceIntent = new Intent(getApplicationContext(), StartupService.class);
                serviceIntent.setAction("ACTION_START_SERVICE");
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                	startForegroundService(serviceIntent);
                } else {
                	startService(serviceIntent);
                }
            }
        }
    };
	
}
