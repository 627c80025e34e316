package com.brirozo.ultimatecardock.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.speech.RecognitionService;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brirozo.ultimatecardock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers and the state that the app's screens, services and receivers share.
 */
public class Functions {

    /**
     * Licence/trial server and settings backup server. They point at this machine, where the
     * stand-in server of stubs/ runs (README); a "server" system property points them elsewhere.
     */
    public static String backupUrl = System.getProperty("server", "http://localhost:8765") + "/licence";
    public static String backupSettingsUrl = System.getProperty("server", "http://localhost:8765") + "/backup";
    /** Key sent to the servers and the Play licence key: none is made here. */
    public static String licenseHash = "";
    public static String licensePublicKey = "";

    public static Typeface lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
    public static Typeface regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    public static Typeface textTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    public static Typeface dialogTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    /** A UCD screen is in the foreground. */
    private static boolean docked = false;
    public static long lastUndockTime = 0;
    /** A voice or message screen is busy: new messages are queued. */
    public static boolean screenBusy = false;
    /** A phone call is in progress. */
    public static boolean callInProgress = false;
    /** The incoming-call screen is showing. */
    public static boolean callScreenShowing = false;
    public static boolean headsetConnected = false;
    public static boolean musicWasActive = false;
    /** Music may start by itself on the next dock start (set_music_autostart). */
    public static boolean autoPlayEnabled = true;
    /** Settings changed: the dock rebuilds its pages on resume. */
    public static boolean pagesChanged = false;
    /** The dock dims after a delay (set_sleepbright); a touch brings back the window's normal level. */
    public static boolean dimmingOn = false;
    public static float normalBrightness = -1f;
    public static String hotwordState = "off";
    /** The last phone state (TelephonyManager.EXTRA_STATE_*). */
    public static String callState = "";
    /** Key of the last SMS notification, which the SMS reader dismisses. */
    public static String smsNotificationKey = "";
    public static String pendingSource = "";
    public static String pendingMessage = "";

    public static boolean remoteStarted = false;
    public static boolean remoteActive = false;

    public static ArrayList<MessageItem> appList = new ArrayList<MessageItem>();
    public static MessageAdapter appListAdapter;
    public static Map<Integer, NotificationCompat.Action> replyActions = new HashMap<Integer, NotificationCompat.Action>();
    public static Map<Integer, PickerItem> conversations = new HashMap<Integer, PickerItem>();
    /** Request code of the last reply cached in replyActions or conversations. */
    public static int lastRequestCode = 0;
    public static Map<String, Long> lastAccessTimes = new HashMap<String, Long>();
    public static List<StatusBarNotification> activeNotifications = new ArrayList<StatusBarNotification>();

    /** Page and slot that the tile picker fills. */
    private static int pickerPage = 0;
    private static int pickerSlot = 0;

    /** The hotword add-on, another app, and the actions it takes. */
    public static final String HOTWORD_PACKAGE = "com.brirozo.ucdhotword";

    public static void markDocked() {
        docked = true;
    }

    public static void markUndocked() {
        docked = false;
        lastUndockTime = System.currentTimeMillis();
    }

    public static boolean isDockActive() {
        return docked;
    }

    public static void requestRemoteStart(Context context) {
        context.sendBroadcast(new Intent(HOTWORD_PACKAGE + ".START").setPackage(HOTWORD_PACKAGE));
        remoteStarted = true;
    }

    public static void requestRemoteStop(Context context) {
        context.sendBroadcast(new Intent(HOTWORD_PACKAGE + ".STOP").setPackage(HOTWORD_PACKAGE));
        remoteStarted = false;
    }

    public static void setPickerPage(int page) {
        pickerPage = page;
    }

    public static int getPickerPage() {
        return pickerPage;
    }

    public static void setPickerSlot(int slot) {
        pickerSlot = slot;
    }

    public static int getPickerSlot() {
        return pickerSlot;
    }

