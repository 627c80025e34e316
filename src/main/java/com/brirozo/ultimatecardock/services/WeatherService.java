/*
 * Fetches current weather for the device's location on a worker thread and reports the outcome as
 * a short status string broadcast on weatherAction. onHandleIntent checks connectivity, picks a
 * low-power coarse location provider and uses either the last known fix or the one delivered in
 * the intent. When the fix is missing or stale, it asks for a single update that starts this
 * service again. fetchWeather calls the weather endpoint, stores city, icon, rounded temperature
 * and time in shared preferences, and broadcasts "ok" or "Failed".
 */
package com.brirozo.ultimatecardock.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherService extends IntentService {
    /**
     * Results travel in the "weatherResult" extra: "ok", "Failed", "No Internet" or "Turn on
     * Location".
     */
    public static String weatherAction = "com.brirozo.weatherdata";
    private LocationManager locationManager;
    /**
     * Assigned in onHandleIntent before fetchWeather reads it; fetchWeather depends on that order.
     */
    private SharedPreferences prefs;

    public WeatherService(){
        super("WeatherService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!isNetworkAvailable()) {
            broadcastResult("No Internet");
            return;
        }


        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setCostAllowed(false);

        // Only enabled providers are considered; null means none is on, which is reported as "Turn
        // on Location".
        String provider = locationManager.getBestProvider(criteria, true);

        if (provider == null) {
            broadcastResult("Turn on Location");
            return;
        }
        @SuppressLint("MissingPermission") Location lastLocation;
        // On API 23 and up, missing fine location permission ends the call with no broadcast at
        // all.
        if (android.os.Build.VERSION.SDK_INT > 22) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED){
                //if no location permission just bail
                return;
            }
        }
        lastLocation = locationManager.getLastKnownLocation(provider);
        // The fresh fix asked for below comes back as a new start of this service.
        if (intent != null && intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED))
            lastLocation = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);

        // 500000 ms is about 8.3 minutes. Example: a fix from 10 minutes ago (600000 ms) is stale
        // and triggers a single update, yet that old fix is still used for this fetch below.
        if (lastLocation == null || System.currentTimeMillis() - lastLocation.getTime() > 500000) {
            try {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so repeated
                // requests target the same service start.
                locationManager.requestSingleUpdate(provider, PendingIntent.getService(this, 0,
                        new Intent(this, WeatherService.class), PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (Exception ex) {
                Log.e("UCD","weather update failed:" + ex);
                broadcastResult("Failed");

            }
        }

        // With no fix at all, nothing is broadcast now; the result waits for the requested update
        // to start the service again.
        if (lastLocation != null) {
            String lat = "" + lastLocation.getLatitude();
            String lon = "" + lastLocation.getLongitude();
            fetchWeather(lat, lon);
        }

    }

    public void fetchWeather(String lat, String lon) {
        String units = prefs.getString("weather_mode", "imperial");
        // The base URL and units both come from preferences, with units defaulting to imperial;
        // coordinates are the text form of the doubles.
        String weatherUrl = prefs.getString("weather_url", "http://api.openweathermap.org/data/2.5/weather") + "?lat=" + lat + "&lon=" + lon + "&cnt=1&units=" + units +"&APPID=YOUR_OPENWEATHERMAP_APPID";
        try {
            URL url = new URL(weatherUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            JSONObject jObj;
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            String json = sb.toString();

            jObj = new JSONObject(json);
            // "cod" is compared as text; JSONObject.getString turns a numeric 200 into "200", so
            // both forms pass.
            if (!jObj.getString("cod").equals("200")) {
                broadcastResult("Failed");
                return;
            }

            JSONArray wArray = jObj.getJSONArray("weather");
            JSONObject weatherObj = wArray.getJSONObject(0);
            JSONObject locObj = jObj.getJSONObject("main");

            String city = jObj.getString("name");
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("w_city", city);
            // The icon code gets a "w" prefix. The temperature is rounded, so 21.6 is stored as
            // "22".
            ed.putString("w_icon", "w" + weatherObj.getString("icon"));
            ed.putString("w_temp", "" + Math.round(locObj.getDouble("temp")));
            ed.putLong("weatherTime", System.currentTimeMillis());

            ed.apply();

            broadcastResult("ok");

        } catch (Exception e) {
            // Parse and network errors are logged and broadcast as "Failed".
            Log.e("ucd", "Weather Service Exception - " + e);
            broadcastResult("Failed");
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // Only the CONNECTED state counts; a network still CONNECTING is reported as "No
        // Internet".
        return activeNetworkInfo != null && activeNetworkInfo.getState() != null && activeNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED);
    }

    public void broadcastResult(String result) {
        Intent intent = new Intent(weatherAction);
        intent.putExtra("weatherResult", result);
        sendBroadcast(intent);
    }
}
