/*
 * Decides what happens to each incoming call from the settings and the numbers in
 * NumbersDbAdapter. onCallStateChanged turns a state into an intent holding a state string and the
 * number, and receive acts on it. A ringing call is checked in turn against the private-number
 * rule, the contact list and its stored mode; a blocked call has its ring muted or is hung up,
 * while one neither blocked, a contact nor whitelisted gets a toast at once and CallDialogActivity
 * three seconds later. On answer or end the pending dialog is cancelled, the ring unmuted and open
 * screens told to finish.
 */
package com.brisavel.callnumberinterceptor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brisavel.frameworkapps.ConfigurationManager;
import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Calendar;

public class CallPhoneStateListener extends PhoneStateListener {

    /**
     * Set on ringing and cleared on off-hook and after idle, so idle is reported only after a
     * ring.
     */
    private boolean isRing = false;
    private Context context;
    private ITelephony telephonyService;
    /**
     * handler and runnable hold the latest pending dialog launch so a later idle or off-hook event
     * can cancel it; a new ring replaces them.
     */
    private Handler handler;
    private Runnable runnable;

    public CallPhoneStateListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        String callState = "";
        Intent receiveIntent = new Intent();

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // Idle without a preceding ring leaves the state empty, which neither branch of
                // receive matches. Example: ring, answer, hang up sends RINGING, OFFHOOK and then
                // an empty state; ring then reject sends RINGING then IDLE.
                if (isRing) {
                    callState = TelephonyManager.EXTRA_STATE_IDLE;
                    isRing = false;
                    Log.i("Service: ", "EXTRA_STATE_IDLE");
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                callState = TelephonyManager.EXTRA_STATE_OFFHOOK;
                isRing = false;
                Log.i("Service: ", "EXTRA_STATE_OFFHOOK");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                callState = TelephonyManager.EXTRA_STATE_RINGING;
                isRing = true;
                Log.i("Service: ", "EXTRA_STATE_RINGING");
                break;
            default:
                Log.i("Service: ", "DESCONOCIDO");
        }

        // Put data to intent
        receiveIntent.putExtra("state", callState);
        receiveIntent.putExtra("incoming_number", incomingNumber);

