/*
 * Robolectric tests of the Speedo speedometer screen. GPS fixes go through the shadow location
 * manager, battery and exit broadcasts are sent to the screen, and sensor readings are passed
 * straight to onSensorChanged. The tests then check the shown speed, battery and compass text,
 * spoken speed alerts, the music volume and the started activities. setUp grants fine location,
 * turns the GPS provider on and binds the speech service, so spoken alerts are recorded.
 */
package com.brirozo.ultimatecardock;

import static com.brirozo.ultimatecardock.TestSupport.app;
import static com.brirozo.ultimatecardock.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class SpeedoTest extends AppTest {

    private LocationManager locations;

    @Before
    public void setUp() {
        TestSupport.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestSupport.bindSpeech();
    }

    /**
     * Builds one GPS fix from a speed in metres per second and an accuracy in metres. Each fix is
     * stamped with the current time and delivered before the short idle returns.
     */
    private void fix(double metresPerSecond, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed((float) metresPerSecond);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(location);
        idle(10);
    }

    @Test
    public void theSpeedTileOpensTheSpeedometerWhichShowsSpeedBatteryAndExitsOnUnplug() {
        TestSupport.insertTile("0", "1", "Speed", "SpeedoView", "brirozo", null);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("setupDone", true).apply();
        // A real SpeedService is created and served, so when the dock binds to it, the dock
        // receives its binder.
        com.brirozo.ultimatecardock.services.SpeedService speedService = Robolectric.setupService(com.brirozo.ultimatecardock.services.SpeedService.class);
        TestSupport.serve(speedService.getClass(), speedService.binder);
        UltimateCarDock dock = Robolectric.buildActivity(UltimateCarDock.class).setup().get();
        idle(100);
        ((android.support.v4.view.ViewPager) dock.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.icon1wrapper).performClick();
        Intent open = shadowOf(dock).getNextStartedActivity();
        assertEquals(Speedo.class.getName(), open.getComponent().getClassName());

        Speedo speedo = Robolectric.buildActivity(Speedo.class, open).setup().get();
        fix(10, 5);
        // 10 m/s is 22.37 mph and is shown as 23. Together with 7 m/s (25.2 km/h) showing 26
        // below, this means the shown speed is rounded up and the unit defaults to mph.
        assertEquals("23", ((TextView) speedo.findViewById(R.id.speedo)).getText().toString());
        // Level 47 of a scale of 100 is shown as 47%.
        speedo.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 47).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle(10);
        assertEquals("47%", ((TextView) speedo.findViewById(R.id.batteryLevel)).getText().toString());

        speedo.sendBroadcast(new Intent("com.brirozo.ucd.exitonunplug"));
        idle(10);
        // The exit-on-unplug broadcast both closes the screen and starts the home screen.
        assertTrue(speedo.isFinishing());
        assertTrue(shadowOf(speedo).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void eachAlertIsSpokenOncePerCrossingAndInaccurateFixesAreIgnored() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("speedalert1", true).putInt("speed1", 20)
                .putString("speedMode", "kph").apply();
        Speedo speedo = Robolectric.buildActivity(Speedo.class).setup().get();
        TextView speed = (TextView) speedo.findViewById(R.id.speedo);
        // In km/h these fixes are 21.6, 25.2, ignored, 7.2 and 21.6. The alert at 20 fires on the
        // first rise above it, stays quiet while the speed stays above, and fires again after the
        // drop to 7.2, giving two alerts.
        fix(6, 5);
        fix(7, 5);
        assertEquals("26", speed.getText().toString());
        // An accuracy of 50 m makes the fix too inaccurate to show, so the speed stays at 26.
        fix(30, 50);
        assertEquals("26", speed.getText().toString());
        fix(2, 5);
        fix(6, 5);
        assertEquals(Arrays.asList("20 K.P.H", "20 K.P.H"), TestSupport.spoken());
        // Six inaccurate fixes in a row replace the speed with the waiting text.
        for (int i = 0; i < 6; i++) fix(30, 50);
        assertEquals(speedo.getString(R.string.sp_waiting), speed.getText().toString());
    }

    @Test
    public void theChosenMusicVolumeHoldsWhileShownAndTheOldOneComesBackOnLeaving() {
        // The chosen volume of 40 is a percentage of the music stream's maximum. For example, a
        // maximum of 15 gives round(6.0) = 6.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("set_audio_check", true).putInt("set_selected_audio", 40).apply();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ActivityController<Speedo> speedo = Robolectric.buildActivity(Speedo.class).setup();
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.4), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        speedo.pause();
        // Pausing the screen puts back the volume that was set before it opened.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    @org.robolectric.annotation.Config(instrumentedPackages = "com.brirozo.ultimatecardock.Speedo")
    public void inLandscapeTheCompassNamesTheDirectionTheScreenFaces() {
        // Rotation 90 puts the phone's right edge at the top of the landscape screen.
        shadowOf(org.robolectric.shadows.ShadowDisplay.getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_90);
        Speedo speedo = Robolectric.buildActivity(Speedo.class).setup().get();
        idle(600);
        // (0, 0, 9.81) is gravity along the z axis, so the phone lies flat with its screen up.
        speedo.onSensorChanged(reading(android.hardware.Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f));
        idle(600);
        // north lies along the phone's right edge, which the landscape screen has on top
        speedo.onSensorChanged(reading(android.hardware.Sensor.TYPE_MAGNETIC_FIELD, 22, 0, -40));
        assertEquals(speedo.getString(R.string.vr_north), ((TextView) speedo.findViewById(R.id.compass)).getText().toString());
    }

    /**
     * Builds a sensor event of the given type with these values and a zero timestamp.
     */
    private static android.hardware.SensorEvent reading(int type, float... values) {
        return org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(org.robolectric.shadows.ShadowSensor.newInstance(type))
                .setValues(values).setTimestamp(0).build();
    }

    @Test
    public void withGpsOffTheSpeedometerOffersTheLocationSettings() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Speedo speedo = Robolectric.buildActivity(Speedo.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With GPS off, the screen shows an alert dialog. Its positive button opens the system
        // location settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(speedo).getNextStartedActivity().getAction());
    }
}
