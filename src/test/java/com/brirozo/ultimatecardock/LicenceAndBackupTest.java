/*
 * Tests the licence check in TrialService, the trial-ended screen, and the settings backup and
 * restore screens against local HTTP servers. setUp points the licence and backup URLs at a
 * StandInServer and fixes the device id and phone permission. A test may replace either URL with a
 * JDK HttpServer from serverAnswering, which records each request body in asked. Billing state is
 * seeded as one provider row with billingRow and read back with paid, and checkLicence runs the
 * check synchronously. Results are judged from the billing row, the ispaid pref, started
 * activities and dialog text.
 */
package com.brirozo.ultimatecardock;

import static com.brirozo.ultimatecardock.TestSupport.app;
import static com.brirozo.ultimatecardock.TestSupport.idle;
import static com.brirozo.ultimatecardock.TestSupport.insertTile;
import static com.brirozo.ultimatecardock.TestSupport.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brirozo.ultimatecardock.billing.BillingHelper;
import com.brirozo.ultimatecardock.billing.Purchase;
import com.brirozo.ultimatecardock.data.CarProvider;
import com.brirozo.ultimatecardock.util.Functions;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

public class LicenceAndBackupTest extends AppTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;
    private StandInServer server;
    /**
     * Holds only the last server made by serverAnswering, and tearDown stops just that one.
     */
    private HttpServer licence;
    /**
     * Request bodies in arrival order, shared by every server this test makes until cleared.
     */
    private final List<String> asked = new ArrayList<String>();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        TestSupport.runTasksInline();
        // The server is created with port 0, and its port is read back with port() to build both
        // URLs.
        server = new StandInServer(0, "Springfield", "21.6", "01d", "");
        Functions.backupUrl = "http://localhost:" + server.port() + "/licence";
        Functions.backupSettingsUrl = "http://localhost:" + server.port() + "/backup";
        TestSupport.grant(Manifest.permission.READ_PHONE_STATE);
        // This device id is the same value that billingRow stores as deviceid.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    @After
    public void tearDown() {
        server.stop();
        if (licence != null) licence.stop(0);
    }

    /** A licence server that gives this answer to every question, and keeps the questions. */
    private void licenceAnswers(final String json) throws IOException {
        // Login and every other request get the same JSON.
        Functions.backupUrl = serverAnswering(json, json);
    }

    /** A server that gives one answer to a login and the other to every other question. */
    private String serverAnswering(final String login, final String other) throws IOException {
        // Port 0 binds a free port, read back for the URL; each call replaces licence, so a test
        // that makes a second server stops the first itself.
        licence = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        licence.createContext("/", exchange -> {
            String question = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            asked.add(question);
            // Requests are told apart only by whether the body contains action=Login.
            byte[] body = (question.contains("action=Login") ? login : other).getBytes(StandardCharsets.UTF_8);
            // A length of 0 would make HttpServer send a chunked body; every answer passed in by
            // these tests is non-empty.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        licence.start();
        return "http://localhost:" + licence.getAddress().getPort() + "/";
    }

    /**
     * Times are given as ages, with firstinstall and lastcheck set to now minus each argument, so
     * billingRow(6 * DAY, 9 * 60000L, ...) means six days since install and nine minutes since the
     * last check.
     */
    private void billingRow(long installedAgo, long checkedAgo, String paid) {
        ContentValues row = new ContentValues();
        row.put("firstinstall", System.currentTimeMillis() - installedAgo);
        row.put("lastcheck", System.currentTimeMillis() - checkedAgo);
        row.put("ispaid", paid);
        row.put("deviceid", "356938035643809");
        app().getContentResolver().insert(CarProvider.billUri, row);
    }

    /**
     * Reads ispaid of the first billing row; a row must exist, since the result of moveToFirst is
     * not checked.
     */
    private String paid() {
        Cursor c = app().getContentResolver().query(CarProvider.billUri, new String[]{"ispaid"}, null, null, null);
        c.moveToFirst();
        String paid = c.getString(0);
        c.close();
        return paid;
    }

    private boolean trialEnded() {
        // Uses the application's started-activity queue and removes the entry it reads, so each
        // start is seen by one call only.
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(TrialEnded.class.getName());
    }

    private void checkLicence() {
        // onHandleIntent is called directly, so the whole check, network included, finishes on the
        // test thread before this returns.
        Robolectric.buildService(TrialService.class).create().get().onHandleIntent(new Intent());
    }

    @Test
    public void theFirstRunRecordsTheInstallAndTheRefusingServerEndsTheTrial() {
        // No row is seeded, so the service must create one; the server from setUp refuses, and the
        // mustpay text is stored as ispaid.
        checkLicence();
        assertEquals(app().getString(R.string.mustpay), paid());
        assertTrue(trialEnded());
    }

    @Test
    public void theTrialLastsSevenDaysAndTheServerIsAskedAtMostEveryTenMinutes() throws IOException {
        licenceAnswers("{\"Result\":\"OK\",\"haspaid\":\"no\",\"intrial\":\"yes\"}");
        // At six days with a check nine minutes ago, no request is made. At eleven minutes, one
        // getbilling request is made and the trial goes on. At eight days, the trial ends with no
        // further request.
        billingRow(6 * DAY, 9 * 60000L, "no");
        checkLicence();
        assertTrue(asked.isEmpty());
        assertTrue(!trialEnded());

        app().getContentResolver().delete(CarProvider.billUri, null, null);
        billingRow(6 * DAY, 11 * 60000L, "no");
        checkLicence();
        assertEquals(1, asked.size());
        assertTrue(asked.get(0).contains("action=getbilling"));
        assertTrue(!trialEnded());

        app().getContentResolver().delete(CarProvider.billUri, null, null);
        billingRow(8 * DAY, 0, "no");
        checkLicence();
        assertEquals(1, asked.size());
        assertTrue(trialEnded());
    }

    @Test
    public void eachLicenceAnswerHasItsEffect() throws IOException {
        // A paid answer stores yes and sets the ispaid pref to 1; the second check asks nothing
        // more, so asked stays at one.
        licenceAnswers("{\"Result\":\"OK\",\"haspaid\":\"yes\",\"intrial\":\"no\"}");
        billingRow(DAY, DAY, "no");
        checkLicence();
        assertEquals("yes", paid());
        assertEquals(1, prefs.getInt("ispaid", 0));
        checkLicence();
        assertEquals(1, asked.size());
        licence.stop(0);

        asked.clear();
        // NoRecord leads to a second request, an insert, and the trial goes on.
        licenceAnswers("{\"Result\":\"NoRecord\"}");
        app().getContentResolver().delete(CarProvider.billUri, null, null);
        billingRow(DAY, DAY, "no");
        checkLicence();
        assertTrue(asked.get(1).contains("action=insert"));
        assertTrue(!trialEnded());
        licence.stop(0);

        // Nothing is expected to listen on port 1, so an unreachable server leaves ispaid at no
        // and the trial running.
        Functions.backupUrl = "http://localhost:1/";
        app().getContentResolver().delete(CarProvider.billUri, null, null);
        billingRow(DAY, DAY, "no");
        checkLicence();
        assertEquals("no", paid());
        assertTrue(!trialEnded());
    }

    @Test
    public void theTrialEndedScreenCannotBuyNorTakeAPromoCodeAndBackReturnsToTheDock() {
        TrialEnded ended = Robolectric.buildActivity(TrialEnded.class).setup().get();
        idle(10);
        assertEquals(View.VISIBLE, ended.findViewById(R.id.btnPay).getVisibility());
        ended.findViewById(R.id.btnPay).performClick();
        idle(10);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.d_message);
        assertTrue(message.getText().toString().startsWith(app().getString(R.string.t_perror)));
        ended.findViewById(R.id.btnPromo).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.label)).setText("FREE");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        assertEquals("Invalid code.", ShadowToast.getTextOfLatestToast());
        // autoPlayEnabled is cleared first so the back press can be seen to set it again.
        Functions.autoPlayEnabled = false;
        ended.onBackPressed();
        assertTrue(Functions.autoPlayEnabled);
        assertEquals(UltimateCarDock.class.getName(), shadowOf(ended).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPurchaseTheStoreReportsIsRecordedAsPaid() {
        billingRow(8 * DAY, 0, "no");
        // The store reports the pro item as owned before the screen opens, so opening it records
        // the purchase in both the billing row and the ispaid pref.
        BillingHelper.owned.put("com.brirozo.ultimatecardock.pro", new Purchase("com.brirozo.ultimatecardock.pro", "GPA.1", 1));
        TrialEnded ended = Robolectric.buildActivity(TrialEnded.class).setup().get();
        idle(10);
        assertEquals(View.VISIBLE, ended.findViewById(R.id.btnPaid).getVisibility());
        assertEquals("yes", paid());
        assertEquals(1, prefs.getInt("ispaid", 0));
    }

    /**
     * Both screens use the same email, pwd and btnBackup ids, so one helper fills either one and
     * waits 100 ms for the reply.
     */
    private void fill(android.app.Activity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.pwd)).setText(password);
        screen.findViewById(R.id.btnBackup).performClick();
        idle(100);
    }

    /**
     * Scans every dialog fragment still held and returns the message of the last one that has a
     * d_message view, or null if there is none.
     */
    private String lastDialogMessage(android.support.v4.app.FragmentActivity screen) {
        idle(10);
        String last = null;
        for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                TextView message = (TextView) ((DialogFragment) f).getDialog().findViewById(R.id.d_message);
                if (message != null) last = message.getText().toString();
            }
        }
        return last;
    }

    @Test
    public void settingsAndTilesAreBackedUpAndRestoredWithTheirTypes() {
        insertTile("2", "3", "Maps", "com.maps.Main", "com.maps", null);
        // Int, long, boolean and string values, one string holding & and ?, check that types and
        // characters survive the round trip.
        prefs.edit().putInt("speed1", 45).putLong("weatherTime", 1700000000000L).putBoolean("set_fbt", true)
                .putString("w_temp", "22").putString("voiceprompt", "Yes & no?").apply();
        Backup backup = Robolectric.buildActivity(Backup.class).setup().get();
        fill(backup, "dan+car@example.org", "secret");
        assertEquals(app().getString(R.string.backupdone), lastDialogMessage(backup));

        // Tiles and prefs are wiped before restoring, so every value checked below comes from the
        // backup.
        app().getContentResolver().delete(CarProvider.appsUri, null, null);
        prefs.edit().clear().apply();
        Restore restore = Robolectric.buildActivity(Restore.class).setup().get();
        fill(restore, "dan+car@example.org", "secret");
        // The restore needs its dialog's OK before it completes.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        idle(100);
        assertEquals(app().getString(R.string.restoredone), lastDialogMessage(restore));
        // The restored tile's third part reads empty, where the seeded null shows as null
        // elsewhere.
        assertEquals("com.maps.Main|Maps|", tile("2", "3"));
        assertEquals(45, prefs.getInt("speed1", 0));
        assertEquals(1700000000000L, prefs.getLong("weatherTime", 0));
        assertEquals(true, prefs.getBoolean("set_fbt", false));
        assertEquals("22", prefs.getString("w_temp", ""));
        assertEquals("Yes & no?", prefs.getString("voiceprompt", ""));
        // A restore sets pagesChanged, the flag the dock reads to rebuild its pages.
        assertTrue(Functions.pagesChanged);
    }

    @Test
    public void aBackupAndARestoreTheServerRefusesAreReportedAsFailed() throws IOException {
        // Login succeeds but every other request answers with an error; the backup reports a login
        // error, while the restore shows the server's text.
        Functions.backupSettingsUrl = serverAnswering("{\"Result\":{\"Status\":\"OK\",\"Account\":1}}", "{\"Result\":\"Error - Full\"}");
        Backup backup = Robolectric.buildActivity(Backup.class).setup().get();
        fill(backup, "ann@example.com", "secret");
        assertEquals(app().getString(R.string.e_loginerror), lastDialogMessage(backup));
        Restore restore = Robolectric.buildActivity(Restore.class).setup().get();
        fill(restore, "ann@example.com", "secret");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        idle(100);
        assertEquals("Error - Full", lastDialogMessage(restore));
    }

    @Test
    public void aWrongPasswordAndAnEmptyEmailAreRefused() {
        Backup backup = Robolectric.buildActivity(Backup.class).setup().get();
        // The first fill's outcome is not checked; lastDialogMessage returns the newest message,
        // which must be the empty-email one.
        fill(backup, "ann@example.com", "secret");
        fill(backup, "", "secret");
        assertEquals(app().getString(R.string.e_noemailorpwd), lastDialogMessage(backup));
        // A new screen keeps the earlier dialogs out of the scan.
        backup = Robolectric.buildActivity(Backup.class).setup().get();
        fill(backup, "ann@example.com", "wrong");
        assertEquals(app().getString(R.string.e_loginerror), lastDialogMessage(backup));
    }
}
