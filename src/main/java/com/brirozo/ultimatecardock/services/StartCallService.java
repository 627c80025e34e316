/*
 * Foreground service that, 1.5 s after starting, opens the IncomingCall screen with the caller's
 * number if the phone is still ringing and no call screen is showing. Every path ends with
 * stopSelf, including a null intent and a call state that is not ringing at start.
 */
package com.brirozo.ultimatecardock.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.brirozo.ultimatecardock.IncomingCall;
import com.brirozo.ultimatecardock.util.Functions;
import com.brirozo.ultimatecardock.util.ForegroundNotification;

public class StartCallService extends Service {

    /**
     * Stays empty unless the start intent carries an "incomingNumber" extra.
     */
    private String incomingNumber;

    public StartCallService() {
        incomingNumber = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent carries no number, so the service stops before going to the foreground.
        if (intent == null) {
            stopSelf();
            return super.onStartCommand(null, flags, startId);
        }

        final Context context = getApplicationContext();

        Notification notification = new ForegroundNotification().createNotification(context);
        startForeground(9, notification);

        if (intent.hasExtra("incomingNumber")) {
            try {
                incomingNumber = intent.getStringExtra("incomingNumber");
            } catch (NullPointerException x) {
                incomingNumber = "";
            }
        }

        final Handler handler = new Handler();
        final Runnable showCallTask = new Runnable() {
            @Override
            public void run() {

                // A showing call screen takes precedence; otherwise the call state is read again
                // after the delay, so a call answered or ended meanwhile opens nothing.
                if (Functions.callScreenShowing) {
                    stopSelf();
                    return;
                }

                //check still ringing
                if (Functions.callState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                    Intent callIntent = new Intent(context, IncomingCall.class);
                    callIntent.putExtra("incomingNumber", StartCallService.this.incomingNumber);
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(callIntent);
                }
                stopSelf(); //finish
            }
        };

        // A null call state is handled like a state that is not ringing.
        if (Functions.callState != null) {
            if (Functions.callState.equals(TelephonyManager.EXTRA_STATE_RINGING))
                handler.postDelayed(showCallTask, 1500);
            else stopSelf();
        } else stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }
}
