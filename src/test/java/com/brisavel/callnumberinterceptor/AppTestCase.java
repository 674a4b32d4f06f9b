package com.brisavel.callnumberinterceptor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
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

    protected Application app;
    protected ConfigurationManager settings;
    protected NumbersDbAdapter db;

    @Before
    public void newApplication() throws Exception {
        NumbersDbAdapter oldDb = (NumbersDbAdapter) clearStatic(NumbersDbAdapter.class, "DB_ADAPTER");
        if (oldDb != null) {
            oldDb.close();
        }
        clearStatic(CallReceiver.class, "phoneStateListener");
        clearStatic(LocalBroadcastManager.class, "mInstance");

        app = RuntimeEnvironment.getApplication();
        settings = new ConfigurationManager(app, SettingsActivity.class.getName());
        SettingsActivity.setDefaultSettings(settings);
        db = NumbersDbAdapter.getInstance(app);
    }

    protected String mode(String number) {
        Cursor c = db.fetchNumber(number);
        String mode = c.getString(c.getColumnIndex(NumbersDbAdapter.KEY_MODE));
        c.close();
        return mode;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The main screen as the launcher opens it, on the white list tab, so that all three lists are
     * made.
     */
    protected static MainActivity startMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(MainPagerAdapter.WHITE_LIST);
        idle();
        return activity;
    }

    protected static ListView list(MainActivity activity, Class<? extends Fragment> tab) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return (ListView) fragment.getView().findViewById(android.R.id.list);
            }
        }
        throw new AssertionError(tab.getSimpleName() + " is not shown");
    }

    /**
     * The row the list's adapter makes for a position.
     */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static List<String> numbers(ListView list) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            numbers.add(((TextView) row(list, i).findViewById(R.id.number)).getText().toString());
        }
        return numbers;
    }

    private static Object clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }
}
