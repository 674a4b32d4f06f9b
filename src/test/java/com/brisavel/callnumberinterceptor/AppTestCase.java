package com.brisavel.callnumberinterceptor;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import com.brisavel.frameworkapps.ConfigurationManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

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

    private static Object clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }
}
