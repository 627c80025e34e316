/*
 * Runs the app's foreground startup. Each start command reads shared preferences, posts a
 * persistent notification and applies the chosen dock actions: car mode, Bluetooth on, Wi-Fi off
 * and the hotword start. It then announces the start by broadcast. Three receivers registered at
 * the end of a start watch for power unplug, the Bluetooth adapter turning off and a Bluetooth
 * link dropping. When the matching preference is set, each of them ends the service through
 * exitService, which either asks the dock to exit by a permission-limited broadcast or resets dock
 * state, then leaves the foreground and stops; onDestroy unregisters the receivers.
 */
package com.brirozo.ultimatecardock.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.UltimateCarDock;
import com.brirozo.ultimatecardock.receivers.NotificationReceiver;
import com.brirozo.ultimatecardock.util.DockStateReset;
import com.brirozo.ultimatecardock.util.Functions;
import com.crashlytics.android.Crashlytics;

public class StartupService extends Service{
    /**
     * Set in onStartCommand before any receiver is registered, so exitService always finds it when
     * a receiver calls it.
     */
    Context appContext;
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; other components reach this service only through start intents
        // and broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean background;
        String action = "";

        // A null intent arrives when the system recreates this START_STICKY service after killing
        // it. Substituting a start action makes the rest of the method treat that as a normal
        // start.
        if (intent == null){
            intent = new Intent("ACTION_START_SERVICE");
        }
        try {
            action = intent.getAction();
        } catch (Exception ignored){}
        // A stop request leaves the foreground, removes the notification and returns before any
        // preference is read or receiver registered.
        if ("ACTION_STOP_SERVICE".equals(action != null ? action:"")) {
            stopForeground(true);
            this.stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        appContext = this.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

//can start as background or given extra

        background = prefs.getBoolean("set_backgroundmode",false);

        // The preference wins when true. Otherwise a "background" extra on the intent can turn
        // background mode on for this start only.
        if (!background) {
            try {
                if ( intent.hasExtra("background")) {
                    background = intent.getBooleanExtra("background", false);
                }
            } catch (Exception ignored){}
        }
//do startup things

        if ((background || !prefs.getBoolean("set_screenon", true)) && Functions.hotwordState.equals("off")) {
            Functions.hotwordState = "on";
        }

        // Notification id 9 with text chosen by background. Because this runs before the restart
        // check, even a start that only restarts posts the notification first.
        startForeground(
                9,
                buildNotification(appContext,background));

        // A restart request stops this service and sends the restart action as a broadcast limited
        // to holders of the app permission. None of the dock actions or receivers below are set up
        // for this start.
        if ("com.brirozo.restartforegroundservice".equals(
                intent.getAction())) {
         //restart the service
            stopForeground(true);
            this.stopSelf();
            sendBroadcast(new Intent("com.brirozo.restartforegroundservice"), "brirozo.ucd.permission");
            return super.onStartCommand(intent, flags, startId);
        }



  //turn on car mode
        if (prefs.getBoolean("set_carmode", false)) {
            UiModeManager mUiModeManager = (UiModeManager)getSystemService(UI_MODE_SERVICE);
            if (mUiModeManager != null) {
                // Only mode types numbered below UI_MODE_TYPE_CAR (undefined, normal, desk) are
                // switched. A device already in car mode, or in a higher type such as television,
                // is left alone.
                if (mUiModeManager.getCurrentModeType() < Configuration.UI_MODE_TYPE_CAR) {
                    mUiModeManager.enableCarMode(0);
                }
            }
        }
//turn on bluetooth
        if(prefs.getBoolean("set_startbt", false)) {
            Functions.enableBluetooth();
        }
//turn off WiFi
        boolean setWifi = prefs.getBoolean("set_stopwifi", false);
        // Wi-Fi is only ever switched off here, never back on, and only when it is currently
        // enabled.
        WifiManager wifiManager = (WifiManager)appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (setWifi) {
                if (wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(false);
                }
            }
        }
//(re)start hotword
        if (prefs.getBoolean("set_hotword", false)) {
            Functions.requestRemoteStart(appContext);
        }
//tell others service has started
        sendBroadcast(new Intent("com.brirozo.ucdstart"));

        // Registering after the start work means stop and restart commands, which return earlier,
        // never register these receivers.
        IntentFilter btfilter = new IntentFilter();
        btfilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(btStateReceiver, btfilter);

        IntentFilter aclFilter = new IntentFilter();
        aclFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(aclReceiver, aclFilter);

