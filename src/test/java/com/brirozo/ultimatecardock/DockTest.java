/*
 * Drives the dock activity end to end under Robolectric. Tiles are seeded in the app's provider
 * with insertTile, the activity is started, and views on a given page are clicked. Results are
 * then read back as stored tile rows, started activities and services, dispatched media keys or
 * window settings. Each test starts from prefs marked as set up, and startDock keeps the latest
 * controller so a test can pause and resume that dock. Static state in Functions, such as the
 * dimming values and the pages-changed flag, is set or read directly to steer or observe the
 * activity.
 */
package com.brirozo.ultimatecardock;

import static com.brirozo.ultimatecardock.TestSupport.app;
import static com.brirozo.ultimatecardock.TestSupport.dialogView;
import static com.brirozo.ultimatecardock.TestSupport.idle;
import static com.brirozo.ultimatecardock.TestSupport.insertTile;
import static com.brirozo.ultimatecardock.TestSupport.pick;
import static com.brirozo.ultimatecardock.TestSupport.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brirozo.ultimatecardock.services.SpeedService;
import com.brirozo.ultimatecardock.services.StartupService;
import com.brirozo.ultimatecardock.services.WeatherService;
import com.brirozo.ultimatecardock.util.Functions;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class DockTest extends AppTest {

    private SharedPreferences prefs;

    /**
     * Marks setup as done so starting the dock skips the wizard; the first-start test clears this
     * to see the wizard.
     */
    @Before
    public void setUp() {
        TestSupport.runTasksInline();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
        prefs.edit().putBoolean("setupDone", true).apply();
    }

    /**
     * Replaced by every startDock call, so pause and resume always act on the most recently
     * started dock.
     */
    private ActivityController<UltimateCarDock> controller;

    /**
     * setup takes the activity through create, start and resume; idling 100 ms then lets posted
     * work such as page building run before the caller looks at views.
     */
    private UltimateCarDock startDock() {
        controller = Robolectric.buildActivity(UltimateCarDock.class).setup();
        idle(100);
        return controller.get();
    }

    /**
     * Child order need not match page order, so a page is found by the index text in its pid view;
     * a page the pager has not built is reported as an AssertionError.
     */
    private View page(UltimateCarDock dock, int index) {
        ViewPager pager = (ViewPager) dock.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.pid)).getText().toString().equals("" + index)) return page;
        }
        throw new AssertionError("no page " + index);
    }

    /**
     * Removes and returns the oldest activity started from this activity, or null if there is
     * none, so repeated calls walk through the starts in order.
     */
    private Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The list holds every media key event dispatched so far in the test, so indexes count across
     * clicks.
     */
    private List<KeyEvent> mediaKeys() {
        return shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getDispatchedMediaKeyEvents();
    }

    @Test
    public void firstStartOpensTheSetupWizardAndStartsTheTrialCheck() {
        // Clearing prefs removes setupDone, so this start must open the setup wizard; a second
        // start that opens nothing shows the wizard comes only once.
        prefs.edit().clear().apply();
        UltimateCarDock dock = startDock();
        assertEquals(SetupWizard.class.getName(), nextStarted(dock).getComponent().getClassName());
        assertTrue(TestSupport.startedServices().contains(TrialService.class.getName()));
        startDock();
        assertEquals(null, nextStarted(controller.get()));
    }

    @Test
    public void anItemPickedForAnEmptySlotIsSavedInThatSlot() {
        SettingsScreensTest.offer(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), "com.maps", "com.maps.Main",
                new android.text.SpannableString("Maps"));
        UltimateCarDock dock = startDock();
        // Slot 4 of page 1 starts empty and shows the click-to-add text.
        TextView empty = (TextView) page(dock, 1).findViewById(R.id.text4);
        assertEquals(dock.getString(R.string.click2add), empty.getText().toString());
        page(dock, 1).findViewById(R.id.icon4wrapper).performClick();
        pick(dock, "picker", dock.getString(R.string.ic8));
        // Tiles read back as action|label|extra; the picked item lands in page 1, slot 4, and the
        // dock then finishes and starts a new copy of itself.
        assertEquals("Exit|Exit|null", tile("1", "4"));
        assertTrue(dock.isFinishing());
        assertEquals(UltimateCarDock.class.getName(), nextStarted(dock).getComponent().getClassName());
    }

    @Test
    public void aTileRowIsUpdatedByItsIdWithTheCallersSelection() {
        // The row is seeded directly, then its _id is looked up by page and position to build the
        // id URI used below.
        insertTile("0", "1", "Old", "Play", "brirozo", null);
        android.database.Cursor row = app().getContentResolver().query(com.brirozo.ultimatecardock.data.CarProvider.appsUri,
                new String[]{"_id"}, "page = ? AND pos = ?", new String[]{"0", "1"}, null);
        row.moveToFirst();
        android.content.ContentValues label = new android.content.ContentValues();
        label.put("applabel", "Music");
        // Both the id in the URI and the page = 0 selection match the seeded row, so exactly one
        // row changes, and only its applabel.
        assertEquals(1, app().getContentResolver().update(android.content.ContentUris.withAppendedId(
                com.brirozo.ultimatecardock.data.CarProvider.appsUri, row.getLong(0)), label, "page = ?", new String[]{"0"}));
        row.close();
        assertEquals("Play|Music|null", tile("0", "1"));
    }

    @Test
    public void replacingATileDeletesTheOldRow() {
        UltimateCarDock dock = startDock();
        // A long click opens the tile menu, whose first item sends the slot back to the picker;
        // picking ic1 must leave the next-track tile in page 0, slot 2.
        page(dock, 0).findViewById(R.id.icon2wrapper).performLongClick();
        dialogView(dock, "menu").findViewById(R.id.menu_item1).performClick();
        pick(dock, "picker", dock.getString(R.string.ic1));
        assertEquals("Next|Next track|null", tile("0", "2"));
    }

    @Test
    public void aTileIsDeletedAndRenamedFromItsMenu() {
        insertTile("0", "1", "Old", "Play", "brirozo", null);
        UltimateCarDock dock = startDock();
        page(dock, 0).findViewById(R.id.icon1wrapper).performLongClick();
        // The third menu item opens the edit dialog prefilled with the current label; OK saves the
        // new label and keeps the action.
        dialogView(dock, "menu").findViewById(R.id.menu_item3).performClick();
        View edit = dialogView(dock, "edit");
        assertEquals("Old", ((EditText) edit.findViewById(R.id.label)).getText().toString());
        ((EditText) edit.findViewById(R.id.label)).setText("Music");
        edit.findViewById(R.id.btnOK).performClick();
        assertEquals("Play|Music|null", tile("0", "1"));

        // On a new dock the second menu item deletes the row, which tile reports as an empty
        // string, and the dock starts itself again.
        dock = startDock();
        page(dock, 0).findViewById(R.id.icon1wrapper).performLongClick();
        dialogView(dock, "menu").findViewById(R.id.menu_item2).performClick();
        assertEquals("", tile("0", "1"));
        assertEquals(UltimateCarDock.class.getName(), nextStarted(dock).getComponent().getClassName());
    }

    @Test
    public void builtInTilesDoTheirAction() {
        // Slots 1, 3 and 4 of page 0 are seeded, while slot 2 keeps its default voice tile.
        insertTile("0", "1", "Play", "Play", "brirozo", null);
        insertTile("0", "3", "Exit", "Exit", "brirozo", null);
        insertTile("0", "4", "Dock", "com.brirozo.ultimatecardock.UltimateCarDock", "com.brirozo.ultimatecardock", null);
        UltimateCarDock dock = startDock();
        View page = page(dock, 0);
        page.findViewById(R.id.icon1wrapper).performClick();
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, mediaKeys().get(0).getKeyCode());

        page.findViewById(R.id.icon2wrapper).performClick();
        Intent voice = nextStarted(dock);
        assertEquals(SleepMode.class.getName(), voice.getComponent().getClassName());
        assertTrue(voice.getBooleanExtra("autostart", false));

        page.findViewById(R.id.icon4wrapper).performClick();
        Intent app = nextStarted(dock);
        assertEquals(Intent.ACTION_MAIN, app.getAction());
        assertEquals("com.brirozo.ultimatecardock.UltimateCarDock", app.getComponent().getClassName());

        // Exit is clicked last because it finishes the dock and starts the home screen.
        page.findViewById(R.id.icon3wrapper).performClick();
        assertTrue(dock.isFinishing());
        assertTrue(nextStarted(dock).hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * Idles first so any rebuild from an earlier pick has settled, then clicks a page 1 slot,
     * picks the labelled item and returns the intent the dock started, which the caller hands back
     * through receiveResult.
     */
    private Intent pickFor(UltimateCarDock dock, int wrapper, String label) {
        idle(100);
        page(dock, 1).findViewById(wrapper).performClick();
        pick(dock, "picker", label);
        return nextStarted(dock);
    }

    @Test
    public void pickedNumbersAndShortcutsBecomeTilesThatCallTextAndLaunch() {
        // One contact with one mobile number becomes the only row of ContactsProvider, which the
        // call and text picks read back.
        ContactsProvider.install("Ann", "5551234", android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        TestSupport.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        UltimateCarDock dock = startDock();
        ShadowActivity shadow = shadowOf(dock);

        Intent callPick = pickFor(dock, R.id.icon1wrapper, dock.getString(R.string.ic4));
        assertEquals("vnd.android.cursor.dir/phone_v2", callPick.getType());
        assertEquals(0, shadow.getNextStartedActivityForResult().requestCode);
        // The returned data URI names row 1, but ContactsProvider ignores the id and answers with
        // its only row, which gives the stored label and number.
        shadow.receiveResult(callPick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertEquals("Direct Call|Ann|5551234", tile("1", "1"));

        Intent textPick = pickFor(dock, R.id.icon2wrapper, dock.getString(R.string.ic5));
        shadow.receiveResult(textPick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertEquals("Direct Message|Ann|5551234", tile("1", "2"));

        Intent shortcutPick = pickFor(dock, R.id.icon3wrapper, dock.getString(R.string.ic7));
        assertEquals(Intent.ACTION_CHOOSER, shortcutPick.getAction());
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/"));
        // The shortcut result carries the target intent, a name and a 4 by 4 bitmap icon; the tile
        // stores the intent as its toUri(0) text.
        shadow.receiveResult(shortcutPick, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Site").putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertEquals("Shortcut|Site|" + shortcut.toUri(0), tile("1", "3"));
        // Lets the page rebuild after the last pick before its slots are clicked.
        idle(100);

        View page = page(dock, 1);
        page.findViewById(R.id.icon1wrapper).performClick();
        // Without CALL_PHONE the first click only asks for that permission; after the grant the
        // same click places the call.
        assertEquals(Manifest.permission.CALL_PHONE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        TestSupport.grant(Manifest.permission.CALL_PHONE);
        page.findViewById(R.id.icon1wrapper).performClick();
        Intent call = nextStarted(dock);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
        page.findViewById(R.id.icon2wrapper).performClick();
        Intent text = nextStarted(dock);
        assertEquals(SmsReply.class.getName(), text.getComponent().getClassName());
        assertEquals("5551234", text.getStringExtra("number"));
        assertEquals("Ann", text.getStringExtra("contact"));
        page.findViewById(R.id.icon3wrapper).performClick();
        assertEquals("http://example.com/", nextStarted(dock).getDataString());
    }

    @Test
    public void theMusicPageControlsTheChosenPlayer() {
        // set_player 1 with set_music 0 puts the music controls on page 0, which the mpnext and
        // mpprev lookups below rely on.
        prefs.edit().putInt("set_player", 1).putInt("set_music", 0).apply();
        UltimateCarDock dock = startDock();
        View music = page(dock, 0);
        music.findViewById(R.id.mpnext).performClick();
        music.findViewById(R.id.mpprev).performClick();
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, mediaKeys().get(0).getKeyCode());
        // The test expects the previous key at index 2, after two events from the next button.
        assertEquals(KeyEvent.KEYCODE_MEDIA_PREVIOUS, mediaKeys().get(2).getKeyCode());
        // setMusicInfo stores the player package under musicPackage and shows its name on the
        // page.
        dock.setMusicInfo("Radio", "com.radio.Receiver", "com.radio");
        assertEquals("com.radio", prefs.getString("musicPackage", ""));
        assertEquals("Radio", ((TextView) music.findViewById(R.id.playername)).getText().toString());

        // Started with the musicPicker extra, the dock must show the player picker fragment tagged
        // mpicker.
        UltimateCarDock picker = Robolectric.buildActivity(UltimateCarDock.class, new Intent(app(), UltimateCarDock.class).putExtra("musicPicker", true)).setup().get();
        assertNotNull(picker.getSupportFragmentManager().findFragmentByTag("mpicker"));
    }

    @Test
    public void theSpeedTileShowsTheSpeedInTheChosenUnit() {
        insertTile("0", "1", "Speed", "SpeedoView", "brirozo", null);
        // The service is created directly, and its binder is passed to TestSupport.serve before
        // the dock starts and binds.
        SpeedService service = Robolectric.setupService(SpeedService.class);
        TestSupport.serve(SpeedService.class, service.binder);
        UltimateCarDock dock = startDock();
        TextView speed = (TextView) page(dock, 0).findViewById(R.id.speedotile);
        assertEquals(dock.getString(R.string.sp_waiting), speed.getText().toString());

        // sendBroadcastSync delivers to local receivers before it returns, so the text can be
        // checked at once; 10.0 reads as 23 in the default unit and as 36 once speedMode is kph.
        Intent fix = new Intent("com.brirozo.speed").putExtra("speed", 10.0).putExtra("hasSpeed", true).putExtra("GPSenabled", true);
        LocalBroadcastManager.getInstance(dock).sendBroadcastSync(fix);
        assertEquals("23", speed.getText().toString());
        prefs.edit().putString("speedMode", "kph").apply();
        LocalBroadcastManager.getInstance(dock).sendBroadcastSync(fix);
        assertEquals("36", speed.getText().toString());
        // putExtra changes the same intent, so this fix differs only in GPSenabled and yields the
        // no-GPS text.
        LocalBroadcastManager.getInstance(dock).sendBroadcastSync(fix.putExtra("GPSenabled", false));
        assertEquals(dock.getString(R.string.sp_nogps), speed.getText().toString());
    }

    @Test
    public void theWeatherTileShowsEachWeatherResult() {
        insertTile("0", "1", "Weather", "Weather", "brirozo", null);
        UltimateCarDock dock = startDock();
        assertTrue(TestSupport.startedServices().contains(WeatherService.class.getName()));
        // The tile's values go into prefs before the result broadcast, because the test expects
        // the tile to read them on an ok result; a global broadcast is delivered only when the
        // looper idles.
        prefs.edit().putString("w_city", "Springfield").putString("w_temp", "22").apply();
        dock.sendBroadcast(new Intent(WeatherService.weatherAction).putExtra("weatherResult", "ok"));
        idle(10);
        View page = page(dock, 0);
        assertEquals("22\u00b0", ((TextView) page.findViewById(R.id.w_temp)).getText().toString());
        assertEquals("Springfield", ((TextView) page.findViewById(R.id.w_city)).getText().toString());

        dock.sendBroadcast(new Intent(WeatherService.weatherAction).putExtra("weatherResult", "No Internet"));
        idle(10);
        // A failure result replaces the city text with the message and blanks the temperature.
        assertEquals("No Internet", ((TextView) page.findViewById(R.id.w_city)).getText().toString());
        assertEquals("", ((TextView) page.findViewById(R.id.w_temp)).getText().toString());

        dock.sendBroadcast(new Intent(WeatherService.weatherAction).putExtra("weatherResult", "Turn on Location"));
        idle(10);
        // Turn on Location opens a dialog whose OK opens the system location settings.
        dialogView(dock, "location").findViewById(R.id.btnOK).performClick();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", nextStarted(dock).getAction());
    }

    @Test
    public void theDockDimsAfterTheDelayAndBrightensOnATouch() {
        // Dimming is on with a delay of 2 and a dim level of 20, which the window shows as 0.2
        // brightness after 2100 ms of idling.
        prefs.edit().putBoolean("set_sleepbright", true).putInt("set_brightdelay", 2).putInt("set_selected_sleepbright", 20).apply();
        TestSupport.insertTile("0", "1", "Maps", "com.maps.Main", "com.maps", null);
        UltimateCarDock dock = startDock();
        assertTrue(Functions.dimmingOn);
        // normalBrightness is read once the dock has started; a click must bring the window back
        // to it.
        float normal = Functions.normalBrightness;
        idle(2100);
        assertEquals(0.2f, dock.getWindow().getAttributes().screenBrightness, 0.001f);
        page(dock, 0).findViewById(R.id.icon1wrapper).performClick();
        assertEquals(normal, dock.getWindow().getAttributes().screenBrightness, 0.001f);

        // the page's pending timer dims the window while the dock is paused
        controller.pause();
        idle(2100);
        // After the resume, one click must still restore normal brightness.
        controller.resume();
        page(dock, 0).findViewById(R.id.icon1wrapper).performClick();
        assertEquals(normal, dock.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void theDockHonoursTheDisplaySettingsAndRebuildsWhenTheyChange() {
        // set_rotate 1 asks for portrait and set_fullscreen for the fullscreen flag;
        // keep-screen-on is expected without any pref here.
        prefs.edit().putInt("set_rotate", 1).putBoolean("set_fullscreen", true).apply();
        UltimateCarDock dock = startDock();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, dock.getRequestedOrientation());
        assertTrue((dock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((dock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        controller.pause();
        prefs.edit().putInt("set_player", 1).putInt("set_rotate", 2).apply();
        // Setting pagesChanged while paused makes the resume rebuild the dock, which then shows
        // landscape for set_rotate 2 and the music controls on page 0 for set_player 1.
        Functions.pagesChanged = true;
        controller.resume();
        idle(100);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, dock.getRequestedOrientation());
        assertNotNull(page(dock, 0).findViewById(R.id.mpplay));
    }

    @Test
    public void theDockMarksItselfActiveStartsTheServiceAndExitsOnUnplug() {
        UltimateCarDock dock = startDock();
        assertTrue(Functions.isDockActive());
        // StartupService is expected to have been started with its start action within 1600 ms;
        // startedServices lists it as class/action.
        idle(1600);
        assertTrue(TestSupport.startedServices().contains(StartupService.class.getName() + "/ACTION_START_SERVICE"));

        // This broadcast finishes the dock, and pausing it afterwards clears the active mark.
        dock.sendBroadcast(new Intent("com.brirozo.ucd.exitonunplug"));
        idle(10);
        assertTrue(dock.isFinishing());
        controller.pause();
        assertTrue(!Functions.isDockActive());
    }

    @Test
    public void theMenuOpensSettingsGoProAndExits() {
        UltimateCarDock dock = startDock();
        assertNotNull(dock.getActionBar());
        // RoboMenu lets the created menu be read by position, while clickMenuItem takes an item
        // id, so ids 1, 2 and 3 open Settings, open TrialEnded with the pro extra, and exit.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(dock);
        dock.onCreateOptionsMenu(menu);
        assertEquals(dock.getString(R.string.m_gopro), menu.getItem(1).getTitle().toString());
        shadowOf(dock).clickMenuItem(1);
        assertEquals(Settings.class.getName(), nextStarted(dock).getComponent().getClassName());
        shadowOf(dock).clickMenuItem(2);
        Intent pro = nextStarted(dock);
        assertEquals(TrialEnded.class.getName(), pro.getComponent().getClassName());
        assertEquals(1, pro.getIntExtra(dock.getString(R.string.m_intentpro), 0));
        shadowOf(dock).clickMenuItem(3);
        assertTrue(dock.isFinishing());
    }

    @Test
    public void queuedMessagesAreReadWhenTheDockComesBack() {
        UltimateCarDock dock = startDock();
        // Confirms nothing was started, so the MessageQueue start below can only come from the
        // resume.
        assertEquals(null, nextStarted(dock));
        controller.pause();
        // A queued message plus readQueue, both set while paused, make the resume open
        // MessageQueue.
        Functions.appList.add(new com.brirozo.ultimatecardock.util.MessageItem("sms", "Ann", "Hi", "5551234", 1, 0));
        prefs.edit().putBoolean("readQueue", true).apply();
        controller.resume();
        assertEquals(MessageQueue.class.getName(), nextStarted(dock).getComponent().getClassName());
    }
}
