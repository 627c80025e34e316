/*
 * Robolectric tests for each settings screen: a control is clicked or typed into, the value stored
 * in the default preferences is checked, and the reopened screen must show the stored state. setUp
 * runs tasks inline and keeps the preferences that every check reads. Helpers click a list of
 * controls and reopen the screen, fill and confirm the latest text dialog, and register an
 * installed app for an intent so pickers have an entry. Further tests cover the Bluetooth device
 * choice, car mode with a service restart, reset-all and store actions, and the help screens.
 */
package com.brirozo.ultimatecardock;

import static com.brirozo.ultimatecardock.TestSupport.app;
import static com.brirozo.ultimatecardock.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirozo.ultimatecardock.services.StartupService;
import com.brirozo.ultimatecardock.settingsmenu.SettingsAudio;
import com.brirozo.ultimatecardock.settingsmenu.SettingsCompatability;
import com.brirozo.ultimatecardock.settingsmenu.SettingsHandle;
import com.brirozo.ultimatecardock.settingsmenu.SettingsMusic;
import com.brirozo.ultimatecardock.settingsmenu.SettingsNotifService;
import com.brirozo.ultimatecardock.settingsmenu.SettingsOnStart;
import com.brirozo.ultimatecardock.settingsmenu.SettingsPlayer;
import com.brirozo.ultimatecardock.settingsmenu.SettingsSpeed;
import com.brirozo.ultimatecardock.settingsmenu.SettingsStartStop;
import com.brirozo.ultimatecardock.settingsmenu.SettingsThemes;
import com.brirozo.ultimatecardock.settingsmenu.SettingsVR;
import com.brirozo.ultimatecardock.util.Functions;
import com.brirozo.ultimatecardock.util.YesNoDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