        // Handle the state change
        receive(receiveIntent);
    }

    private void receive(Intent intent) {

        if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            final String incomingNumber = intent.getStringExtra("incoming_number");

            if (incomingNumber != null) {
                boolean blockCall = false;

                final ConfigurationManager configurationManager = new ConfigurationManager(
                        context, SettingsActivity.class.getName());

                // As in CallDialogActivity, a missing SETTING_CONNECT key means the defaults are
                // written before any setting is read.
                if (!configurationManager.contains(SettingsActivity.SETTING_CONNECT)) {
                    SettingsActivity.setDefaultSettings(configurationManager);
                }

                final boolean isEnabled = configurationManager.
                        getBoolean(SettingsActivity.SETTING_CONNECT);

                // With interception off the call only gets a notification, with no database write,
                // block or dialog.
                if (!isEnabled) {
                    Notification.show(context, incomingNumber, false);
                } else {
                    final NumbersDbAdapter dbAdapter = NumbersDbAdapter.getInstance(context);

                    // Either of these two number strings, with the private setting on, blocks the
                    // call and skips both the contact check and the database lookup.
                    if ((incomingNumber.equals("-2") || incomingNumber.equals("-1")) &&
                            configurationManager.getBoolean(SettingsActivity.SETTING_PRIVATE)) {

                        blockCall = true;

                        if (configurationManager.getBoolean(SettingsActivity.SETTING_NOTIFICATIONS)) {
                            Notification.show(context, context.getString(R.string.private_number));
                        }
                    } else if (configurationManager.getBoolean(SettingsActivity.SETTING_CONTACTS) &&
                            isContact(incomingNumber, context)) {
                        // If the incoming number is on the contact list, allows it
                        return;
                    }

                    if (!blockCall) {
                        // The stored row decides the rest: mode "b" blocks when the blacklist
                        // setting is on, mode "w" ends handling when the whitelist setting is on,
                        // and an unknown number is stored with an empty title, mode "n" and the
                        // current time so later lookups find it.
                        Cursor c = dbAdapter.fetchNumber(incomingNumber);

                        if (c.getCount() > 0) {
                            // If you have configured to block numbers in the BlackList, blocks
                            if ((configurationManager.
                                    getBoolean(SettingsActivity.SETTING_BLACKLIST)) &&
                                    (c.getString(c.getColumnIndex("mode")).
                                    equals("b"))) {

                                blockCall = true;

                                if (configurationManager.
                                        getBoolean(SettingsActivity.SETTING_NOTIFICATIONS)) {
                                    Notification.show(context, incomingNumber);
                                }
                            }

                            // If you have configured to allow numbers on the white list, allows
                            if ((configurationManager.getBoolean(SettingsActivity.SETTING_WHITELIST)) &&
                                    (c.getString(c.getColumnIndex("mode")).
                                            equals("w"))) {
                                // A whitelisted number returns here, so it gets neither a block
                                // nor the toast and dialog.
                                c.close();
                                return;
                            }
                        } else {
                            // If the number is not in the database, add
                            dbAdapter.createNumber(incomingNumber, "", "n",
                                    Calendar.getInstance().getTimeInMillis());
                        }
                        c.close();
                    }

                    if (blockCall) {
                        // SETTING_MODE chooses muting the ring stream, which is undone on idle or
                        // off-hook, over hanging up.
                        if (configurationManager.getBoolean(SettingsActivity.SETTING_MODE)) {
                            CallReceiver.getAudioManagerInstance(context).
                                    setStreamMute(AudioManager.STREAM_RING, true);
                        } else {
                            TelephonyManager telephony = (TelephonyManager) context.
                                    getSystemService(Context.TELEPHONY_SERVICE);
                            try {
                                // getDeclaredMethod finds getITelephony whatever its visibility,
                                // and setAccessible lets it be invoked from here.
                                Class<?> c = Class.forName(telephony.getClass().getName());
                                Method m = c.getDeclaredMethod("getITelephony");
                                m.setAccessible(true);
                                telephonyService = (ITelephony) m.invoke(telephony); // Get the
                                // internal ITelephony object
                                telephonyService.endCall(); // Hang up the call
                            } catch (Exception | LinkageError e) { // Too many implicit exceptions to list
                                // On any failure, also a platform whose ITelephony has no endCall(),
                                // the call is left ringing and the error is only logged.
                                e.printStackTrace();
                                Log.i("METHOD 2", "INIT");
                            }
                        }
                    } else {
                        final Intent newIntent = new Intent(context, CallDialogActivity.class);
                        newIntent.putExtra("incoming_number", incomingNumber);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // The dialog opens after 3000 ms, so answering or rejecting within three
                        // seconds cancels it before it appears; the toast shows at once.
                        handler = new Handler();
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                context.startActivity(newIntent);
                            }
                        };
                        handler.postDelayed(runnable, 3000L);

                        View layout = LayoutInflater.from(context).inflate(
                                R.layout.call_toast, null);

                        TextView text = layout.findViewById(R.id.text);
                        text.setText(context.getString(R.string.toast_text, incomingNumber));

                        Toast toast = new Toast(context);
                        toast.setGravity(Gravity.BOTTOM, 0, 0);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(layout);
                        toast.show();

                        // Any dialog or search screen still open from an earlier call is closed
                        // now, before this call's dialog opens three seconds later.
                        context.sendBroadcast(new Intent(
                                "com.brisavel.callnumberinterceptor.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"));
                    }
                }
            }
        } else if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_IDLE) ||
                intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

            // Both fields are null before the first ring that reaches the dialog path.
            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable);
            }

            ConfigurationManager configurationManager = new ConfigurationManager(
                    context, SettingsActivity.class.getName());

            // Unmutes if either setting that can mute the ring is on, covering both the
            // block-by-mute path and the search-silence path in CallDialogActivity.
            if (configurationManager.getBoolean(SettingsActivity.SETTING_MODE) ||
                    configurationManager.getBoolean(SettingsActivity.SETTING_SEARCH_SILENCE)) {
                CallReceiver.getAudioManagerInstance(context).
                        setStreamMute(AudioManager.STREAM_RING, false);
            }

            // Answering or ending the call closes CallDialogActivity and CallNumberActivity
            // through their receivers.
            context.sendBroadcast(new Intent(
                    "com.brisavel.callnumberinterceptor.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"));
        }
    }

    /**
     * Looks the number up through PhoneLookup's filter URI and counts it as a contact only when
     * the first match has a non-empty display name; a null cursor or no rows gives false.
     */
    private boolean isContact(String phoneNumber, Context c) {

        String name = null;
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        ContentResolver contentResolver = c.getContentResolver();
        Cursor contactLookup = contentResolver.query(
                uri,
                new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);

        try {
            if (contactLookup != null && contactLookup.getCount() > 0) {
                contactLookup.moveToNext();
                name = contactLookup.getString(contactLookup.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));
            }
        } finally {
            // Closed in finally so the cursor is released even if reading the name throws.
            if (contactLookup != null) {
                contactLookup.close();
            }
        }

        return name != null && name.length() > 0;
    }
}
