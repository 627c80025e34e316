package com.android.internal.telephony;

import android.os.RemoteException;

/**
 * Stand-in for the phone's hidden telephony interface as older Android releases had it (it then
 * held endCall; the platform jar of this build has a newer one without it), so that the
 * reject-call code compiles. The phone's own implementation is used at run time.
 */
public interface ITelephony {
    boolean endCall() throws RemoteException;
}
