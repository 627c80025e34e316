/*
 * Fetches the current weather for the device's location from OpenWeatherMap, stores place name,
 * icon, rounded temperature and fetch time in default shared preferences, and reports the outcome
 * in a weatherAction broadcast whose "weatherResult" is "ok", "Failed", "No Internet" or "Turn on
 * Location". Each intent runs on the IntentService worker thread: onHandleIntent checks
 * connectivity, picks a low-power coarse provider and calls fetchWeather with the fix it has. When
 * that fix is missing or stale it also asks for one location update delivered back to this service
 * as a new intent.
 */
package com.brirozo.ultimatecardock;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherService extends IntentService {

	private String
		apiKey = "YOUR_OPENWEATHERMAP_API_KEY",
		apiUrl = "http://api.openweathermap.org/data/2.5/weather?";
	public static String weatherAction = "com.brirozo.weatherdata";
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Reset by each onHandleIntent, so it only blocks a second fetchWeather call within the same
	 * intent.
	 */
	private boolean fetching;
	LocationManager locationManager;
	
	public WeatherService() {
		super("WeatherService");
	}
	
	public void broadcastWeather(String result){
		Intent weatherService = new Intent(weatherAction);
		weatherService.putExtra("weatherResult", result);
		sendBroadcast(weatherService);
	}
	
    public void fetchWeather(String lat, String lon) {
    	if(!fetching){
    		fetching = true;
    		String units = prefs.getString("weather_mode", "imperial");
            // For lat "51.5" and lon "-0.12" the URL ends in
            // "lat=51.5&lon=-0.12&cnt=1&units=imperial&APPID=" followed by the key.
            StringBuilder sb = new StringBuilder(apiUrl);
            sb.append("lat=").append(lat);
            sb.append("&lon=").append(lon);
            sb.append("&cnt=1");
            sb.append("&units=").append(units);
            sb.append("&APPID=").append(apiKey);
            String url = sb.toString();
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();            
                HttpPost httpPost = new HttpPost(url);
                HttpResponse response = httpClient.execute(httpPost);

                InputStream is = response.getEntity().getContent();
                // Lines are read through an 8-char buffer and rejoined with newlines before the
                // whole text is parsed as one JSON object.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
                StringBuilder responseBuilder = new StringBuilder();
                String read = null;
                while ((read = reader.readLine()) != null) {
                    responseBuilder.append(read + "\n");
                }
                is.close();
                String response_text = responseBuilder.toString();
                JSONObject json = new JSONObject(response_text);    
                // "cod" is compared as a string; any value other than "200" broadcasts "Failed"
                // and leaves the stored values unchanged.
                if(json.getString("cod").equals("200")){
                	JSONArray json_wtr_info = json.getJSONArray("weather");
                    JSONObject json_wtr_obj = json_wtr_info.getJSONObject(0);
                    JSONObject json_mn = json.getJSONObject("main");
                    String place = json.getString("name");
                    prefsEditor.putString("w_city", place);

                    String icon = json_wtr_obj.getString("icon");
                    prefsEditor.putString("w_icon", "w" + icon);
                    double temp = json_mn.getDouble("temp");
                    // The temperature is rounded to a whole number and stored as text, so 21.6
                    // becomes "22".
                    prefsEditor.putString("w_temp", "" + Math.round(temp));

                    long time = System.currentTimeMillis();
                    prefsEditor.putLong("weatherTime", time);
                    // Nothing is committed until every field has been read, so a missing field
                    // throws first and the old stored data stays.
                    prefsEditor.commit();     
                    broadcastWeather("ok");
            	}
                else{
                	broadcastWeather("Failed");
                }
            } catch (Exception e) {
            	Log.e("ucd", "Weather Service Exception - " +  e);
            	broadcastWeather("Failed");
            }
    	}
    }
    
    public boolean isNetworkConnected() {
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo ni = cm.getActiveNetworkInfo();
    	if (ni != null && ni.getState() != null) {
    		if(ni.getState().equals(NetworkInfo.State.CONNECTED)){
    			return true;
    		}
    		else{
        		return false;
        	}
    	}
    	else{
    		return false;
    	}
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		fetching = false;
		if(!isNetworkConnected()){
			broadcastWeather("No Internet");
		}
		else{
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefsEditor = prefs.edit();
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			// Low power, coarse accuracy and no cost narrow the choice; passing true to
			// getBestProvider considers only enabled providers.
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setCostAllowed(false);
			String provider = locationManager.getBestProvider(criteria, true);
			if(provider == null){
				broadcastWeather("Turn on Location");
			}
			else{
				Location location = locationManager.getLastKnownLocation(provider);
				if (intent != null && intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) // the fresh fix asked for below
					location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
				long WEATHER_LOC_UPDATE_INTERVAL = 500000; // request fresh updates when the last fix is older than this (ms)
								
				// A fix older than 500000 ms triggers a single update; for example a fix 600000 ms
				// old is still used below, and the newer fix arrives later as another intent.
				if (location == null || System.currentTimeMillis()- location.getTime() > WEATHER_LOC_UPDATE_INTERVAL ){						
					try {					
						// The PendingIntent targets this service, so the update runs
						// onHandleIntent again with the location in its extras.
						locationManager.requestSingleUpdate(provider, PendingIntent.getService(this, 0, new Intent(this, WeatherService.class), PendingIntent.FLAG_UPDATE_CURRENT));
					} catch (Exception e) {
						Log.e("UCD", "weather update failed:" + e);
						broadcastWeather("Failed");
					}
				}			
				// With no fix at all nothing more is broadcast here; the weather waits for the
				// requested update.
				if (location != null){
					fetchWeather(location.getLatitude()+"",location.getLongitude()+"");
				} 
			}
		}
	}
}