    public static void togglePlayPause(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // set_music 2 opens the chosen player before the key, so that it has a session to play.
        if (prefs.getInt("set_music", 0) == 2) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(prefs.getString("musicPackage", ""));
            if (launch != null) context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    public static void skipToNextTrack(Context context) {
        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    public static void skipToPreviousTrack(Context context) {
        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    /**
     * set_music 1 sends the key to the chosen player's media button receiver; otherwise the system
     * hands it to the active media session.
     */
    private static void sendMediaKey(Context context, int keyCode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String pack = prefs.getString("musicPackage", "");
        String receiver = prefs.getString("musicActivity", "");
        long now = SystemClock.uptimeMillis();
        KeyEvent[] events = {new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0), new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0)};
        for (KeyEvent event : events) {
            if (prefs.getInt("set_music", 0) == 1 && !pack.equals("") && !receiver.equals("")) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setComponent(new ComponentName(pack, receiver));
                intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
                context.sendBroadcast(intent);
            } else {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) audioManager.dispatchMediaKeyEvent(event);
            }
        }
    }

    public static void searchMusic(Context context, String query) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*");
        intent.putExtra(SearchManager.QUERY, query);
        String pack = PreferenceManager.getDefaultSharedPreferences(context).getString("musicPackage", "");
        if (!pack.equals("")) intent.setPackage(pack);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            showToast(context, context.getString(R.string.e_noactivity), true);
        }
    }

    public static void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) adapter.enable();
    }

    public static void disableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) adapter.disable();
    }

    public static String getLanguageTag() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + (locale.getCountry().equals("") ? "" : "-" + locale.getCountry());
    }

    /**
     * The system's speech recognition service; with recognizeGoogle set, Google's one when it is
     * installed. Null when there is none.
     */
    public static ComponentName findVoiceRecognitionService(Context context) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(new Intent(RecognitionService.SERVICE_INTERFACE), 0);
        if (services == null || services.isEmpty()) return null;
        ResolveInfo chosen = services.get(0);
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("recognizeGoogle", false)) {
            for (ResolveInfo info : services) {
                if (info.serviceInfo.packageName.startsWith("com.google")) chosen = info;
            }
        }
        return new ComponentName(chosen.serviceInfo.packageName, chosen.serviceInfo.name);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The contact's name for a phone number, or the number itself when no contact has it.
     */
    public static String lookupContactName(String number, Context context) {
        String name = queryPhoneLookup(number, context, ContactsContract.PhoneLookup.DISPLAY_NAME);
        return name == null ? number : name;
    }

    public static Uri lookupContactPhotoUri(String number, Context context) {
        String uri = queryPhoneLookup(number, context, ContactsContract.PhoneLookup.PHOTO_URI);
        return uri == null ? null : Uri.parse(uri);
    }

    public static Uri resolveContactPhotoUri(String number, Context context) {
        String uri = queryPhoneLookup(number, context, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI);
        return uri == null ? null : Uri.parse(uri);
    }

    private static String queryPhoneLookup(String number, Context context, String column) {
        if (TextUtils.isEmpty(number)) return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
            // no contacts provider or no permission
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    public static boolean isNumeric(String text) {
        return text != null && text.matches("[0-9]+");
    }

    public static String joinStrings(String[] parts, String separator) {
        return TextUtils.join(separator, parts);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= 24) return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    /** Intro texts keep their line breaks and may carry simple HTML. */
    public static CharSequence formatText(String text) {
        return fromHtml(text.replace("\n", "<br>"));
    }

    /**
     * A dialog with an OK button; a context that is not an activity gets a toast instead.
     */
    public static void showDialog(String title, String message, Context context) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            showToast(context, message, true);
            return;
        }
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        View view = View.inflate(context, R.layout.dialog, null);
        dialog.setContentView(view);
        ((TextView) view.findViewById(R.id.d_header)).setText(title);
        ((TextView) view.findViewById(R.id.d_message)).setText(message);
        ((Button) view.findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static void showToast(Context context, String text, boolean longDuration) {
        Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
