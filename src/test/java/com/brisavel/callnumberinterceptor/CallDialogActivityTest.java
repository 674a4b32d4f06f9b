/*
 * Tests CallDialogActivity by starting it with an incoming_number extra and acting on the latest
 * AlertDialog. A local receiver counts the list-reload broadcasts the dialog sends when it closes.
 * The cases cover the shown number and comment, the white list checkbox, the search button, the
 * two ways to close, and the cases where it closes at once.
 */
package com.brisavel.callnumberinterceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CallDialogActivityTest extends AppTestCase {

    /**
     * JUnit makes a new instance for every test, so the count starts at zero each time.
     */
    private int updates;

    @Before
    public void countListReloads() {
        // Two fixtures: 600000005 with an empty comment in mode n, and 600000006 commented Bank on
        // the black list.
        db.createNumber("600000005", "", "n", 1L);
        db.createNumber("600000006", "Bank", "b", 2L);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates++;
            }
        }, new IntentFilter(ListNumbersCursorAdapter.UPDATE_DB));
    }

    private CallDialogActivity open(String number) {
        Intent intent = new Intent(app, CallDialogActivity.class);
        if (number != null) {
            intent.putExtra("incoming_number", number);
        }
        // setup() runs create, start and resume, so the dialog is already showing when this
        // returns.
        return Robolectric.buildActivity(CallDialogActivity.class, intent).setup().get();
    }

    private static View content() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    @Test
    public void showsTheNumberAndCommentAndTheCheckboxWhiteListsUntilUnchecked() {
        open("600000005");
        assertEquals("600000005", text(content(), R.id.number));
        // An empty stored comment is shown as the text No comment.
        assertEquals("No comment", text(content(), R.id.comment));

        open("600000006");
        assertEquals("Bank", text(content(), R.id.comment));
        CheckBox checkBox = (CheckBox) content().findViewById(R.id.checkbox);
        // The first click moves the number from b to w; the second returns it to its earlier mode
        // b, not to n, and the other row stays n.
        checkBox.performClick();
        assertEquals("w", mode("600000006"));
        checkBox.performClick();
        assertEquals("b", mode("600000006"));
        assertEquals("n", mode("600000005"));
    }

    @Test
    public void searchMutesTheRingAndOpensTheNumberScreen() {
        CallDialogActivity activity = open("600000006");

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling delivers the reload broadcast before it is counted.
        idle();

        assertTrue(ringMuted());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallNumberActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("600000006", started.getStringExtra(CallNumberActivity.NUMBER));
        assertTrue(activity.isFinishing());
        // Exactly one reload, sent by the dialog as it closes.
        assertEquals(1, updates);
    }

    @Test
    public void okAndCancelCloseAndReloadTheLists() {
        CallDialogActivity activity = open("600000005");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(dialog.isShowing());

        activity = open("600000006");
        // cancel() stands for back or a touch outside; it should close like the negative button
        // and start no other screen.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(activity.isFinishing());
        // Two reloads, one from each closed dialog.
        assertEquals(2, updates);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void closesAtOnceWithoutANumberWithTheServiceOffAndOnFinishAll() {
        // With no incoming_number extra, the activity finishes during setup.
        assertTrue(open(null).isFinishing());

        CallDialogActivity activity = open("600000005");
        sendFinishAll();
        assertTrue(activity.isFinishing());

        // With the service setting off, even a stored number closes the dialog at once.
        settings.putBoolean(SettingsActivity.SETTING_CONNECT, false);
        assertTrue(open("600000005").isFinishing());
    }
}
