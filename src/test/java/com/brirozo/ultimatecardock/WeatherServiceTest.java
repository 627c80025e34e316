/*
 * Starts WeatherService against a local StandInServer that always answers with Springfield, 21.6
 * and icon 01d, and reads the service's weatherAction broadcasts through a queue. run starts the
 * service and waits for the first result string. One test uses a last known location, one gets its
 * location only from a later fix, and one has location turned off.
 */
package com.brirozo.ultimatecardock;

import static com.brirozo.ultimatecardock.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.brirozo.ultimatecardock.services.WeatherService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

public class WeatherServiceTest extends AppTest {

    private StandInServer server;
    /**
     * Holds the "weatherResult" strings in arrival order. If more than four are left unread, add
     * throws IllegalStateException inside the receiver.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<String>(4);

    @Before
    public void setUp() throws Exception {
        // With port 0 the system picks a free port, which each test reads back through
        // server.port() to build weather_url.
        server = new StandInServer(0, "Springfield", "21.6", "01d", "");
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getStringExtra("weatherResult"));
            }
        }, new IntentFilter(WeatherService.weatherAction));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String run() throws InterruptedException {
        return run(new Intent());
    }

    private String run(Intent intent) throws InterruptedException {
        Robolectric.buildService(WeatherService.class, intent).create().startCommand(0, 1);
        // Up to 100 rounds of idle(50) and a 20 ms sleep, stopping once a result arrives. The
        // sleep gives real time to the HTTP exchange with the local server.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            TestSupport.idle(50);
            Thread.sleep(20);
        }
        // If nothing arrives within a further second, poll gives null and the caller's "ok" check
        // fails.
        return results.poll(1, TimeUnit.SECONDS);
    }

    @Test
    public void theWeatherAtTheLastLocationIsStoredFromTheConfiguredServer() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        prefs.edit().putString("weather_url", "http://localhost:" + server.port() + "/weather").apply();
        TestSupport.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(40);
        here.setLongitude(-75);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        assertEquals("ok", run());
        assertEquals("Springfield", prefs.getString("w_city", ""));
        // The server's 21.6 is stored as "22".
        assertEquals("22", prefs.getString("w_temp", ""));
        // The server's icon code 01d is stored with a "w" prefix.
        assertEquals("w01d", prefs.getString("w_icon", ""));
    }

    @Test
    public void withoutAKnownLocationTheWeatherIsFetchedWhenTheNextFixArrives() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("weather_url", "http://localhost:" + server.port() + "/weather").apply();
        TestSupport.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        org.robolectric.android.controller.ServiceController<WeatherService> service = Robolectric.buildService(WeatherService.class).create().startCommand(0, 1);
        // With no known location the service stops itself. This waits up to 100 × 20 ms for that
        // before destroying it.
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(20);
        service.destroy();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setTime(System.currentTimeMillis());
        // A new fix makes the app start WeatherService again. Running the intent it sent completes
        // the fetch.
        shadowOf(locations).simulateLocation(here);
        Intent update = shadowOf(app()).getNextStartedService();
        assertEquals(WeatherService.class.getName(), update.getComponent().getClassName());
        assertEquals("ok", run(update));
    }

    @Test
    public void withLocationOffTheServiceAsksForIt() throws Exception {
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Turning off every provider makes the service return "Turn on Location" without
        // contacting the server.
        for (String provider : locations.getAllProviders()) shadowOf(locations).setProviderEnabled(provider, false);
        assertEquals("Turn on Location", run());
    }
}
