/*
 * Base for the Robolectric tests. Before each test it resets static singletons by reflection,
 * applies the default settings, opens the numbers database and records the starting network so
 * tests can go offline and back. Helpers let subclasses read the ring mute state, a number's
 * stored comment and mode, and posted notification text, and reach the pages, list rows and row
 * icons of the screens they build. idle() runs the main looper's queued work so assertions see the
 * effects of broadcasts and page changes.
 */
package com.brisavel.callnumberinterceptor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brisavel.frameworkapps.ConfigurationManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test gets a new application: the app's process-wide singletons, which Robolectric keeps
 * between tests, are dropped, and the settings start at their defaults.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * The broadcast action that tests send, or count, to check that the app's open screens are
     * told to close.
     */
    protected static final String FINISH_ALL =
            "com.brisavel.callnumberinterceptor.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";

    protected Application app;
    protected ConfigurationManager settings;
    protected NumbersDbAdapter db;
    protected AudioManager audio;
    private NetworkInfo network;

    @Before
    public void newApplication() throws Exception {
        // The old adapter is closed before its static is cleared, so the next getInstance opens a
        // new database for this test's application instead of reusing the previous one.
        NumbersDbAdapter oldDb = (NumbersDbAdapter) clearStatic(NumbersDbAdapter.class, "DB_ADAPTER");
        if (oldDb != null) {
            oldDb.close();
        }
        // Without this, CallReceiver would find its listener already set and never register with
        // this test's TelephonyManager, so no call state would reach the app.
        clearStatic(CallReceiver.class, "phoneStateListener");
        // Drops the LocalBroadcastManager singleton so receivers registered in earlier tests no
        // longer get this test's broadcasts.
        clearStatic(LocalBroadcastManager.class, "mInstance");

        app = RuntimeEnvironment.getApplication();
        settings = new ConfigurationManager(app, SettingsActivity.class.getName());
        // Every test starts from the app defaults and overrides only the keys it tests.
        SettingsActivity.setDefaultSettings(settings);
        db = NumbersDbAdapter.getInstance(app);
        // Saved while the default network is active, so setOnline(true) can restore exactly that
        // network.
        network = connectivity().getActiveNetworkInfo();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    protected void setOnline(boolean online) {
        // A null active network is what offline looks like to connectivity checks.
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    protected boolean ringMuted() {
        return audio.isStreamMute(AudioManager.STREAM_RING);
    }

    protected String mode(String number) {
        // Reads column 2 of the row fetchNumber returns; the tests store 'n', 'b' or 'w' there as
        // the number's mode, and comment() reads column 1.
        return db.fetchNumber(number).getString(2);
    }

    protected String comment(String number) {
        return db.fetchNumber(number).getString(1);
    }

    protected String notificationText(String number) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Finds the notification posted with id number.hashCode(). For a private caller, the tests
        // pass the label text instead of a number.
        return shadowOf(manager).getNotification(number.hashCode()).extras
                .getCharSequence(android.app.Notification.EXTRA_TEXT).toString();
    }

    protected void sendFinishAll() {
        app.sendBroadcast(new Intent(FINISH_ALL));
        // Idling delivers the broadcast to registered receivers before the caller asserts.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The main screen as the launcher opens it, on the white list tab, so that all three lists are made.
    protected static MainActivity startMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(MainPagerAdapter.WHITE_LIST);
        idle();
        return activity;
    }

    /**
     * Walks every fragment the support manager holds, which includes off-screen pages the pager
     * keeps. It returns the view of the first fragment of the type, and throws naming the type
     * when none is there.
     */
    protected static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    protected static ListView list(MainActivity activity, Class<? extends Fragment> tab) {
        return (ListView) page(activity, tab).findViewById(android.R.id.list);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static View row(ListView list, int position) {
        // No convertView is passed, so the adapter builds a new row from its current data instead
        // of returning what is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    // The list icon left of the number in a row or the edit tab.
    protected static Integer icon(View view) {
        Drawable left = ((TextView) view.findViewById(R.id.number)).getCompoundDrawables()[0];
        // Index 0 of getCompoundDrawables is the left drawable. The shadow reports the resource it
        // came from, so tests compare against R.drawable ids; with no icon the result is null.
        return left == null ? null : shadowOf(left).getCreatedFromResId();
    }

    protected static List<String> numbers(ListView list) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            numbers.add(text(row(list, i), R.id.number));
        }
        return numbers;
    }

    /**
     * Reads a private static field by reflection, sets it to null and returns the old value. A
     * misspelled name throws NoSuchFieldException and fails the setup.
     */
    private static Object clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }
}
