/*
 * Holds one context's bindings to three services: the in-app recognizer, the Bluetooth SCO audio
 * service, and a recognizer in a separate package that is reached through a Messenger. Each bind
 * method installs a ServiceConnection whose callbacks set or clear a service reference and its
 * bound flag. The recognizer controls act only once that reference is set, so calls made before
 * the connection arrives do nothing. sendToOffline instead starts a bind and retries once.
 * unbindSco and unbindAll release the bindings.
 */
package com.brirozo.ultimatecardock.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

public class VoiceServiceConnector {

    /**
     * Set asynchronously in onServiceConnected; it is null until then and again after a
     * disconnect.
     */
    public RecognizeService recognizer;
    private boolean recognizerBound;
    private Context context;
    public BTscoService btSco;
    private boolean scoBound;
    private boolean offlineBound;
    private ServiceConnection scoConnection;
    private ServiceConnection recognizerConnection;
    private ServiceConnection offlineConnection;
    /**
     * Non-null only while the offline service is connected; every offline message goes through it.
     */
    private Messenger offlineMessenger = null;
    /**
     * Last message parked for retrySend. A second send while unbound, within the delay, overwrites
     * it, so both pending retries send the newer message.
     */
    private int messageWhat;
    private int messageArg;

    public VoiceServiceConnector(Context context) {
        super();
        this.context = context;
    }

    /**
     * When the connection comes up, mode is sent as arg1 of a what=1 setup message. The return
     * value is bindService's answer on whether the bind was accepted, given before any connection
     * exists; the connection field is replaced on every call.
     */
    public boolean bindOfflineService(final int mode) {
        offlineConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                offlineMessenger = new Messenger(service);
                offlineBound = true;

                Message msg = Message.obtain(null, 1, mode, 0);
                try {
                    offlineMessenger.send(msg);
                }  catch (Exception ex) {
                    Log.e("UCD","error sending setup message to offline VR: " + ex);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                offlineMessenger = null;
                offlineBound = false;
            }
        };

        Intent offlineIntent = new Intent("com.brirozo.ucdoffline.BIND_RECOGNIZER");
        offlineIntent.setPackage("com.brirozo.ucdoffline");
        return context.bindService(offlineIntent, offlineConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Example: sendToOffline(5, 2) while unbound binds with mode 2, so the setup message carries
     * the same argument, and 1000 ms later retrySend sends what 5 with arg 2.
     */
    public void sendToOffline(int msgWhat, int msgArg) {
        Message msg = Message.obtain(null, msgWhat, msgArg, 0);
        // When the offline service is not bound, a bind is started and the message is sent again
        // after 1000 ms. The direct send below still runs right away and reaches the log if
        // offlineMessenger is still null.
        if (offlineMessenger == null) {
            bindOfflineService(msgArg);
            messageWhat = msgWhat;
            messageArg = msgArg;
            // A Handler built with no Looper argument uses the calling thread's Looper, so this
            // must be called on a looper thread such as the main thread.
            new Handler().postDelayed(retrySend, 1000);
        }
        try {
            offlineMessenger.send(msg);
        }  catch (Exception ex) {
            Log.e("UCD","error sending message to offline VR: " + ex);
        }
    }

    /**
     * If the bind has not connected within the delay, offlineMessenger is still null and this send
     * fails into the log; no further retry is scheduled.
     */
    private Runnable retrySend = new Runnable() {
        public void run() {
            Message msg = Message.obtain(null, messageWhat, messageArg, 0);
            try {
                offlineMessenger.send(msg);
            }  catch (Exception ex) {
                Log.e("UCD","error sending message to offline VR: " + ex);
            }
        }
    };

    public void bindRecognizer() {
        recognizerConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // cast the IBinder and get the service instance
                RecognizeService.RecognizeBinder binder = (RecognizeService.RecognizeBinder) service;
                // The cast assumes the bound service hands back a RecognizeService.RecognizeBinder
                // within this process.
                recognizer = binder.getService();
                recognizerBound = true;

            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                recognizerBound = false;
                recognizer = null;

            }
        };
        Intent intent = new Intent(context, RecognizeService.class);
        context.bindService(intent, recognizerConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * This and the next three wrappers do nothing while the recognizer is not connected.
     */
    public void startRecognition() {
        if (recognizer != null) {
            recognizer.restartListening();
        }
    }

    public void setRecognizerOffline(boolean offline) {
        if (recognizer != null) {
            recognizer.setOfflineMode(offline);
        }
    }

    public void setRecognizerKeepVolume(boolean keepVolume) {
        if (recognizer != null) {
            recognizer.setKeepVolume(keepVolume);
        }
    }

    public void stopRecognition() {
        if (recognizer != null) {
            recognizer.cancelRecognizer();
        }
    }

    public void bindSco() {
        // scoBound becomes true only in onServiceConnected, so this check does not catch a call
        // made while a bind is still pending.
        if (scoBound) {
            return;
        }
        scoConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // cast the IBinder and get the service instance
                BTscoService.LocalBinder binder = (BTscoService.LocalBinder) service;
                btSco = binder.getService();
                // SCO audio starts as soon as the service connects, so callers need no separate
                // start call.
                btSco.startSco();
                scoBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // btSco is left set here, unlike the recognizer reference on disconnect.
                scoBound = false;

            }
        };
        Intent intent = new Intent(context, BTscoService.class);
        context.bindService(intent, scoConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stops SCO and unbinds; scoBound is cleared, so a later bindSco call binds again.
     */
    public void unbindSco() {
        if (scoConnection != null) {
            try {
                if (btSco != null) btSco.stopSco();
                context.unbindService(scoConnection);
            } catch (Exception ignored) {
            }
            scoBound = false;
        }
    }

    public void unbindAll() {
        // SCO is not released here; unbindSco handles it separately. Unbind errors are ignored and
        // the flags are cleared regardless.
        if (recognizerBound && recognizerConnection != null) {
            try {
                context.unbindService(recognizerConnection);
            } catch (Exception ignored) {
            }
            recognizerBound = false;
        }

        if (offlineBound && offlineConnection != null) {
            try {
                context.unbindService(offlineConnection);
            } catch (Exception ignored) {
            }
            offlineBound = false;
        }
    }

}
