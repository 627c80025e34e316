/*
 * Reads GPS fixes once a bound client calls startUpdates and republishes speed as a local
 * broadcast carrying speed, hasSpeed and GPSenabled. stopUpdates, also run by onDestroy,
 * unregisters the listener and clears the manager.
 */
package com.brirozo.ultimatecardock.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Bound service broadcasting GPS speed locally as "com.brirozo.speed".
 */
public class SpeedService extends Service implements LocationListener {

    public LocationManager locationManager;
    public final IBinder binder = new SpeedBinder();
    /**
     * Counts consecutive fixes with accuracy worse than 10 m; any accurate fix resets it.
     */
    private int lowAccuracyCount = 0;

    @Override
    public void onLocationChanged(Location location) {
        double speed = location.getSpeed(); // m/s

        // Inaccurate fixes are dropped; from the sixth in a row onward each sends speed 0 with
        // hasSpeed false. Example: accuracies 15, 12, 20, 11 and 14 send nothing; a sixth at 18
        // makes the count 6 and sends the zero speed.
        if (location.getAccuracy() > 10) {

            lowAccuracyCount++;
            if (lowAccuracyCount > 5) broadcastSpeed(0, false, true);

        } else {

            lowAccuracyCount = 0;
            // Speed goes out in metres per second, as Location reports it.
            broadcastSpeed(speed, true, true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void startUpdates() {

        /* Use the LocationManager class to obtain GPS locations */
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // No location service or a disabled GPS provider is reported once with GPSenabled false
        // and no updates are requested.
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            broadcastSpeed(0, false, false);
            return;
        }

        if (Build.VERSION.SDK_INT > 22) {
            // Without fine-location permission on API 23 and above, it returns with no broadcast
            // and no updates.
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) return;
        }

        //do updates
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, this);
    }

    private void broadcastSpeed(double speed, boolean hasSpeed, boolean GPSEnabled) {

        Intent intent = new Intent("com.brirozo.speed");
        intent.putExtra("speed", speed);
        intent.putExtra("hasSpeed", hasSpeed);
        intent.putExtra("GPSenabled", GPSEnabled);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void onProviderDisabled(String provider) { //gps provider disabled
    }

    public void onProviderEnabled(String provider) { //gps provider enabled
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void stopUpdates() {

        if (locationManager != null)
        {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    public void onDestroy() {

        super.onDestroy();
        stopUpdates();
    }

    public class SpeedBinder extends Binder {

        public SpeedService getService() {
            return SpeedService.this;
        }
    }
}
