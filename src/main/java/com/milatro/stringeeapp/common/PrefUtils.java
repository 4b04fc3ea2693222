package com.milatro.stringeeapp.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file; a key that was never written reads as
 * the default the caller passes.
 */
public class PrefUtils {
    private static final String PREFS_NAME = "com.milatro.milatro_app";
    private final SharedPreferences preferences;

    private PrefUtils(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The framework caches the SharedPreferences per name, so every instance reads and writes the
     * same values.
     */
    public static PrefUtils getInstance(Context context) {
        return new PrefUtils(context);
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    /**
     * A null value removes the key, so a later read gives the caller's default.
     */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void clearData() {
        preferences.edit().clear().apply();
    }
}
