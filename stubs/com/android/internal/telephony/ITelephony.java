/*
 * Stand-in for the platform's hidden ITelephony interface, for compiling only: SDK 35's
 * interface no longer has endCall(). At run time the device's own interface is used.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
    boolean endCall() throws RemoteException;
}