        IntentFilter powerfilter = new IntentFilter();
        powerfilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerDisconnectReceiver, powerfilter);

        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled at the top.
        return START_STICKY;
    }

    /**
     * Shared exit path for the three receivers. With the dock active it broadcasts the
     * exit-on-unplug action limited to the app permission; otherwise it resets dock state
     * directly. In both cases the service then stops, which leads to onDestroy unregistering the
     * receivers.
     */
    private void exitService(){
        if (Functions.isDockActive()){
            Intent i = new Intent("com.brirozo.ucd.exitonunplug");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.sendBroadcast(i, "brirozo.ucd.permission");
        } else {
            new DockStateReset().resetState(appContext);
        }
        stopForeground(true);
        this.stopSelf();
    }

    /*Receiver to catch Power disconnect*/
    private final BroadcastReceiver powerDisconnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context intentContext, Intent intent) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(intentContext);
            // Power loss ends the service only when set_stopplug is true; the default false keeps
            // it running.
            boolean exitDisconnect = sharedPref.getBoolean("set_stopplug",false);
            if (exitDisconnect) {
                exitService();
            }
        }
    };

    /*Receiver to catch bluetooth connection state changes*/
    private final BroadcastReceiver btStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context intentContext, Intent intent) {

            // A missing state extra gives -1, which matches no case. Only STATE_OFF is acted on;
            // the turning-off, on and turning-on states pass through.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                case BluetoothAdapter.STATE_OFF:
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(intentContext);
                    // The same set_btexit preference gates both the adapter-off exit and the
                    // link-disconnect exit below.
                    boolean exitDisconnect = sharedPref.getBoolean("set_btexit",false);
                    if (exitDisconnect) {
                        exitService();
                    }
                    break;
            }
        }
    };

    /*Receiver to catch bluetooth ACL status changes*/
    private final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context intentContext, Intent intent) {
            /* If selected device disconnect then close activity */
            BluetoothDevice mDevice = null;
            // The device extra may be absent; name and address then stay empty strings, so the
            // comparisons below cannot throw.
            try {
                mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            }catch (NullPointerException ignored){}
            String dName = "";
            String dAddr= "";

            if (mDevice !=null) {
                dName = mDevice.getName();
                dAddr = mDevice.getAddress();
                dName = (dName == null)?"":dName;
                dAddr = (dAddr == null)?"":dAddr;
            }

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(intentContext);
            // The string resource doubles as the "no device chosen" marker: while the stored name
            // still equals it, any disconnect ends the service.
            String myDefaultName = intentContext.getString(R.string.set_btdevice);
            String myDeviceName = sharedPref.getString("set_btdevice", myDefaultName);
            String myAddr;

            // set_btaddress may be stored as an int rather than a string. getString then throws
            // ClassCastException, and the int is read and turned into text instead, falling back
            // to "0" if that read also fails.
            try {
                myAddr = sharedPref.getString("set_btaddress", "0");
            } catch (ClassCastException cex) {
                Crashlytics.logException(cex);
                //failed to cast, may be int
                try {
                    myAddr = String.valueOf(sharedPref.getInt("set_btaddress", 0));
                } catch (Exception cex2) {
                    Crashlytics.logException(cex2);
                    myAddr = "0";
                }
            }

            boolean exitDisconnect = sharedPref.getBoolean("set_btexit",false);
            if (exitDisconnect) {
                // Example: stored name "Car Kit" with address "0". A device named "car kit"
                // disconnecting matches by name, ignoring case, and ends the service; "Headset"
                // with an unrelated address matches neither and is ignored.
                if (myDefaultName.equalsIgnoreCase(myDeviceName) || dName.equalsIgnoreCase(myDeviceName) || dAddr.equalsIgnoreCase(myAddr)) {
                    //had no name set or the deviceName matches, or the address matches
                    exitService();
                }
            }

        }
    };

    /**
     * Builds the foreground notification. Tapping it, or its Open action, restores the main
     * activity on top of its parent back stack. The Exit action broadcasts a turnoffServices extra
     * to NotificationReceiver.
     */
    public Notification buildNotification(Context context, Boolean background) {
        PendingIntent openIntent = null;
        try {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(UltimateCarDock.class);
            stackBuilder.addNextIntent(new Intent(context, UltimateCarDock.class));
            // If the back stack cannot be built, openIntent stays null and the notification is built
            // without a working tap or Open action.
            openIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
        Intent exitIntent = new Intent(context, NotificationReceiver.class);
        exitIntent.putExtra("turnoffServices",true);
        // FLAG_CANCEL_CURRENT replaces any earlier exit PendingIntent with request code 0, so the
        // action carries this intent's extra.
        PendingIntent exitPendingIntent = PendingIntent.getBroadcast(context, 0, exitIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_launcher);

        String CHANNEL_ID = "UCD2";
        // Notification channels exist from Android 8.0. Creating a channel whose id already exists
        // keeps the existing one, so calling this on each build is allowed; low importance means
        // the notification makes no sound.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "UCD Foreground Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            if (notificationManager != null){
                notificationManager.createNotificationChannel(serviceChannel);
            }
        }

        String text = context.getString(R.string.set_announce_start);
        if (background) {
            text = context.getString(R.string.n_background);
        }

        return new NotificationCompat.Builder(context,CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text).setSmallIcon(R.drawable.n_logo)
                .setLargeIcon(icon).setAutoCancel(true).setContentIntent(openIntent)
                .addAction(new NotificationCompat.Action(R.drawable.n_open, "Open", openIntent))
                .addAction(new NotificationCompat.Action(R.drawable.n_exit, context.getString(R.string.m_exit),exitPendingIntent)).build();
    }

    @Override
    public void onDestroy() {

        // A service that only handled a stop or restart command never registered these receivers;
        // the resulting IllegalArgumentException is swallowed.
        try {
            unregisterReceiver(aclReceiver);
            unregisterReceiver(btStateReceiver);
            unregisterReceiver(powerDisconnectReceiver);
        } catch (IllegalArgumentException ignored) {}
    }
}
