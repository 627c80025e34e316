/*
 * Static helpers shared by the Robolectric tests. They reach the application, move the main
 * looper's clock, write and read home-screen tiles through CarProvider, find dialog fragments and
 * click picker rows, drain the started-service queue, bind the app's speech and recognition
 * services, and grant permissions. spoken() reads whichever TextToSpeech was created last. After
 * bindSpeech, that is the engine of the speech service, so a test must call bindSpeech before a
 * screen speaks.
 */
package com.brirozo.ultimatecardock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brirozo.ultimatecardock.data.CarProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;


/** Shared steps of the tests. */
final class TestSupport {

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** AsyncTasks run their background part at once; their results still go through the main looper. */
    static void runTasksInline() {
        // Replaces the task executor with one that runs each background part on the calling thread
        // during execute. Results and progress are still posted, so an idle is needed before they
        // arrive.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due in that
        // span, including delayed posts.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Page and position are stored as strings. The extra may be null.
     */
    static void insertTile(String page, String pos, String label, String actName, String packageName, String extra) {
        ContentValues values = new ContentValues();
        values.put("applabel", label);
        values.put("actname", actName);
        values.put("packagename", packageName);
        values.put("page", page);
        values.put("pos", pos);
        values.put("extra", extra);
        app().getContentResolver().insert(CarProvider.appsUri, values);
    }

    /** "actname|applabel|extra" of each row in the slot, or "" when the slot is empty. */
    static String tile(String page, String pos) {
        // No sort order is passed, so several rows in one slot come back in the provider's own
        // order.
        Cursor c = app().getContentResolver().query(CarProvider.appsUri, new String[]{"actname", "applabel", "extra"},
                "page = ? AND pos = ?", new String[]{page, pos}, null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            // The separator goes only between rows. A null extra is appended as the text "null".
            rows.append(rows.length() > 0 ? ";" : "").append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2));
        }
        c.close();
        return rows.toString();
    }

    static View dialogView(FragmentActivity activity, String tag) {
        // The idle lets a pending fragment transaction commit first. If no fragment carries the
        // tag, the next line throws a NullPointerException.
        idle(10);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment.getDialog().getWindow().getDecorView();
    }

    /** Clicks the picker row with this label; the picker lists its rows once loaded. */
    static void pick(FragmentActivity activity, String tag, String label) {
        // 400 ms gives the picker time to load its rows before they are looked up.
        idle(400);
        RecyclerView list = (RecyclerView) dialogView(activity, tag).findViewById(R.id.lv);
        // A fixed 800 by 100000 pixel size makes the RecyclerView lay out every row as a child,
        // not just one screenful, so the loop below can reach any label.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 100000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.label)).getText().toString().equals(label)) {
                row.performClick();
                return;
            }
        }
        // Reached only when no laid-out row has the label, which fails the test.
        throw new AssertionError("no row " + label);
    }

    /** Class names of the services started so far, oldest first. */
    static java.util.List<String> startedServices() {
        java.util.List<String> names = new java.util.ArrayList<String>();
        // Each take removes the intent from Robolectric's queue, so a later call returns only
        // services started after this one. An action, if present, follows a slash, as in
        // "Service/ACTION".
        for (android.content.Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName() + (i.getAction() == null ? "" : "/" + i.getAction()));
        }
        return names;
    }

    /** Binding to this service of the app's hands out this binder. */
    static void serve(Class<? extends android.app.Service> service, android.os.IBinder binder) {
        // Matches a bind intent for exactly this component and answers it with the given binder.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new android.content.Intent(app(), service),
                new android.content.ComponentName(app(), service), binder);
    }

    /** Binds the app's text-to-speech service with a ready engine, as the screens bind it. */
    static com.brirozo.ultimatecardock.services.SpeechService bindSpeech() {
        com.brirozo.ultimatecardock.services.SpeechService speech = org.robolectric.Robolectric.setupService(com.brirozo.ultimatecardock.services.SpeechService.class);
        serve(com.brirozo.ultimatecardock.services.SpeechService.class, speech.binder);
        // The ready callback is invoked by hand with SUCCESS, so the engine counts as initialised
        // without waiting for a real engine.
        shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        return speech;
    }

    /** Binding to the recognition service hands out a started one. */
    static com.brirozo.ultimatecardock.services.RecognizeService bindRecognizer() {
        // The service is created and then bound before its binder field is read and served.
        com.brirozo.ultimatecardock.services.RecognizeService recognizer = org.robolectric.Robolectric.buildService(com.brirozo.ultimatecardock.services.RecognizeService.class).create().bind().get();
        serve(com.brirozo.ultimatecardock.services.RecognizeService.class, recognizer.binder);
        return recognizer;
    }

    /** What the text-to-speech engine has said, oldest first. */
    static java.util.List<String> spoken() {
        // The list belongs to the last TextToSpeech instance only, so a newer engine starts with
        // an empty list.
        return shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }
}
