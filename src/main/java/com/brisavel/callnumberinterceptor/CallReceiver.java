/*
 * Lazily registers one call-state listener with the telephony service and hands out the
 * application's AudioManager. Keeping the listener in a static field lets later PHONE_STATE
 * broadcasts see it is already set and skip registration.
 */
package com.brisavel.callnumberinterceptor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Receives PHONE_STATE. The first broadcast joins one CallPhoneStateListener to the
 * TelephonyManager; the listener keeps the ringing state between calls, so it is never replaced.
 */
public class CallReceiver extends BroadcastReceiver {

    /**
     * Static so it outlives the receiver object. The null check in onReceive relies on it
     * surviving across broadcasts, which may each get a new receiver instance.
     */
    private static CallPhoneStateListener phoneStateListener = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (phoneStateListener == null) {
            // Built with the application context, not the receiver's, so the listener can keep
            // working after this onReceive call returns.
            phoneStateListener = new CallPhoneStateListener(context.getApplicationContext());

            TelephonyManager telephony = (TelephonyManager) context.
                    getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * The application's AudioManager, so the screen that mutes the ring and the one that unmutes
     * it reach the same one.
     */
    public static AudioManager getAudioManagerInstance(Context context) {
        return (AudioManager) context.getApplicationContext().
                getSystemService(Context.AUDIO_SERVICE);
    }
}
