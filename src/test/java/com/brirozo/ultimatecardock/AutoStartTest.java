/*
 * Runs the app's auto-start and auto-exit paths under Robolectric. Power, Bluetooth, headset and
 * driving events are handed to the receivers and services, and the tests check which activity or
 * service starts next, which broadcasts go out, and how car mode, Bluetooth, Wi-Fi and media
 * playback change. Settings are written to the default SharedPreferences between events, so each
 * test walks one setting from its off case to its on case in order. The receiver registered in
 * setUp records every exit request, and started() takes the next queued start, so each assertion
 * reads what the event just before it caused.
 */
package com.brirozo.ultimatecardock;

import static com.brirozo.ultimatecardock.TestSupport.app;
import static com.brirozo.ultimatecardock.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.brirozo.ultimatecardock.receivers.BTreceiver;
import com.brirozo.ultimatecardock.receivers.BootReceiver;
import com.brirozo.ultimatecardock.receivers.PowerReceiver;
import com.brirozo.ultimatecardock.receivers.RestartServiceReceiver;
import com.brirozo.ultimatecardock.receivers.TransitionReceiver;
import com.brirozo.ultimatecardock.services.HeadsetMonitoringService;
import com.brirozo.ultimatecardock.services.StartupService;
import com.brirozo.ultimatecardock.util.Functions;
import com.brirozo.ultimatecardock.util.MessageItem;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AutoStartTest extends AppTest {

    /**
     * Default preferences, the store the app's settings are read from; tests switch settings on
     * here between events.
     */
    private SharedPreferences prefs;
    /**
     * Actions of the exit broadcasts caught during the test, in arrival order; assertions compare
     * the whole list, so an extra or repeated request fails them.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Listens only for the exit request, so the list shows whether an event asked an active
        // dock to close.
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.brirozo.ucd.exitonunplug"));
        // Starting in normal UI mode lets tests that expect car mode to be switched on or off see
        // the change.
        UiModeManager ui = (UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
    }

    /**
     * Returns the class name of the next started activity, or, if there is none, of the next
     * started service, with "/background" added when its background extra is true, and null when
     * nothing was started. Each call takes one entry off the shadow's queue, so an activity still
     * queued hides any services until it is read. Example: AC power with set_autostart_background
     * gives the StartupService class name followed by "/background".
     */
    private String started() {
        Intent activity = shadowOf(app()).getNextStartedActivity();
        if (activity != null) return activity.getComponent().getClassName();
        Intent service = shadowOf(app()).getNextStartedService();
        return service == null ? null : service.getComponent().getClassName() + (service.getBooleanExtra("background", false) ? "/background" : "");
    }

    /**
     * The sticky battery intent carrying the plug type is sent first so it is already in place
     * when the power-connected event is handed straight to PowerReceiver.
     */
    private void plugIn(int plugged) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        new PowerReceiver().onReceive(app(), new Intent(Intent.ACTION_POWER_CONNECTED));
    }

    @Test
    public void eachPlugTypeStartsTheDockOnlyWhenItsSettingIsOn() {
        // With no plug setting on, neither USB nor wireless power starts anything.
        plugIn(BatteryManager.BATTERY_PLUGGED_USB);
        plugIn(BatteryManager.BATTERY_PLUGGED_WIRELESS);
        assertEquals(null, started());
        prefs.edit().putBoolean("set_startplug", true).apply();
        plugIn(BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(UltimateCarDock.class.getName(), started());
        // set_startplug covers only USB power; wireless power still starts nothing until
        // set_startplugwifi is on.
        plugIn(BatteryManager.BATTERY_PLUGGED_WIRELESS);
        assertEquals(null, started());
        prefs.edit().putBoolean("set_startplugwifi", true).apply();
        plugIn(BatteryManager.BATTERY_PLUGGED_WIRELESS);
        assertEquals(UltimateCarDock.class.getName(), started());
        // With the background setting also on, AC power starts StartupService with the background
        // extra instead of the dock screen.
        prefs.edit().putBoolean("set_startplugac", true).putBoolean("set_autostart_background", true).apply();
        plugIn(BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(StartupService.class.getName() + "/background", started());
    }

    @Test
    public void unpluggingAsksAnActiveDockToExitOrResetsDirectly() {
        // With set_stopplug off, unplugging starts nothing.
        new PowerReceiver().onReceive(app(), new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(null, started());
        prefs.edit().putBoolean("set_stopplug", true).putBoolean("set_carmode", true).apply();
        // While docked, unplugging only sends the exit request; idle runs the queued work so the
        // broadcast reaches the recorder.
        Functions.markDocked();
        new PowerReceiver().onReceive(app(), new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle(10);
        assertEquals(Collections.singletonList("com.brirozo.ucd.exitonunplug"), broadcasts);

        // While undocked, the receiver does the reset itself. Each setting below starts in the
        // state opposite to the one expected afterwards: car mode on, a queued message, Bluetooth
        // on, Wi-Fi off and music playing.
        Functions.markUndocked();
        UiModeManager ui = (UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        Functions.appList.add(new MessageItem("sms", "Ann", "Hi", "1", 1, 0));
        prefs.edit().putBoolean("set_stopbt", true).putBoolean("set_startwifi", true).putBoolean("set_music_autostop", true).apply();
        BluetoothAdapter.getDefaultAdapter().enable();
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        android.media.AudioManager audio = (android.media.AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsMusicActive(true);
        new PowerReceiver().onReceive(app(), new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // The reset sends StartupService the stop action, leaves car mode, empties the message
        // list, turns Bluetooth off, turns Wi-Fi on and sends a play/pause key to stop the music.
        assertEquals("ACTION_STOP_SERVICE", shadowOf(app()).getNextStartedService().getAction());
        assertEquals(Configuration.UI_MODE_TYPE_NORMAL, ui.getCurrentModeType());
        assertTrue(Functions.appList.isEmpty());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(wifi.isWifiEnabled());
        assertEquals(android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, shadowOf(audio).getDispatchedMediaKeyEvents().get(0).getKeyCode());
    }

    /**
     * Names the shadow device, then hands the ACL-connected event with that device straight to
     * BTreceiver.
     */
    private void connect(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        new BTreceiver().onReceive(app(), new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void theChosenBluetoothDeviceStartsTheDock() {
        // With set_autobt off, a connection starts nothing.
        connect("Car kit", "00:11:22:33:44:55");
        assertEquals(null, started());
        prefs.edit().putBoolean("set_autobt", true).apply();
        // With no device chosen, any connected device starts the dock.
        connect("Headphones", "00:11:22:33:44:66");
        assertEquals(UltimateCarDock.class.getName(), started());
        // Once a device name and address are saved, the other device no longer starts the dock and
        // the saved one does.
        prefs.edit().putString("set_btdevice", "Car kit").putString("set_btaddress", "00:11:22:33:44:55").apply();
        connect("Headphones", "00:11:22:33:44:66");
        assertEquals(null, started());
        connect("Car kit", "00:11:22:33:44:55");
        assertEquals(UltimateCarDock.class.getName(), started());
    }

    @Test
    public void aPluggedHeadsetStartsTheDockThroughTheMonitoringService() {
        // Both settings are needed: with setup done and set_autocable on, setting up the dock
        // screen starts HeadsetMonitoringService.
        prefs.edit().putBoolean("setupDone", true).putBoolean("set_autocable", true).apply();
        Robolectric.buildActivity(UltimateCarDock.class).setup();
        List<String> services = TestSupport.startedServices();
        assertTrue(services.contains(HeadsetMonitoringService.class.getName()));
        // The dock is marked undocked again before the service is created and the headset plug
        // (state 1) is broadcast.
        Functions.markUndocked();
        Robolectric.buildService(HeadsetMonitoringService.class).create();
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(10);
        Intent dock = shadowOf(app()).getNextStartedActivity();
        assertEquals(UltimateCarDock.class.getName(), dock.getComponent().getClassName());
        // A dock started this way carries autoStarted set to true.
        assertTrue(dock.getBooleanExtra("autoStarted", false));
    }

    /**
     * Builds a transition result with one IN_VEHICLE event of the given kind and serializes it
     * under the location service's result extra, so TransitionReceiver can read it the way it
     * reads a real transition.
     */
    private void drive(int transition) {
        ActivityTransitionResult result = new ActivityTransitionResult(Collections.singletonList(
                new ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, transition, SystemClock.elapsedRealtimeNanos())));
        Intent intent = new Intent(app(), TransitionReceiver.class);
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        new TransitionReceiver().onReceive(app(), intent);
    }

    @Test
    public void drivingStartsTheDockAndLeavingTheCarStopsIt() {
        prefs.edit().putBoolean("set_autostart_driving", true).apply();
        // The boot event is handed over first, with set_autostart_driving on, before any
        // transition is sent.
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        drive(ActivityTransition.ACTIVITY_TRANSITION_ENTER);
        assertEquals(UltimateCarDock.class.getName(), started());
        // As with unplugging, leaving the car while docked only sends the exit request, and while
        // undocked it sends StartupService the stop action.
        Functions.markDocked();
        drive(ActivityTransition.ACTIVITY_TRANSITION_EXIT);
        idle(10);
        assertEquals(Collections.singletonList("com.brirozo.ucd.exitonunplug"), broadcasts);
        Functions.markUndocked();
        drive(ActivityTransition.ACTIVITY_TRANSITION_EXIT);
        assertEquals("ACTION_STOP_SERVICE", shadowOf(app()).getNextStartedService().getAction());
    }

    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1, and returns the
     * controller so the caller can reach the service.
     */
    private ServiceController<StartupService> startService(Intent intent) {
        return Robolectric.buildService(StartupService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void theServiceRunsTheStartActionsAndShowsItsNotification() {
        // Bluetooth is off and Wi-Fi is on beforehand, so turning Bluetooth on and Wi-Fi off can
        // be checked after the start.
        prefs.edit().putBoolean("set_carmode", true).putBoolean("set_startbt", true).putBoolean("set_stopwifi", true)
                .putBoolean("set_hotword", true).apply();
        BluetoothAdapter.getDefaultAdapter().disable();
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Records the start broadcast, which the test expects exactly once.
        final List<String> started = new ArrayList<String>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                started.add(intent.getAction());
            }
        }, new IntentFilter("com.brirozo.ucdstart"));
        // The background extra decides the notification text checked below; idle lets the start
        // actions queued by the service run.
        StartupService service = startService(new Intent("ACTION_START_SERVICE").putExtra("background", true)).get();
        idle(10);
        UiModeManager ui = (UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE);
        assertEquals(Configuration.UI_MODE_TYPE_CAR, ui.getCurrentModeType());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(wifi.isWifiEnabled());
        assertTrue(Functions.remoteStarted);
        assertEquals("on", Functions.hotwordState);
        assertEquals(Collections.singletonList("com.brirozo.ucdstart"), started);

        // In background mode the foreground notification shows the n_background text and carries
        // two actions; the second one exits.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app().getString(R.string.n_background), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, notification.actions.length);
        // A cancelled pending intent is rethrown as an AssertionError, so the test fails instead
        // of declaring the checked exception.
        try {
            notification.actions[1].actionIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idle(10);
        // The exit action sends the exit request, turns the hotword off and sends StartupService
        // the stop action.
        assertEquals(Collections.singletonList("com.brirozo.ucd.exitonunplug"), broadcasts);
        assertEquals("off", Functions.hotwordState);
        assertTrue(TestSupport.startedServices().contains(StartupService.class.getName() + "/ACTION_STOP_SERVICE"));
    }

    @Test
    public void theServiceExitsWhenBluetoothGoesOffOrTheCarDisconnects() {
        // set_btexit on, with a chosen car device given by name and address.
        prefs.edit().putBoolean("set_btexit", true).putString("set_btdevice", "Car kit").putString("set_btaddress", "00:11:22:33:44:55").apply();
        StartupService service = startService(new Intent("ACTION_START_SERVICE")).get();
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // A device other than the car disconnecting leaves the service running.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        idle(10);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // While docked, the car's own disconnect stops the service and sends the exit request.
        Functions.markDocked();
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        idle(10);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Collections.singletonList("com.brirozo.ucd.exitonunplug"), broadcasts);

        // A fresh service is started because the first one has already stopped; Bluetooth being
        // switched off stops this one too.
        service = startService(new Intent("ACTION_START_SERVICE")).get();
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(10);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aRestartRequestStartsTheServiceAgainThroughItsReceiver() {
        // Records each restart broadcast and passes it on to RestartServiceReceiver, so the
        // restart it performs can be checked.
        final List<Intent> restarts = new ArrayList<Intent>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restarts.add(intent);
                new RestartServiceReceiver().onReceive(context, intent);
            }
        }, new IntentFilter("com.brirozo.restartforegroundservice"));
        // Started with the restart action, the service stops itself and sends the restart
        // broadcast once, and the receiver starts StartupService again with ACTION_START_SERVICE.
        StartupService service = startService(new Intent("com.brirozo.restartforegroundservice")).get();
        idle(10);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, restarts.size());
        Intent again = shadowOf(app()).getNextStartedService();
        assertEquals(StartupService.class.getName(), again.getComponent().getClassName());
        assertEquals("ACTION_START_SERVICE", again.getAction());
    }
}
