/*
 * Drives whole call flows. Setup registers a stub contacts provider and sends PHONE_STATE so
 * CallReceiver registers its listener; tests then change the shadow TelephonyManager's call state
 * to ring and hang up. Assertions read the ring mute, notifications, stored numbers, the toast,
 * started dialog activities and FINISH_ALL broadcasts. Settings are toggled per test to show each
 * screening rule acting only with its setting on. Waiting moves the main looper's clock forward,
 * which is how the delayed dialog is reached.
 */
package com.brisavel.callnumberinterceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Calls reach the app as Android delivers them: the PHONE_STATE broadcast starts CallReceiver,
 * then the phone's call state changes.
 */
public class CallScreeningTest extends AppTestCase {

    private ShadowTelephonyManager telephony;
    private ShadowNotificationManager notifications;

    // The device's contacts: one contact, 600000004.
    public static class ContactsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getLastPathSegment().equals("600000004")) {
                cursor.addRow(new Object[]{1, "Ana"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void phoneStateBroadcast() {
        // Registered under ContactsContract.AUTHORITY so the app's contact lookups reach this
        // stub.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // This broadcast makes CallReceiver register its listener; any call state set before it
        // would go unheard.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void ring(String number) {
        // Ringing carries the incoming number to the listener.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
    }

    private void hangUp() {
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    private void waitSeconds(double seconds) {
        // idleFor advances the main looper's clock and runs tasks due in that span; for example,
        // 2.9 seconds becomes 2900 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    private long finishAllBroadcasts() {
        // Counts every FINISH_ALL sent since the test began, not only new ones.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> FINISH_ALL.equals(i.getAction())).count();
    }

    // The number of the dialog started by now, or null when none was.
    private String dialogNumber() {
        // getNextStartedActivity consumes the intent, so a later call returns the next start or
        // null.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        assertEquals(CallDialogActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("incoming_number");
    }

    private int storedNumbers() {
        return db.fetchAllNumbers().getCount();
    }

    @Test
    public void serviceOffOnlyPostsTheBlockingDisabledNotification() {
        settings.putBoolean(SettingsActivity.SETTING_CONNECT, false);

        ring("600111222");
        waitSeconds(3);

        assertEquals(1, notifications.size());
        assertEquals("Call from 600111222: blocking is disabled", notificationText("600111222"));
        // With the service off, the caller is not recorded.
        assertEquals(0, storedNumbers());
        assertNull(dialogNumber());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void blackListedAndPrivateNumbersAreSilenced() {
        settings.putBoolean(SettingsActivity.SETTING_MODE, true);
        settings.putBoolean(SettingsActivity.SETTING_PRIVATE, true);
        db.createNumber("600000001", "", "b", 1L);
        db.createNumber("600000002", "", "n", 2L);

        ring("600000001");
        assertTrue(ringMuted());
        assertEquals("Call from 600000001 blocked", notificationText("600000001"));
        hangUp();
        // Hanging up restores the ring muted for the blocked call.
        assertFalse(ringMuted());

        ring("-2");
        assertTrue(ringMuted());
        // This caller's notification is looked up by the Private number label instead of by the
        // number.
        assertEquals("Call from Private number blocked", notificationText("Private number"));
        hangUp();

        waitSeconds(3);
        assertNull(dialogNumber());
        // Blocked calls add no rows; only the two created ones remain.
        assertEquals(2, storedNumbers());
        assertEquals(2, notifications.size());

        settings.putBoolean(SettingsActivity.SETTING_NOTIFICATIONS, false);
        db.createNumber("600000007", "", "b", 3L);
        ring("600000007");
        assertTrue(ringMuted());
        // With notifications off, the call is still silenced but nothing new is posted.
        assertEquals(2, notifications.size());
    }

    @Test
    public void blockingRulesOnlyApplyWithTheirSettingsOn() {
        settings.putBoolean(SettingsActivity.SETTING_MODE, true);
        settings.putBoolean(SettingsActivity.SETTING_BLACKLIST, false);
        db.createNumber("600000001", "", "b", 1L);

        ring("600000001");
        // With the black list setting off, a black-listed number rings and gets the dialog like
        // any other.
        assertFalse(ringMuted());
        waitSeconds(3);
        assertEquals("600000001", dialogNumber());
        hangUp();

        // With the private setting off, a private number is recorded like any unknown one.
        ring("-1");
        assertFalse(ringMuted());
        waitSeconds(3);
        assertEquals("-1", dialogNumber());
        // The caller is stored in mode n.
        assertEquals("n", mode("-1"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void whiteListedNumbersAndContactsRingUntouched() {
        settings.putBoolean(SettingsActivity.SETTING_MODE, true);
        db.createNumber("600000003", "", "w", 1L);

        ring("600000003");
        // The second ring follows without a hang-up, moving straight from one caller to the next.
        ring("600000004");
        waitSeconds(3);

        assertFalse(ringMuted());
        // Only the created row is stored; neither caller adds one.
        assertEquals(1, storedNumbers());
        assertEquals(0, notifications.size());
        assertNull(dialogNumber());
        assertNull(ShadowToast.getLatestToast());
        // Untouched calls send no FINISH_ALL.
        assertEquals(0L, finishAllBroadcasts());
    }

    @Test
    public void whiteListAndContactsOnlyCountWithTheirSettingsOn() {
        settings.putBoolean(SettingsActivity.SETTING_WHITELIST, false);
        settings.putBoolean(SettingsActivity.SETTING_CONTACTS, false);
        db.createNumber("600000003", "", "w", 1L);

        ring("600000003");
        waitSeconds(3);
        assertEquals("600000003", dialogNumber());
        hangUp();

        ring("600000004");
        waitSeconds(3);
        assertEquals("600000004", dialogNumber());
        // The contact is now recorded as an unknown caller in mode n, while the white-listed row
        // keeps w.
        assertEquals("n", mode("600000004"));
        assertEquals("w", mode("600000003"));
    }

    @Test
    public void unknownCallerIsRecordedAndShownInTheDialogAfterThreeSeconds() {
        ring("600000005");

        // The row is written as soon as the phone rings, before any wait.
        assertEquals("n", mode("600000005"));
        assertEquals("", comment("600000005"));
        assertEquals("Incoming call: 600000005", text(ShadowToast.getLatestToast().getView(), R.id.text));
        // Ringing sends one FINISH_ALL to close screens already open.
        assertEquals(1L, finishAllBroadcasts());

        // 2.9 s, then 0.1 s more: the dialog starts at 3 s, not before.
        waitSeconds(2.9);
        assertNull(dialogNumber());
        waitSeconds(0.1);
        assertEquals("600000005", dialogNumber());
        hangUp();

        ring("600000005");
        hangUp();
        // A second ring from a stored number adds no row.
        assertEquals(1, storedNumbers());
    }

    @Test
    public void answeredOrEndedCallCancelsTheDialogUnmutesAndClosesScreens() {
        audio.setStreamMute(AudioManager.STREAM_RING, true);

        ring("600000005");
        // Answering before 3 s cancels the pending dialog.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        waitSeconds(3);

        assertNull(dialogNumber());
        assertFalse(ringMuted());
        // Two FINISH_ALL broadcasts: one from ringing, one from answering.
        assertEquals(2L, finishAllBroadcasts());

        // With both mute settings off the ring is left as it is.
        settings.putBoolean(SettingsActivity.SETTING_SEARCH_SILENCE, false);
        audio.setStreamMute(AudioManager.STREAM_RING, true);
        ring("600000006");
        hangUp();
        // Hanging up before 3 s also leaves no dialog.
        waitSeconds(3);
        assertNull(dialogNumber());
        assertTrue(ringMuted());
    }
}
