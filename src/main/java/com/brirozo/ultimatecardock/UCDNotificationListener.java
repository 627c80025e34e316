/*
 * Reacts to notifications posted by a fixed set of dialer, messaging and mail packages and
 * decides, from user preferences and the current dock, car-mode and hotword state, whether to
 * surface them. Notifications that qualify are usually dismissed from the shade. Their title, text
 * and any reply action are then passed either to a full-screen activity or, while a call or
 * another overlay holds the screen, to a shared queue of message items. Reply actions and car
 * conversations are cached in shared maps under an ever-increasing request code, which travels
 * with the message as its reply ID. A broadcast receiver lets other components cancel a
 * notification by key.
 */
package com.brirozo.ultimatecardock;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.brirozo.ultimatecardock.util.AppConstants;
import com.brirozo.ultimatecardock.util.Functions;
import com.brirozo.ultimatecardock.util.MessageItem;
import com.brirozo.ultimatecardock.util.PickerItem;

import java.text.BreakIterator;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Registered as the notification listener. onNotificationPosted reloads the context and
 * preferences before it dispatches to a per-package handler, and each handler relies on those
 * fields already being set.
 */
@TargetApi(19)
public class UCDNotificationListener extends NotificationListenerService {

    /**
     * Default shared preferences, reassigned at the start of every onNotificationPosted call; the
     * handlers and enqueueMessage read settings through it.
     */
    private SharedPreferences prefs;
    /**
     * Message text shared between handleWhatsApp and handleCall; it holds whatever the last of
     * them wrote.
     */
    private CharSequence text;
    /**
     * Notification title shared the same way as text; it is overwritten on each handled WhatsApp
     * or call notification.
     */
    private String title = "";
    /**
     * Application context, refreshed per posted notification and used to start the overlay
     * activities.
     */
    private Context context;

    /**
     * Created in onCreate and unregistered in onDestroy, so the receiver lives exactly as long as
     * the service.
     */
    private CancelReceiver cancelReceiver;


