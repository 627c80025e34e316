/*
 * Decides what happens to each incoming SMS: it is either queued into the shared message list or,
 * after a 2-second delay, shown in the SmsListener activity with its sender and text. onReceive
 * stores the context and intent in fields, reads the user's preferences and the top running task,
 * and picks a branch. scheduleSmsRelay posts delayedSmsTask, which reads those same fields when it
 * runs and repeats the busy check, because a call or another screen may have taken over during the
 * delay. Both paths rebuild the message from the "pdus" extra, joining the body parts and keeping
 * the last part's sender.
 */
package com.brirozo.ultimatecardock.receivers;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.brirozo.ultimatecardock.SmsListener;
import com.brirozo.ultimatecardock.util.Functions;
import com.brirozo.ultimatecardock.util.MessageItem;

public class SmsReceiver extends BroadcastReceiver {
    public SharedPreferences prefs;
    private Context context;
    private Intent intent;
    /**
     * The Handler is bound to the looper of the thread that constructs the receiver, so the
     * delayed task runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds the top activity's class name from the last successful lookup. It stays "" until a
     * lookup succeeds, and the set_sms_always path does not refresh it.
     */
    private String topClassName = "";

    private Runnable delayedSmsTask = new Runnable() {
        @Override
        public void run() {
            // Reads the intent saved by onReceive at the moment this task runs, not when it was
            // posted, so a later broadcast on the same receiver instance replaces it.
            Bundle bundle = intent.getExtras();        //---get the SMS message passed in---
            SmsMessage[] msgs = null;
            String msgFrom = "";
            String msgBody = "";
            if (bundle != null) {
                //---retrieve the SMS message received---
                Object[] pdus = (Object[]) bundle.get("pdus");
                if (pdus == null) {
                    return;
                }

                msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < msgs.length; i++) {
                    // From API 23 the PDU format ("3gpp" or "3gpp2") is passed along, while older
                    // releases only have the single-argument parser.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String format = bundle.getString("format");
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                    } else {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }
                    msgFrom = msgs[i].getOriginatingAddress();
                    // Long messages arrive as several PDUs. Their bodies are joined in order, and
                    // the sender of the last part is the one kept.
                    msgBody = msgBody + msgs[i].getMessageBody();
                }


                // This repeats the busy test from onReceive, since the state can change during the
                // 2-second delay. A busy state queues the message instead of opening a screen.
                if (Functions.callInProgress || Functions.screenBusy
                        || topClassName.equals("com.brirozo.ultimatecardock.SmsReply")
                        || topClassName.equals("com.brirozo.ultimatecardock.SmsListener")
                        || topClassName.equals("com.brirozo.ultimatecardock.IncomingCall")
                        || topClassName.equals("com.brirozo.ultimatecardock.Gmail")
                        || topClassName.equals("com.brirozo.ultimatecardock.WhatsApp")) {

                    queueSms(intent);

                } else {
                    if(!Functions.isDockActive()){
                        Functions.headsetConnected = true;
                    }

                    // Set before launching, so any SMS that arrives while SmsListener is up meets
                    // the screenBusy test and is queued.
                    Functions.screenBusy = true;
                    Intent i = new Intent(context, SmsListener.class);
                    i.putExtra("number", msgFrom);
                    i.putExtra("msg", msgBody);
                    if(prefs.getBoolean("set_autoread", false)){
                        i.putExtra("autoread", true);
                    }

                    // NEW_TASK is required to start an activity from a non-activity context.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }

            }
        }
    };


    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Handling defaults to on, and only an explicit false disables it.
        if (!prefs.getBoolean("set_handle_sms", true)) {      /* if user doesnt want launcher to handle sms messages, do nothing*/
            return;
        }

        // With this preference on, the message is relayed whatever app is in front. The task
        // lookup and busy check are skipped here, but the delayed task still checks.
        if (prefs.getBoolean("set_sms_always", false)) {
            scheduleSmsRelay();
            return;
        }

        ActivityManager activityManager;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        String packageName = "";
        // getRunningTasks is restricted on newer Android releases and may return only this app's
        // own tasks or throw. Any failure leaves packageName at "" and topClassName at its
        // previous value.
        try {
            packageName = activityManager.getRunningTasks(1).get(0).topActivity
                    .getPackageName();
            topClassName = activityManager.getRunningTasks(1).get(0).topActivity
                    .getClassName();
        } catch (Exception ex) {
            Log.e("UCD", "Error getting running tasks: " + ex);
        }

        // Queue the message whenever a call is in progress, a screen is marked busy, or one of the
        // app's own message or call screens is on top.
        if (Functions.callInProgress || Functions.screenBusy
                || topClassName.equals("com.brirozo.ultimatecardock.SmsReply")
                || topClassName.equals("com.brirozo.ultimatecardock.SmsListener")
                || topClassName.equals("com.brirozo.ultimatecardock.IncomingCall")
                || topClassName.equals("com.brirozo.ultimatecardock.Gmail")
                || topClassName.equals("com.brirozo.ultimatecardock.WhatsApp")) {

            queueSms(intent);
        } else {
            // Otherwise the message is relayed only when the dock is active or one of the
            // conditions below holds. If none holds, nothing is relayed or queued.
            if (Functions.isDockActive()) {
                // dock running, manually start listener
                scheduleSmsRelay();
            } else {
                // Background mode counts only while Functions.hotwordState is exactly "on".
                if (prefs.getBoolean("set_backgroundmode", false)
                        && Functions.hotwordState.equals("on")) {
                    // hotword on, handle message with launcher
                    scheduleSmsRelay();
                } else if (prefs.getBoolean("set_carmodesms", false)
                        && ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE))
                        .getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
                    scheduleSmsRelay();
                } else if (packageName.equalsIgnoreCase("com.google.android.apps.maps")) {
                    scheduleSmsRelay();
                } else if (prefs.getBoolean("set_compatabillity", false)) {
                    String currentCompatActivity = prefs.getString(
                            "set_comp_act", "");
                    String currentCompatActivity2 = prefs
                            .getString("set_comp_act2", "");
                    String currentCompatActivity3 = prefs
                            .getString("set_comp_act3", "");
                    if (topClassName.equals(currentCompatActivity)
                            || topClassName.equals
                            (currentCompatActivity2)
                            || topClassName.equals
                            (currentCompatActivity3)) {
                        scheduleSmsRelay();
                    } else if ((currentCompatActivity.startsWith
                            ("com.waze.") ||
                            currentCompatActivity2
                                    .startsWith("com.waze.") ||
                            currentCompatActivity3
                                    .startsWith("com.waze."))
                            && topClassName.startsWith("com.waze.")) {
                        scheduleSmsRelay();
                    } else {
                        /*check for common music players compatability*/
                        String[] knownPlayers = {"com.tbig.playerpro", "com.tbig.playerprotrial", "com.clov4r.android.nil"};
                        for (String player : knownPlayers) {
                            if (packageName.equals(player) &&
                                    (currentCompatActivity.startsWith(player + ".") ||
                                            currentCompatActivity2.startsWith(player + ".") ||
                                            currentCompatActivity3.startsWith(player + "."))) {

                                scheduleSmsRelay();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the message for later instead of showing it. It parses the PDUs as delayedSmsTask
     * does, looks up a contact name for the sender, sets the "readQueue" preference flag and
     * appends a MessageItem to Functions.appList. An intent without extras or without "pdus" adds
     * nothing.
     */
    private void queueSms(Intent intent) {
        Bundle bundle = intent.getExtras();        //---get the SMS message passed in---
        SmsMessage[] msgs = null;
        String msgFrom = "";
        String msgBody = "";
        if (bundle != null) {
            //---retrieve the SMS message received---
            Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus == null) {
                return;
            }

            msgs = new SmsMessage[pdus.length];
            for (int i = 0; i < msgs.length; i++) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String format = bundle.getString("format");
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                } else {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }
                msgFrom = msgs[i].getOriginatingAddress();
                msgBody = msgBody + msgs[i].getMessageBody();
            }


            // getOriginatingAddress can return null, in which case the lookup and the stored item
            // receive "" instead.
            if (msgFrom == null) {
                msgFrom = "";
            }
            String person = Functions.lookupContactName(String.valueOf(msgFrom), context);

            // apply writes asynchronously, so the flag is visible in memory at once but may reach
            // disk later.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("readQueue", true);
            editor.apply();

            Functions.appList.add(new MessageItem("sms", person, msgBody, msgFrom, System.currentTimeMillis(), 0));
            // The adapter may be null. When it exists it is told to redraw, and any exception is
            // swallowed so the item still stays in the list.
            if (Functions.appListAdapter != null) {
                try {
                    Functions.appListAdapter.notifyDataSetChanged();
                } catch (Exception ex) {

                }
            }
        }
    }


    /**
     * Each call posts another run 2000 ms later. The task is not removed first, so two calls in
     * quick succession make it run twice.
     */
    private void scheduleSmsRelay() {
        handler.postDelayed(delayedSmsTask, 2000);
    }
}
