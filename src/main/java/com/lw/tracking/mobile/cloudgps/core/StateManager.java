/*
 * Small key-value helpers over two separate stores. Typed getters and setters read and write the
 * app's default SharedPreferences and return 0, 0f, "" or false for a missing key. Each write goes
 * through apply(), which updates memory at once and saves to disk in the background. The last two
 * methods keep named strings as StateManagerStringEntry rows in the default Realm, so
 * getString(key, ctx) does not see a name set there and deleteKeys does not remove it.
 */
package com.lw.tracking.mobile.cloudgps.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.realm.Realm;

public class StateManager {

    public static long getLong(String key, Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getLong(key, 0);
    }

    public static void putLong(String key, long value, Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static int getInt(String key, Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getInt(key, 0);
    }

    /**
     * Same as getInt(key, ctx), but the caller picks the value returned when the key is absent.
     */
    public static int getInt(String key, int default_value, Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getInt(key, default_value);
    }

    public static void putInt(String key, int value, Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static String getString(String key, Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getString(key, "");
    }

    /**
     * Overwrites any earlier value under key; callers read it back with getString(key, ctx).
     */
    public static void putString(String key, String value, Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static boolean getBoolean(String key, Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value, Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static float getFloat(String key, Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPref.getFloat(key, 0f);
    }

    public static void putFloat(String key, float value, Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * Removes every preference written by the put methods above, along with any other key in that
     * default file.
     */
    public static void deleteKeys(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.clear();
        editor.apply();
    }

    /**
     * insertOrUpdate replaces a row whose name already exists, so storing the same name twice
     * keeps only the later value.
     */
    public static void putString(StateManagerStringEntry entry) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(entry);
            }
        });
        realm.close();
    }

    /**
     * Returns "" when no row has this name. The value is read before the finally block closes the
     * Realm, since a managed row cannot be read after its Realm is closed.
     */
    public static String getString(String name) {
        Realm realm = Realm.getDefaultInstance();
        try {
            StateManagerStringEntry value = realm.where(StateManagerStringEntry.class).equalTo("name", name).findFirst();
            if (value == null)
                return "";

            return value.realmGet$value();
        } finally {
            realm.close();
        }
    }



}
