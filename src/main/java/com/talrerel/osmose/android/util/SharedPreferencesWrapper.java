/*
 * Implements SharedPreferences by passing each call unchanged to the default shared preferences,
 * fetched once in the constructor. Reads, edits and change listeners all act on that one store.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.Set;

/**
 * The application preferences read and written by {@link AppPreferences}: the default shared
 * preferences of the application context.
 */
final class SharedPreferencesWrapper implements SharedPreferences {
    private final SharedPreferences preferences;

    SharedPreferencesWrapper(final Context context) {
        // The default preferences file is named after the package, so any context of the app gives
        // the same store.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    @Override
    public String getString(final String key, final String defValue) {
        // Returns defValue only when the key is absent; a key stored with another type makes the
        // underlying getter throw ClassCastException, and the same holds for the other typed
        // getters.
        return preferences.getString(key, defValue);
    }

    @Override
    public Set<String> getStringSet(final String key, final Set<String> defValues) {
        return preferences.getStringSet(key, defValues);
    }

    @Override
    public int getInt(final String key, final int defValue) {
        return preferences.getInt(key, defValue);
    }

    @Override
    public long getLong(final String key, final long defValue) {
        return preferences.getLong(key, defValue);
    }

    @Override
    public float getFloat(final String key, final float defValue) {
        return preferences.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(final String key, final boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(final String key) {
        return preferences.contains(key);
    }

    @Override
    public Editor edit() {
        // Changes made through the returned editor are seen by these getters only after the
        // editor's commit or apply.
        return preferences.edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        // The platform holds these listeners weakly, so the caller must keep its own reference or
        // the listener can stop being called.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
