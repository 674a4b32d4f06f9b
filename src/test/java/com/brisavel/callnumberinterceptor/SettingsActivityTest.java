/*
 * Opens SettingsActivity through Robolectric and checks that its switches mirror the stored
 * settings. Defaults are written on the first open, and every click is stored at once. A
 * connect/disconnect pair enables or disables all the options, and that state holds across a
 * reopen. Up, back and a finish-all signal each close the screen.
 */
package com.brisavel.callnumberinterceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CompoundButton;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTestCase {

    /**
     * These are the options that going offline must disable; the connect, disconnect, enable and
     * disable views are not among them.
     */
    private static final int[] OPTIONS = {R.id.setting_blacklist, R.id.setting_whitelist,
            R.id.setting_contacts, R.id.setting_private, R.id.setting_silence, R.id.setting_hangup,
            R.id.setting_notifications, R.id.setting_search_silence};

    private SettingsActivity open() {
        // setup() takes the activity through creation and resume, so each call gives a fresh
        // instance that reads the stored settings again.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static CompoundButton option(SettingsActivity activity, int id) {
        return (CompoundButton) activity.findViewById(id);
    }

    @Test
    public void firstOpenWritesTheDefaultsAndEveryChangeIsStoredAtOnce() {
        // Clearing the preferences file named after SettingsActivity makes this a first open, so
        // the values read next are the ones the activity stored itself: connect on, private off,
        // hang up checked.
        app.getSharedPreferences(SettingsActivity.class.getName(), 0).edit().clear().commit();

        SettingsActivity activity = open();
        assertTrue(settings.getBoolean(SettingsActivity.SETTING_CONNECT));
        assertFalse(settings.getBoolean(SettingsActivity.SETTING_PRIVATE));
        assertTrue(option(activity, R.id.setting_hangup).isChecked());

        option(activity, R.id.setting_private).performClick();
        assertTrue(settings.getBoolean(SettingsActivity.SETTING_PRIVATE));
        option(activity, R.id.setting_silence).performClick();
        // The silence switch is stored as SETTING_MODE being true.
        assertTrue(settings.getBoolean(SettingsActivity.SETTING_MODE));

        // A fresh instance shows silence checked, so the switch state is read back from storage.
        assertTrue(option(open(), R.id.setting_silence).isChecked());
    }

    @Test
    public void serviceOffDisablesEveryOption() {
        SettingsActivity activity = open();
        assertTrue(activity.findViewById(R.id.setting_enable).isShown());

        // Disconnecting stores SETTING_CONNECT as false and disables every option. It swaps the
        // shown setting_enable view for setting_disable, but keeps each option's stored value, so
        // SETTING_BLACKLIST stays true.
        option(activity, R.id.setting_disconnect).performClick();

        assertFalse(settings.getBoolean(SettingsActivity.SETTING_CONNECT));
        for (int id : OPTIONS) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        assertTrue(activity.findViewById(R.id.setting_disable).isShown());
        assertFalse(activity.findViewById(R.id.setting_enable).isShown());
        assertTrue(settings.getBoolean(SettingsActivity.SETTING_BLACKLIST));

        activity = open();
        // A reopened screen starts with its options disabled, so the off state is read back on
        // open, and connect enables them again.
        assertFalse(activity.findViewById(R.id.setting_blacklist).isEnabled());
        option(activity, R.id.setting_connect).performClick();
        assertTrue(activity.findViewById(R.id.setting_blacklist).isEnabled());
    }

    @Test
    public void upBackAndFinishAllCloseIt() {
        SettingsActivity activity = open();
        // android.R.id.home is the action bar's up item.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());

        activity = open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = open();
        sendFinishAll();
        assertTrue(activity.isFinishing());
    }
}