public class SettingsScreensTest extends AppTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.runTasksInline();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * Clicks each control and checks the value it stored; the screen opened again shows each
     * one checked. Arguments: control id, preference key, stored value, ...
     */
    private Activity clickAndReopen(Class<? extends Activity> screen, Object... controls) {
        Activity activity = open(screen);
        // controls is read in triples, so its length must be a multiple of 3. For example,
        // (R.id.set_fbt, "set_fbt", true) clicks set_fbt and expects true under that key.
        for (int i = 0; i < controls.length; i += 3) {
            activity.findViewById((Integer) controls[i]).performClick();
            // getAll returns boxed values, so the stored type must match the expected one exactly:
            // an Integer 1500 is not equal to a Long or a String.
            assertEquals(controls[i + 2], prefs.getAll().get(controls[i + 1]));
        }
        Activity again = open(screen);
        for (int i = 0; i < controls.length; i += 3) {
            // Each listed control must be a CompoundButton in the reopened screen, or the cast
            // fails.
            assertTrue(((CompoundButton) again.findViewById((Integer) controls[i])).isChecked());
        }
        // Returns the first instance, whose views are still live for further clicks.
        return activity;
    }

    private void typeInLatestDialog(String text) {
        // Works only on a dialog that has the label field and the btnOK button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.label)).setText(text);
        dialog.findViewById(R.id.btnOK).performClick();
    }

    @Test
    public void audioSettingsAreStoredAndShownBack() {
        Activity audio = clickAndReopen(SettingsAudio.class, R.id.set_fbt, "set_fbt", true, R.id.btdelay1h, "btDelay", 1500,
                R.id.set_audiocheck, "set_audio_check", true);
        ((SeekBar) audio.findViewById(R.id.seek_audio)).setProgress(40);
        assertEquals(40, prefs.getInt("set_selected_audio", 0));
        assertEquals("40%", ((TextView) open(SettingsAudio.class).findViewById(R.id.selected_audio)).getText().toString());
    }

    @Test
    public void displaySettingsAreStoredAndTheDimDelayIsKeptWithinItsRange() {
        // Cleared first, so the later assertion proves the theme change set it.
        Functions.pagesChanged = false;
        Activity themes = clickAndReopen(SettingsThemes.class, R.id.theme_dark, "set_theme", "dark", R.id.rotate_land, "set_rotate", 2,
                R.id.set_sleepbrightness, "set_sleepbright", true, R.id.set_callconf, "set_callconf", true);
        assertTrue(Functions.pagesChanged);
        themes.findViewById(R.id.s_brightdelay).performClick();
        // Out-of-range input is clamped: 9999 is stored as 600, and 0 as 1.
        typeInLatestDialog("9999");
        assertEquals(600, prefs.getInt("set_brightdelay", 0));
        themes.findViewById(R.id.s_brightdelay).performClick();
        typeInLatestDialog("0");
        assertEquals(1, prefs.getInt("set_brightdelay", 0));
        ((EditText) themes.findViewById(R.id.voiceprompt)).setText("Yes?");
        assertEquals("Yes?", prefs.getString("voiceprompt", ""));
    }

    @Test
    public void compatibilitySettingsTurnOnCarModeAndRestartTheService() {
        UiModeManager ui = (UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE);
        // Starts in normal mode so the switch to car mode can be seen.
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        Activity compat = clickAndReopen(SettingsCompatability.class, R.id.set_carmode, "set_carmode", true,
                R.id.set_backgroundmode, "set_backgroundmode", true, R.id.set_compatable_call, "set_call_always", true);
        assertEquals(Configuration.UI_MODE_TYPE_CAR, ui.getCurrentModeType());
        // Changing these options restarts the foreground service through StartupService with the
        // restart action.
        Intent restart = shadowOf(compat).getNextStartedService();
        assertEquals("com.brirozo.restartforegroundservice", restart.getAction());
        assertEquals(StartupService.class.getName(), restart.getComponent().getClassName());

        // A launcher app is offered so the picker for the second slot can list it. Choosing it
        // stores its class name and adds " - " plus its label to the button text.
        offer(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), "com.maps", "com.maps.Main", "Maps");
        compat.findViewById(R.id.set_compatable2).performClick();
        TestSupport.pick((FragmentActivity) compat, "settings", "Maps");
        assertEquals("com.maps.Main", prefs.getString("set_comp_act2", ""));
        assertTrue(((TextView) compat.findViewById(R.id.set_compatable2)).getText().toString().endsWith(" - Maps"));
    }

    @Test
    public void musicAndVoiceSettingsAreStoredAndShownBack() {
        clickAndReopen(SettingsMusic.class, R.id.music2, "set_music", 2);
        clickAndReopen(SettingsVR.class, R.id.set_vr, "recognizeGoogle", true);
        Activity handle = open(SettingsHandle.class);
        // set_handle_sms shows as checked when nothing is stored, and one click stores false.
        assertTrue(((CompoundButton) handle.findViewById(R.id.set_handle_sms)).isChecked());
        handle.findViewById(R.id.set_handle_sms).performClick();
        assertEquals(false, prefs.getBoolean("set_handle_sms", true));
    }

    @Test
    public void startStopSettingsStoreTheChosenBluetoothDevice() {
        Activity startStop = clickAndReopen(SettingsStartStop.class, R.id.set_autobt, "set_autobt", true, R.id.set_btexit, "set_btexit", true,
                R.id.set_stopplug, "set_stopplug", true);
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car kit");
        // With one bonded device, the picker has 2 rows, so row 1 is the device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(car));
        startStop.findViewById(R.id.s_btdevice).performClick();
        // The short idle lets the picker fragment be added before it is looked up by tag.
        idle(10);
        DialogFragment chooser = (DialogFragment) ((FragmentActivity) startStop).getSupportFragmentManager().findFragmentByTag("picker");
        ListView devices = ((android.app.AlertDialog) chooser.getDialog()).getListView();
        assertEquals(2, devices.getAdapter().getCount());
        devices.performItemClick(null, 1, 1);
        assertEquals("Car kit", prefs.getString("set_btdevice", ""));
        assertEquals("00:11:22:33:44:55", prefs.getString("set_btaddress", ""));
        assertEquals(startStop.getString(R.string.set_btdevicetext) + "Car kit",
                ((TextView) open(SettingsStartStop.class).findViewById(R.id.s_btdevice)).getText().toString());
    }

    @Test
    public void onStartAndNotificationSettingsAreStoredAndShownBack() {
        clickAndReopen(SettingsOnStart.class, R.id.set_startbt, "set_startbt", true, R.id.set_stopwifi, "set_stopwifi", true,
                R.id.music_autostart, "set_music_autostart", true);
        Activity notif = clickAndReopen(SettingsNotifService.class, R.id.set_notifservice_gmail, "set_notifservice_gmail", true,
                R.id.set_notifservice_telegram, "set_notifservice_telegram", true, R.id.set_carmodewhatsapp, "set_carmodewhatsapp", true);
        assertEquals("Read Telegram notifications", ((TextView) notif.findViewById(R.id.set_notifservice_telegram_text)).getText().toString());
        notif.findViewById(R.id.nBtn).performClick();
        // nBtn starts an intent whose action is the notification listener settings string.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(notif).getNextStartedActivity().getAction());
    }

    @Test
    public void speedAlertsStoreTheirThresholds() {
        Activity speed = clickAndReopen(SettingsSpeed.class, R.id.alert2, "speedalert2", true);
        speed.findViewById(R.id.set_alert2_s).performClick();
        typeInLatestDialog("55");
        // The typed text is stored as an int.
        assertEquals(55, prefs.getInt("speed2", 0));
    }

    @Test
    public void thePlayerPageAndThePlayerAppAreChosen() {
        // Clicking player3 stores 1, so a button's id and its stored value are not the same
        // number.
        Activity player = clickAndReopen(SettingsPlayer.class, R.id.player3, "set_player", 1);
        assertTrue(Functions.pagesChanged);
        // The label is given as a SpannableString rather than a String.
        offer(new Intent(Intent.ACTION_MEDIA_BUTTON), "com.radio", "com.radio.Receiver", new android.text.SpannableString("Radio"));
        player.findViewById(R.id.currentplayer).performClick();
        TestSupport.pick((FragmentActivity) player, "mpicker", "Radio");
        assertEquals("com.radio", prefs.getString("musicPackage", ""));
        assertEquals("com.radio.Receiver", prefs.getString("musicActivity", ""));
    }

    /** An installed app's component that answers this intent. */
    static void offer(Intent intent, String packageName, String className, CharSequence label) {
        // Only the fields the pickers use are set: package, class name, application package and a
        // fixed label. The shadow package manager returns this entry when queried with the given
        // intent.
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = className;
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void resetAllClearsThePreferencesAndClosesSettings() {
        prefs.edit().putBoolean("set_fbt", true).apply();
        Settings settings = open(Settings.class);
        ListView list = (ListView) ((android.view.ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        // Positions after the SCREENS entries are actions: position SCREENS.length resets
        // everything, and SCREENS.length + 1 opens the store page.
        list.performItemClick(null, Settings.SCREENS.length, 0);
        TestSupport.dialogView(settings, "yesno").findViewById(R.id.btnOK).performClick();
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(settings.isFinishing());

        settings = open(Settings.class);
        list = (ListView) ((android.view.ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        // With checkActivities true, starting an activity that nothing resolves throws, so the
        // first store attempt shows the error toast; with it false, the intent is only recorded.
        shadowOf(app()).checkActivities(true);
        list.performItemClick(null, Settings.SCREENS.length + 1, 0);
        TestSupport.dialogView(settings, "yesno").findViewById(R.id.btnOK).performClick();
        assertEquals(settings.getString(R.string.error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shadowOf(app()).checkActivities(false);
        list.performItemClick(null, Settings.SCREENS.length + 1, 0);
        TestSupport.dialogView(settings, "yesno").findViewById(R.id.btnOK).performClick();
        assertEquals("market://details?id=com.brirozo.ultimatecardock", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void helpShowsTheManualAndItsLinkAndTheVoiceCommands() {
        Help help = open(Help.class);
        // The version line is the app name followed by the package version in parentheses.
        assertEquals(help.getString(R.string.app_name) + " (V 3.0.8)", ((TextView) help.findViewById(R.id.h_version)).getText().toString());
        assertEquals(help.getString(R.string.h_t5), ((TextView) help.findViewById(R.id.t5)).getText().toString());
        // The manual button starts a view intent for the manual's address.
        help.findViewById(R.id.pdf).performClick();
        assertEquals("http://docs.example/user-manual.pdf", shadowOf(help).getNextStartedActivity().getDataString());
        HelpVoice voice = open(HelpVoice.class);
        assertEquals(voice.getString(R.string.vc_call), ((TextView) voice.findViewById(R.id.vc_call)).getText().toString());
    }
}
