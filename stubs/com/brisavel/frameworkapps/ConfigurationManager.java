/*
 * Stand-in for ConfigurationManager of the maker's own framework library, which is not
 * available: a named set of settings kept in the app's SharedPreferences.
 */
package com.brisavel.frameworkapps;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigurationManager {

    private final SharedPreferences preferences;

    public ConfigurationManager(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * A key never stored reads as false.
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Saved at once, so the next reader, in any screen or the call listener, sees it.
     */
    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
}