    @Override
    public void onCreate() {
        super.onCreate();

        cancelReceiver = new CancelReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brirozo.smskey");
        // Only the custom action is matched, and the permission argument means a broadcaster must
        // hold that permission for the broadcast to be delivered here.
        registerReceiver(cancelReceiver, filter, "brirozo.ucd.permission", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must pair with the registration in onCreate; unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(cancelReceiver);
    }


    /**
     * Inner receiver, so it can call the listener's cancelNotification. It expects an "action"
     * extra and, for "cancel", a "key" extra naming the notification.
     */
    class CancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getStringExtra("action");

            if (action.equals("cancel")) {
                // Cancelling by key needs API 21 or later, so on older devices a cancel request
                // has no effect. Any exception from the cancel call is swallowed.
                if (android.os.Build.VERSION.SDK_INT > 20) {
                    String key = i.getStringExtra("key");
                    try {
                        cancelNotification(key);
                    } catch (Exception e) {
                    }

                }
            }

        }
    }



    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        // Reloaded on every notification rather than once, so preference changes are seen by the
        // next notification.
        context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A posted entry with no Notification has nothing to read, so nothing is dispatched.
        if (sbn.getNotification() == null) {
            return;
        }

        // The package groups below do not overlap, so each notification reaches at most one
        // handler. The SMS key step at the end still runs after it.
        String pkg = sbn.getPackageName();

        //app specific handling here
        if (pkg.equals("com.google.android.dialer") || pkg.equals("com.android.incallui") ||
                pkg.equals("com.android.htcdialer") || pkg.equals("com.android.dialer")) {

            handleCall(sbn);
        }

        if (pkg.equals("com.whatsapp")) {

            handleWhatsApp(sbn);
        }

        if (pkg.equals("jp.naver.line.android") || pkg.equals("com.kakao.talk") ||
                pkg.equals("org.telegram.messenger") || pkg.equals("ch.threema.app") ||
                pkg.equals("com.tencent.mm") || pkg.equals("com.bbm") ||
                pkg.equals("com.skype.raider")) {

            handleMessaging(sbn);
        }

        if (pkg.equals("com.google.android.gm") || pkg.equals("com.my.mail") ||
                pkg.equals("com.fsck.k9") || pkg.equals("com.yahoo.mobile.client.android.mail") ||
                pkg.equals("ru.yandex.mail") || pkg.equals("com.android.email") ||
                pkg.equals("ru.mail.mailapp") || pkg.equals("me.bluemail.mail") ||
                pkg.equals("com.trtf.blue")) {

            handleEmail(sbn);
        }

        if (pkg.equals("com.facebook.orca")) {

            handleFacebook(sbn);
        }

        // Runs for every package, whether or not a handler above matched.
        List<String> smsPackages = Arrays.asList(AppConstants.smsPackages);

        if (smsPackages.contains(pkg) && android.os.Build.VERSION.SDK_INT > 20) {
            // Only the most recent key is kept, so a later SMS notification replaces the earlier
            // one. Notification keys exist only from API 21, hence the version check.
            Functions.smsNotificationKey = sbn.getKey(); //key of notification - used for sms dismiss handling
        }
    }

    /**
     * Surfaces one messenger's notification only when it has a title and wearable extensions, its
     * preference is on, and the dock is active, car mode applies or background hotword mode is on.
     * The reply action found under the "voice_reply" key is cached, and the message is then shown
     * in the overlay or queued.
     */
    private void handleFacebook(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;

        boolean shouldSend = false;

        String contactName = "";

        // The title doubles as the contact name; a notification without one is ignored.
        contactName = extras.getString(Notification.EXTRA_TITLE);

        if (contactName == null) {
            return;
        }
        Bundle extender = extras.getBundle("android.wearable.EXTENSIONS");
        if (extender == null) {
            return;
        }

        // Per-app switch, checked before any of the screen-state conditions.
        if (!prefs.getBoolean("set_notifservice_fb", false)) {
            return;
        }

        // An active dock is enough on its own. Otherwise either car UI mode (when its preference
        // is set) or background mode with the hotword "on" can enable sending.
        if (Functions.isDockActive()) {
            shouldSend = true;
        } else {
            if (prefs.getBoolean("set_carmodewhatsapp", false)) {
                UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
                // With no UiModeManager the mode counts as undefined, which never matches car
                // mode.
                int currentModeType = (uiModeManager != null) ? uiModeManager.getCurrentModeType() : Configuration.UI_MODE_TYPE_UNDEFINED;

                if (currentModeType == Configuration.UI_MODE_TYPE_CAR) {
                    shouldSend = true;
                }
            }

            if (prefs.getBoolean("set_backgroundmode", false) && Functions.hotwordState.equals("on")) {
                shouldSend = true;
            }
        }

        if (!shouldSend) {
            return;
        }

        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
        String msg = "";
        if (text == null) {
            // When EXTRA_TEXT is absent, the loop leaves msg holding the last text line. For lines
            // ["a", "b"], msg ends as "b".
            CharSequence[] messages = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (messages != null) {
                for (CharSequence mes : messages) {
                    msg = mes.toString();
                }
            }
        } else {

            msg = text.toString();
        }

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(notification);

        // Stays 0 when no reply action matches, and 0 is then passed on as the reply ID.
        int requestCode = 0;

        if (wearableExtender.getActions().size() > 0) {
            for (NotificationCompat.Action action : wearableExtender.getActions()) {

                if (action.getRemoteInputs() != null) {
                    RemoteInput[] remoteInputs = action.getRemoteInputs();
                    for (RemoteInput remoteInput : remoteInputs) {

                        String resultKey = "";

                        if (remoteInput.getResultKey() != null) {
                            resultKey = remoteInput.getResultKey();
                        }
                        if (resultKey.equalsIgnoreCase("voice_reply")) {//facebook
                            // The shared counter is bumped before use, so each cached action gets
                            // a fresh key. If several inputs match, requestCode ends with the last
                            // key stored.
                            Functions.lastRequestCode++;
                            requestCode = Functions.lastRequestCode;
                            Functions.replyActions.put(Functions.lastRequestCode, action);

                        }
                    }

                }
            }
        }

        // Queued instead of shown while a call is in progress or the screen is marked busy. This
        // path does not set screenBusy itself.
        if ((Functions.callInProgress) || (Functions.screenBusy)) {//if screen currently being used, just add to queue
            enqueueMessage(sbn, requestCode);
        } else {

            Intent dialogWhatsApp = new Intent(context, WhatsApp.class);
            dialogWhatsApp.putExtra("contactName", contactName);
            dialogWhatsApp.putExtra("msg", msg);
            dialogWhatsApp.putExtra("pack", "com.facebook.orca");
            dialogWhatsApp.putExtra("replyID", requestCode);

            // Auto-read is passed only as a true extra; when the preference is off the extra is
            // left out entirely.
            if (prefs.getBoolean("set_autoread", false)) {

                dialogWhatsApp.putExtra("autoread", true);
            }

            dialogWhatsApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogWhatsApp);//open up overlay
        }
    }

    /**
     * Handles the mail packages. It first requires the per-app preference, then the same dock,
     * car-mode or hotword conditions using the mail car-mode preference. It then filters by the
     * defaults field, extracts the body, debounces one package, dismisses the notification, caches
     * reply actions and finally shows or queues the message.
     */
    private void handleEmail(StatusBarNotification sbn) {

        boolean shouldSend = false;
        String pkg = sbn.getPackageName();

        if (pkg.equals("com.google.android.gm")) {

            if (prefs.getBoolean("set_notifservice_gmail", false)) {
                shouldSend = true;
            }
        }

        if (pkg.equals("com.my.mail") || pkg.equals("ru.mail.mailapp")) {

            if (prefs.getBoolean("set_notifservice_mymail", false)) {
                shouldSend = true;
            }
        }

        if (pkg.equals("com.fsck.k9")) {

            if (prefs.getBoolean("set_notifservice_k9", false)) {
                shouldSend = true;
            }
        }

        if (pkg.equals("com.yahoo.mobile.client.android.mail")) {

            if (prefs.getBoolean("set_notifservice_yahoo", false)) {
                shouldSend = true;
            }
        }

        if (pkg.equals("ru.yandex.mail")) {

            if (prefs.getBoolean("set_notifservice_yandex", false)) {
                shouldSend = true;
            }
        }

        // For this package this assignment comes after the earlier branch that also matched it, so
        // its result is decided by this preference alone.
        if (pkg.equals("ru.mail.mailapp")) {

            shouldSend = prefs.getBoolean("set_notifservice_mailru", false);
        }

        if (pkg.equals("com.android.email")) {

            if (prefs.getBoolean("set_notifservice_stockemail", false)) {
                shouldSend = true;
            }
        }

        if (pkg.equals("me.bluemail.mail")) {

            if (prefs.getBoolean("set_notifservice_bluemail", false)) {
                shouldSend = true;
            }
        }

        if (pkg.equals("com.trtf.blue")) {

            if (prefs.getBoolean("set_notifservice_typeapp", false)) {
                shouldSend = true;
            }
        }

        if (!shouldSend) {//email not enabled to be read by pref.
            return;
        } else {
            // Reused for the second stage. At this point the app preference is known to be on, and
            // the flag now records whether the screen-state conditions hold.
            shouldSend = false;//now check for car mode and other preferences being met
            if (Functions.isDockActive()) {
                shouldSend = true;
            } else {
                if (prefs.getBoolean("set_carmodegmail", false)) {
                    UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
                    int currentModeType = (uiModeManager != null) ? uiModeManager.getCurrentModeType() : Configuration.UI_MODE_TYPE_UNDEFINED;

                    if (currentModeType == Configuration.UI_MODE_TYPE_CAR)
                        shouldSend = true;
                }
                if (prefs.getBoolean("set_backgroundmode", false) && Functions.hotwordState.equals("on"))
                    shouldSend = true;
            }
        }

        if (!shouldSend)
            return;

        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        int defaults = notification.defaults;

        // For the two packages sharing the first mail preference, only notifications whose
        // defaults field equals exactly 4 go on.
        if ((pkg.equals("com.my.mail") || pkg.equals("ru.mail.mailapp")) && defaults != 4) {
            return;
        }

        // For this package on API 26 and later, a defaults value of 4 drops the notification, the
        // opposite of the rule just above.
        if (pkg.equals("com.google.android.gm") && (android.os.Build.VERSION.SDK_INT > 25)) {
            if (defaults == 4) {
                return;
            }
        }

        String contactName = extras.getString(Notification.EXTRA_TITLE);

        CharSequence body = extras.getCharSequence(Notification.EXTRA_TEXT);

        // On API 21+ the big text replaces EXTRA_TEXT for every package except the one that uses
        // text lines. If no big text is present, body becomes null and the method returns below.
        if (Build.VERSION.SDK_INT > 20 && !pkg.equals("com.yahoo.mobile.client.android.mail")) {
            body = getBigText(extras);
        }

        if (pkg.equals("com.yahoo.mobile.client.android.mail")) {
            // Text lines are joined, with ". \n" inserted once before the second line only. ["a",
            // "b"] becomes "a. \nb", and an empty array gives "".
            CharSequence[] messages = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

            if (messages != null) {
                StringBuilder combinedMessages = new StringBuilder();
                int counter = 0;
                for (CharSequence message : messages) {
                    if (counter == 1) {
                        combinedMessages.append(". \n");
                    }
                    counter++;
                    combinedMessages.append(message);
                }

                body = combinedMessages.toString();
            }
        }

        if (body == null) {
            Log.i("UCD", "email is null");
            return;
        }

        // Drops a second notification from this package arriving within 500 ms of the last
        // accepted one. For example, if the last was accepted at 1000, one at 1400 is dropped
        // (1400 < 1500) and the stored time stays 1000; one at 1600 is accepted and stored.
        if (pkg.equals("com.google.android.gm")) {//debounce

            //do debounce to prevent duplicate messages on gmail
            boolean bypass = false;
            final long currentTime = System.currentTimeMillis();

            long DEBOUNCE_TIME = 500;
            if (Functions.lastAccessTimes.containsKey(pkg)) {
                long lastAccessTime = Functions.lastAccessTimes.get(pkg);

                if (currentTime < lastAccessTime + DEBOUNCE_TIME) {

                    bypass = true;
                }
            }

            if (bypass) {
                return;
            } else {
                Functions.lastAccessTimes.put(pkg, currentTime);
            }
        }


        int requestCode = 0;

        if (pkg.equals("me.bluemail.mail") || pkg.equals("com.trtf.blue")) {//bluemail and type: (TypeApp)

            // The notification is added to a shared list before the early return below. An entry
            // left there when the method returns early is cancelled again the next time a
            // notification reaches the loop that clears the list.
            Functions.activeNotifications.add(sbn);

            if (Build.VERSION.SDK_INT > 20) {
                cancelByKey(sbn);
            } else {
                cancelByTagAndId(sbn.getPackageName(), sbn.getTag(), sbn.getId()); // clear notification on old devices
            }

            Bundle extender = extras.getBundle("android.wearable.EXTENSIONS");

            if (extender == null) {
                Log.i("UCD", "no wearable");
                return;
            }

            // Reads actions from the notification itself rather than its wearable extender,
            // looking for inputs keyed "extra_voice_reply".
            for (int i = 0; i < NotificationCompat.getActionCount(notification); i++) {
                NotificationCompat.Action act = NotificationCompat.getAction(notification, i);

                if (act.getRemoteInputs() != null) {
                    for (int j = 0; j < act.getRemoteInputs().length; j++) {
                        RemoteInput remoteIn = act.getRemoteInputs()[j];
                        String resultKey = "";

                        if (remoteIn.getResultKey() != null) {
                            resultKey = remoteIn.getResultKey();
                        }
                        if (resultKey.equalsIgnoreCase("extra_voice_reply")) {//process bluemail email
                            shouldSend = true;
                            Functions.lastRequestCode++;
                            requestCode = Functions.lastRequestCode;
                            Functions.replyActions.put(requestCode, act);//put into cache for later retrieval
                        }
                    }

                }
            }

            // Cancels every collected notification for these two packages, including earlier ones,
            // and then empties the list.
            for (StatusBarNotification note : Functions.activeNotifications) {
                if (Build.VERSION.SDK_INT > 20) {
                    cancelByKey(note);
                } else {
                    cancelByTagAndId(note.getPackageName(), note.getTag(), note.getId());
                }
            }

            Functions.activeNotifications.clear();

            if (!shouldSend)
                return;
        } else {
            // All other mail packages are dismissed here, before their reply actions are read. The
            // reply action itself is cached below and does not depend on the notification still
            // showing.
            if (Build.VERSION.SDK_INT > 20) {
                cancelByKey(sbn);
            } else {
                cancelByTagAndId(sbn.getPackageName(), sbn.getTag(), sbn.getId());
            }
        }

        // Only these three packages have their wearable actions scanned. Either result key caches
        // the action, and the last match wins requestCode.
        if (pkg.equals("com.google.android.gm") || pkg.equals("com.my.mail") ||
                pkg.equals("ru.mail.mailapp")) {

            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(notification);

            if (wearableExtender.getActions().size() > 0) {
                for (NotificationCompat.Action action : wearableExtender.getActions()) {

                    if (action.getRemoteInputs() != null) {
                        RemoteInput[] remoteInputs = action.getRemoteInputs();
                        for (RemoteInput remoteInput : remoteInputs) {

                            String resultKey = "";

                            if (remoteInput.getResultKey() != null) {
                                resultKey = remoteInput.getResultKey();
                            }
                            if (resultKey.equalsIgnoreCase("wear_reply")) {//gmail
                                Functions.lastRequestCode++;
                                requestCode = Functions.lastRequestCode;
                                Functions.replyActions.put(Functions.lastRequestCode, action);

                            }
                            if (resultKey.equalsIgnoreCase("extra_voice_reply")) {
                                Functions.lastRequestCode++;
                                requestCode = Functions.lastRequestCode;
                                Functions.replyActions.put(Functions.lastRequestCode, action);
                            }

                        }

                    }
                }
            }
        }

        if (Functions.callInProgress || Functions.screenBusy) {//if screen currently being used, just add to queue
            enqueueMessage(sbn, requestCode);
        } else {
            // Marking the screen busy before launching means any notification handled after this
            // goes to the queue while the flag stays set.
            Functions.screenBusy = true;
            Intent dialogGmail = new Intent(context, Gmail.class);
            dialogGmail.putExtra("contactName", contactName);
            dialogGmail.putExtra("msg", body);

            // The real package name is passed, so the overlay can tell which mail app the message
            // came from.
            dialogGmail.putExtra("pack", pkg);

            dialogGmail.putExtra("replyID", requestCode);
            if (prefs.getBoolean("set_autoread", false)) {

                dialogGmail.putExtra("autoread", true);
            }

            dialogGmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogGmail);
        }
    }

    /**
     * Shared handler for the remaining messengers. It checks the per-app preference, then the
     * dock, car-mode or hotword conditions, discards placeholder summary titles, dismisses the
     * notification, normalises the body per package, caches reply actions under package-specific
     * input keys, and shows or queues the result.
     */
    private void handleMessaging(StatusBarNotification sbn) {

        Notification notification = sbn.getNotification();

        boolean shouldSend = false;

        String pkg = sbn.getPackageName();

        if (pkg.equals("jp.naver.line.android")) {

            if (prefs.getBoolean("set_notifservice_line", false)) {
                shouldSend = true;
            }
        }

        if (pkg.equals("com.kakao.talk")) {

            if (prefs.getBoolean("set_notifservice_kakao", false)) {
                shouldSend = true;
            }
        }

        if (pkg.equals("org.telegram.messenger")) {

            if (prefs.getBoolean("set_notifservice_telegram", false)) {
                shouldSend = true;
            }
        }

        if (pkg.equals("ch.threema.app")) {

            if (prefs.getBoolean("set_notifservice_threema", false)) {
                shouldSend = true;
            }
        }

        if (pkg.equals("com.tencent.mm")) {

            if (prefs.getBoolean("set_notifservice_wechat", false)) {
                shouldSend = true;
            }
        }

        if (pkg.equals("com.bbm")) {

            if (prefs.getBoolean("set_notifservice_bbm", false)) {
                shouldSend = true;
            }
        }

        if (pkg.equals("com.skype.raider")) {

            if (prefs.getBoolean("set_notifservice_skype", false)) {
                shouldSend = true;
            }
        }

        if (!shouldSend)
            return;
        else {
            // Reset so the next block decides sending purely from the screen state.
            shouldSend = false;
        }

        if (Functions.isDockActive())
            shouldSend = true;
        else {
            if (prefs.getBoolean("set_carmodewhatsapp", false)) {
                UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
                int currentModeType = (uiModeManager != null) ? uiModeManager.getCurrentModeType() : Configuration.UI_MODE_TYPE_UNDEFINED;

                if (currentModeType == Configuration.UI_MODE_TYPE_CAR)
                    shouldSend = true;
            }
            if (prefs.getBoolean("set_backgroundmode", false) && Functions.hotwordState.equals("on"))
                shouldSend = true;
        }

        if (!shouldSend)
            return; // don't log if app not enabled in settings so that a toast doesn't come up

        Bundle extras = notification.extras;
        CharSequence body = extras.getCharSequence(Notification.EXTRA_TEXT);

        int requestCode = 0;
        String conversationTitle = extras.getString(Notification.EXTRA_TITLE);

        // A title equal to the app's own name marks a notification with no real conversation,
        // which is dropped before it is dismissed.
        if (pkg.equals("com.bbm") && conversationTitle != null && conversationTitle.equalsIgnoreCase("BBM")) {
            return;//if no actual conversation title, then just discard notification - bbm
        }

        if (pkg.equals("jp.naver.line.android") && conversationTitle != null && conversationTitle.equals("LINE")) {
            return;//if no actual conversation title, then just discard notification
        }

        // Dismissed before the package-specific checks below, so a notification that is later
        // rejected is still removed from the shade.
        if (android.os.Build.VERSION.SDK_INT > 20) {
            cancelByKey(sbn);
        } else {
            cancelByTagAndId(sbn.getPackageName(), sbn.getTag(), sbn.getId()); // clear notification on old devices

        }

        if (pkg.equals("org.telegram.messenger")) {
            CharSequence[] messages = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

            if (Build.VERSION.SDK_INT > 20) {

                // On API 21+ a notification carrying car extensions is not surfaced here, although
                // it has already been cancelled above.
                if (extras.getBundle("android.car.EXTENSIONS") != null) {
                    return;
                }

                if (messages != null) {
                    // On API 21+ the first text line always replaces the body when lines exist; on
                    // older versions it is only a fallback for a missing body.
                    body = firstText(messages);
                }
            } else {
                if ((body == null) && (messages != null)) {
                    body = firstText(messages);
                }
            }
        }

        if (pkg.equals("com.tencent.mm")) {
            //need to further split content to avoid wechat group issue
            if (body == null) {
                body = "";
            }

            if (conversationTitle == null)
                conversationTitle = "";

            // Strips a leading "title:" prefix from the body. With title "Group" and body "Group:
            // Ann: hi", the split gives ["", " Ann: hi"], so the body becomes "Ann: hi". Without
            // the prefix, the body is kept unchanged as element 0.
            String splitKey = conversationTitle + ":";

            String[] splitContent = body.toString().split(Pattern.quote(splitKey));

            body = splitContent[0];

            if (splitContent.length > 1) {
                body = splitContent[1].trim();
            }
        }

        // Read for every package but only required for the package checked next.
        Bundle extender = (extras.getBundle("android.wearable.EXTENSIONS"));

        if (pkg.equals("ch.threema.app")) {//for threema
            if (extender == null)
                return;
        }
        if (pkg.equals("com.skype.raider")) {
            // For this package sending depends solely on finding a "key_text_reply" input, so a
            // notification without one is dropped.
            shouldSend = false;
            for (int i = 0; i < NotificationCompat.getActionCount(notification); i++) {
                NotificationCompat.Action act = NotificationCompat.getAction(notification, i);

                if (act.getRemoteInputs() != null) {
                    for (int j = 0; j < act.getRemoteInputs().length; j++) {
                        RemoteInput remoteIn = act.getRemoteInputs()[j];
                        String resultKey = "";

                        if (remoteIn.getResultKey() != null) {
                            resultKey = remoteIn.getResultKey();
                        }
                        if (resultKey.equalsIgnoreCase("key_text_reply")) {//process skype reply
                            shouldSend = true;
                            Functions.lastRequestCode++;
                            requestCode = Functions.lastRequestCode;
                            Functions.replyActions.put(requestCode, act);
                        }

                    }

                }
            }
            if (!shouldSend)
                return;
        }

        // The two keys match inputs of different packages. Each match stores a new cached action,
        // and the last match sets requestCode.
        if (pkg.equals("jp.naver.line.android") || pkg.equals("ch.threema.app")) {
            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(notification);

            if (wearableExtender.getActions().size() > 0) {
                for (NotificationCompat.Action action : wearableExtender.getActions()) {

                    if (action.getRemoteInputs() != null) {
                        RemoteInput[] remoteInputs = action.getRemoteInputs();
                        for (RemoteInput remoteInput : remoteInputs) {

                            String resultKey = "";

                            if (remoteInput.getResultKey() != null) {
                                resultKey = remoteInput.getResultKey();
                            }
                            if (resultKey.equalsIgnoreCase("line.text")) {
                                Functions.lastRequestCode++;
                                requestCode = Functions.lastRequestCode;
                                Functions.replyActions.put(Functions.lastRequestCode, action);
                            }
                            if (resultKey.equalsIgnoreCase("voicereply")) {//threema
                                Functions.lastRequestCode++;
                                requestCode = Functions.lastRequestCode;
                                Functions.replyActions.put(Functions.lastRequestCode, action);
                            }

                        }

                    }
                }
            }
        }

        if ((Functions.callInProgress) || (Functions.screenBusy)) {//if screen currently being used, just add to queue
            enqueueMessage(sbn, requestCode);
        } else {

            Intent dialogWhatsApp = new Intent(context, WhatsApp.class);

            // The conversation title is sent as the contact name and may be null.
            dialogWhatsApp.putExtra("contactName", conversationTitle);
            dialogWhatsApp.putExtra("msg", body);
            dialogWhatsApp.putExtra("pack", pkg);
            dialogWhatsApp.putExtra("replyID", requestCode);
            if (prefs.getBoolean("set_autoread", false)) {

                dialogWhatsApp.putExtra("autoread", true);
            }

            dialogWhatsApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogWhatsApp);
        }
    }

    /**
     * Surfaces WhatsApp notifications when enabled and when the dock, car mode or hotword
     * conditions hold. A car-extender unread conversation is stored as a PickerItem, and a
     * wearable voice-input action is stored as a reply action. The notification is always
     * dismissed, then shown or queued only if it has wearable or car extensions.
     */
    private void handleWhatsApp(StatusBarNotification sbn) {

        if (!prefs.getBoolean("set_notifservice_whatsapp", false)) {
            return;
        }

        boolean shouldSend = false;

        if (Functions.isDockActive())
            shouldSend = true;
        else {
            if (prefs.getBoolean("set_carmodewhatsapp", false)) {
                UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
                int currentModeType = (uiModeManager != null) ? uiModeManager.getCurrentModeType() : Configuration.UI_MODE_TYPE_UNDEFINED;

                if (currentModeType == Configuration.UI_MODE_TYPE_CAR)
                    shouldSend = true;
            }
            if (prefs.getBoolean("set_backgroundmode", false) && Functions.hotwordState.equals("on"))
                shouldSend = true;
        }

        if (!shouldSend)
            return; // don't log if app not enabled in settings so that a toast doesn't come up

        Notification notification = sbn.getNotification();

        Bundle extras = notification.extras;
        Bundle wearExtender;
        Bundle androidAuto;

        wearExtender = (extras.getBundle("android.wearable.EXTENSIONS"));
        androidAuto = (extras.getBundle("android.car.EXTENSIONS"));

        // Written to the shared fields, which the launch block below then reads.
        title = extras.getString(Notification.EXTRA_TITLE);

        text = extras.getCharSequence(Notification.EXTRA_TEXT);

        CharSequence[] messages = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);// used for android auto support

        int requestCode = 0;

        NotificationCompat.CarExtender.UnreadConversation messagingStyle =
                new NotificationCompat.CarExtender(notification).getUnreadConversation();

        // A car unread conversation gets its own request code in the conversations map. A wearable
        // reply found afterwards takes a newer code, so requestCode ends pointing at the reply
        // action in that case.
        if (messagingStyle != null) {

            Functions.lastRequestCode++;
            requestCode = Functions.lastRequestCode;
            Functions.conversations.put(Functions.lastRequestCode, new PickerItem(Functions.lastRequestCode, "com.whatsapp", messagingStyle));
        }


        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(notification);
        // getResultKey may return null here, unlike in the other handlers that guard it; the
        // surrounding catch leaves requestCode at whatever it already held.
        try {
            if (wearableExtender.getActions().size() > 0) {
                for (NotificationCompat.Action action : wearableExtender.getActions()) {

                    RemoteInput[] remoteInputs = action.getRemoteInputs();
                    if (remoteInputs == null) continue;
                    for (RemoteInput remoteInput : remoteInputs) {
                        if (remoteInput.getResultKey().equalsIgnoreCase("android_wear_voice_input")) {
                            Functions.lastRequestCode++;
                            requestCode = Functions.lastRequestCode;
                            Functions.replyActions.put(Functions.lastRequestCode, action);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // Below API 21, a notification without wearable extensions but with text lines takes its
        // last line as the text. A placeholder bundle is set so the extension check below lets it
        // through.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            if ((wearExtender == null) && (messages != null)) {
                for (CharSequence message : messages) {

                    text = message;
                    wearExtender = new Bundle();//so it passes the next condition
                    wearExtender.putString("ok", "ok");
                }
            }
        }

        // Cancelled before the extension check, so even an ignored notification is removed from
        // the shade.
        if (android.os.Build.VERSION.SDK_INT > 20) {
            cancelByKey(sbn);
        } else {
            cancelByTagAndId(sbn.getPackageName(), sbn.getTag(), sbn.getId());
        }

        // no wearable extender and no android auto: ignore the notification
        if ((wearExtender == null) && (androidAuto == null)) {
            return;
        }

        if (text != null) {
            // Every colon becomes a comma, so "Ann: hi" is sent as "Ann, hi". The queued path
            // rebuilds the text from the extras and does not apply this replacement.
            String cleaned = text.toString().replace(":", ",");
            text = cleaned;
        }

        if ((Functions.callInProgress) || (Functions.screenBusy)) {//if screen currently being used, just add to queue
            enqueueMessage(sbn, requestCode);
        } else {
            Functions.screenBusy = true;
            Intent dialogWhatsApp = new Intent(context, WhatsApp.class);

            dialogWhatsApp.putExtra("contactName", title);
            dialogWhatsApp.putExtra("msg", text);
            dialogWhatsApp.putExtra("pack", "com.whatsapp");
            dialogWhatsApp.putExtra("voicemessage", false);
            // The cast picks the Parcelable overload of putExtra, since a bare null would match
            // several overloads.
            dialogWhatsApp.putExtra("pendingIntent", (Parcelable) null);
            dialogWhatsApp.putExtra("replyID", requestCode);
            if (prefs.getBoolean("set_autoread", false)) {

                dialogWhatsApp.putExtra("autoread", true);
            }

            dialogWhatsApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogWhatsApp);
        }

    }

    /**
     * For dialer packages the only action is dismissing the notification. "Always" forces it.
     * Otherwise, when neither the dock nor background hotword mode applies, it happens only in car
     * UI mode with the car-calls preference on. When either does apply, it is dismissed
     * unconditionally.
     */
    private void handleCall(StatusBarNotification sbn) {

        // Defaults to true, while the service switch defaults to false, so nothing happens until
        // the service switch is turned on.
        boolean configChosen = prefs.getBoolean("set_handle_call", true);

        boolean isEnabled = prefs.getBoolean("set_notifservice_call", false);

        // Skipped while the call screen is already showing.
        if ((configChosen) && (!Functions.callScreenShowing) && (isEnabled)) {

            Notification notification = sbn.getNotification();
            Bundle extras = notification.extras;

            // Stored into the shared fields, although this method's own logic only dismisses.
            title = extras.getString(Notification.EXTRA_TITLE);
            text = extras.getCharSequence(Notification.EXTRA_TEXT);

            if (prefs.getBoolean("set_call_always", false)) {

                dismiss(sbn);

            } else
            if ((!Functions.isDockActive())
                    && !((prefs.getBoolean("set_backgroundmode", false))
                    && (Functions.hotwordState.equals("on")))) {

                if (prefs.getBoolean("set_carmodecalls", false)
			) {
                    UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
                    int currentModeType = (uiModeManager != null) ? uiModeManager.getCurrentModeType() : Configuration.UI_MODE_TYPE_UNDEFINED;

                    if (currentModeType == Configuration.UI_MODE_TYPE_CAR) {//car mode is active
                        dismiss(sbn);
                    }

                }
            } else {
                dismiss(sbn);
            }
        }

    }

    /**
     * Removal events are ignored; nothing here tracks dismissed notifications.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    /**
     * Key-based cancellation needs API 21; callers choose this or cancelByTagAndId with the same
     * version test.
     */
    @TargetApi(21)
    public void cancelByKey(StatusBarNotification sbn) {
        cancelNotification(sbn.getKey());
    }

    /**
     * Pre-21 fallback that identifies the notification by package, tag and id.
     */
    private void cancelByTagAndId(String pack, String tag, int id) {
        cancelNotification(pack, tag, id);
    }

    /**
     * Returns the first element's text, or "" for an empty array. The loop visits every element
     * but keeps only index 0.
     */
    private String firstText(CharSequence[] messages) {
        String firstMessage = "";
        int i = 0;
        for (CharSequence message : messages) {
            if (i == 0)
                firstMessage = message.toString();
            i++;
        }

        return firstMessage;
    }

    /**
     * Returns null when the extras carry no big text; handleEmail and enqueueMessage both depend
     * on that null.
     */
    @TargetApi(21)
    private CharSequence getBigText(Bundle extras) {
        return extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
    }

    /**
     * Version-dependent dismissal used by handleCall; the other handlers inline the same test.
     */
    private void dismiss(StatusBarNotification sbn) {
        if (android.os.Build.VERSION.SDK_INT > 20) {
            cancelByKey(sbn);
        } else {
            cancelByTagAndId(sbn.getPackageName(), sbn.getTag(), sbn.getId());
        }
    }

    /**
     * Builds a queue entry while the screen is occupied. It re-reads title and text from the
     * extras and applies the same per-package body fixes as the handlers, sets the readQueue flag,
     * and appends a MessageItem with the current time and the reply request code to the shared
     * list, refreshing its adapter if one exists.
     */
    private void enqueueMessage(StatusBarNotification sbn, int requestCode) {
        String pack = sbn.getPackageName();
        if (pack == null) {
            pack = "";
        }

        Bundle extras = sbn.getNotification().extras;

        String contactName = extras.getString(Notification.EXTRA_TITLE);
        CharSequence body = extras.getCharSequence(Notification.EXTRA_TEXT);

        String waNumber = "";

        String tag = sbn.getTag();

        // Same fallback as handleFacebook: when EXTRA_TEXT is missing, the last text line is used.
        if (pack.equals("com.facebook.orca")) {
            if (body == null) {
                CharSequence[] messages = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

                if (messages != null) {

                    for (CharSequence message : messages) {

                        body = message.toString();
                    }
                }
            }
        }

        // Same prefix split as in handleMessaging, keyed on the title, so "Group: Ann: hi" is
        // queued as "Ann: hi".
        if (pack.equals("com.tencent.mm")) {
            //need to further split content to avoid wechat group issue
            if (body == null) {
                body = "";
            }

            if (contactName == null)
                contactName = "";

            String splitKey = contactName + ":";

            String[] splitContent = body.toString().split(Pattern.quote(splitKey));

            body = splitContent[0];


            if (splitContent.length > 1) {
                body = splitContent[1].trim();

            }
        }

        // Mirrors handleWhatsApp's extension check, so a notification without wearable or car
        // extensions is not queued at all.
        if (pack.equals("com.whatsapp")) {

            Bundle wearExtender;
            Bundle androidAuto;

            wearExtender = (extras.getBundle("android.wearable.EXTENSIONS"));
            androidAuto = (extras.getBundle("android.car.EXTENSIONS"));

            CharSequence[] messages = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);//used for android auto support

            if (android.os.Build.VERSION.SDK_INT < 21) {
                if ((wearExtender == null) && (messages != null)) {
                    for (CharSequence message : messages) {

                        body = message;
                        wearExtender = new Bundle();//so it passes the next condition
                        wearExtender.putString("ok", "ok");
                    }
                }
            }

            // no wearable extender and no android auto: ignore the notification
            if ((wearExtender == null) && (androidAuto == null)) {
                return;
            }

            // The part of the tag before the first "@" is taken as the number and prefixed with
            // "+". The tag "123@x" gives "+123"; a tag without "@" leaves the number empty.
            if ((tag != null) && (tag.contains("@"))) {
                String[] splitTag = tag.split("@");

                waNumber = "+" + splitTag[0];
            }
        }

        if (pack.equals("org.telegram.messenger")) {
            CharSequence[] messages = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

            if (android.os.Build.VERSION.SDK_INT > 20) {
                if (messages != null) {
                    body = firstText(messages);
                }
            } else {
                if ((body == null) && (messages != null)) {
                    body = firstText(messages);
                }
            }
        }

        // The two packages matched by the extra handleEmail block are absent here, so their queued
        // body stays EXTRA_TEXT.
        if (pack.equals("com.google.android.gm") || pack.equals("com.my.mail") ||
                pack.equals("com.fsck.k9") || pack.equals("com.yahoo.mobile.client.android.mail") ||
                pack.equals("ru.yandex.mail") ||
                pack.equals("com.android.email") || pack.equals("ru.mail.mailapp")) {

            if (android.os.Build.VERSION.SDK_INT > 20) {

                String text = "";
                try {
                    // A missing big text makes toString throw a NullPointerException, which
                    // switches to joining text lines. If there are no lines either, the text stays
                    // "".
                    text = getBigText(extras).toString();
                } catch (NullPointerException npe) {

                    CharSequence[] messages = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

                    if (messages != null) {
                        StringBuilder combinedMessages = new StringBuilder();
                        int counter = 0;
                        for (CharSequence msg : messages) {
                            if (counter == 1) {
                                combinedMessages.append(". \n");
                            }
                            counter++;
                            combinedMessages.append(msg);
                        }
                        text = combinedMessages.toString();
                    }
                }
                // The big or joined text is cut to its first 60 words, replacing EXTRA_TEXT on API
                // 21+ even when the result is "".
                body = truncateWords(60, text);
            }

            // Runs after the truncation above, so for this package the joined lines override the
            // truncated text in full.
            if (pack.equals("com.yahoo.mobile.client.android.mail")) {
                CharSequence[] messages = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

                if (messages != null) {
                    StringBuilder combinedMessages = new StringBuilder();
                    int counter = 0;
                    for (CharSequence message : messages) {
                        if (counter == 1) {
                            combinedMessages.append(". \n");
                        }
                        counter++;
                        combinedMessages.append(message);
                    }

                    body = combinedMessages.toString();
                }
            }
        }

        // MessageItem receives body.toString(), so a null body is turned into "" first.
        if (body == null) {

            body = "";
        }

        SharedPreferences.Editor smsData = prefs.edit();
        // Persisted with apply, which writes asynchronously; the flag is set before the item is
        // added to the list.
        smsData.putBoolean("readQueue", true);
        smsData.apply();
        MessageItem newItem = new MessageItem(pack, contactName, body.toString(), waNumber, System.currentTimeMillis(), requestCode);

        Functions.appList.add(newItem);
        if (Functions.appListAdapter != null) {
            try {
                // The adapter is optional; any exception from the refresh is swallowed and the
                // item stays in the list.
                Functions.appListAdapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    }

    // cuts the text after the given number of words
    private String truncateWords(int numWords, String text) {
        // Null input gives null, which enqueueMessage never passes since its text starts as "".
        if (text == null)
            return null;

        BreakIterator breaker = BreakIterator.getWordInstance();
        breaker.setText(text);
        int end = 0;
        int wordCount = 0;
        // Each word-boundary segment that starts with a letter counts as a word; spaces and
        // punctuation segments do not. For "Hi, you there" with a limit of 2, "Hi" ends at 2 and
        // "you" ends at 7, so the loop stops with end at 7.
        while (wordCount < numWords && end != BreakIterator.DONE && end < text.length()) {
            final int start = end;
            end = breaker.next();
            // start is always below text.length() inside the loop, so codePointAt stays in range.
            int codePoint = Character.codePointAt(text, start);
            if (Character.isLetter(codePoint)) {
                wordCount += 1;
            }
        }
        // If the limit is not reached before the text ends, the whole text is returned. An empty
        // string skips the loop and is returned as is.
        if (end == BreakIterator.DONE || end >= text.length()) {
            return text;
        } else {
            // Cutting at the last counted boundary keeps any punctuation before the final word.
            // The example above yields "Hi, you".
            return text.substring(0, end);
        }
    }


}
