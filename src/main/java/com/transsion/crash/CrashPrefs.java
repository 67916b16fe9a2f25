/*
 * Thin wrappers around one private SharedPreferences file shared by the whole crash package, which
 * holds the logs, timestamps and device values the other classes read and write. Each setter opens
 * its own editor and saves through EditorApplier, so every put or remove is saved on its own.
 * Getters return the given default when the key is absent.
 */
package com.transsion.crash;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences helper.
 */
public class CrashPrefs {

    /**
     * The value is replaced whole, which is how the log arrays are rewritten after each append or
     * merge.
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("transacme_crash",
                Context.MODE_PRIVATE).edit();
        prefs.putString(key, value);
        EditorApplier.applyEditor(prefs);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("transacme_crash",
                Context.MODE_PRIVATE).edit();
        prefs.putInt(key, value);
        EditorApplier.applyEditor(prefs);
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("transacme_crash",
                Context.MODE_PRIVATE).edit();
        prefs.putLong(key, value);
        EditorApplier.applyEditor(prefs);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("transacme_crash",
                Context.MODE_PRIVATE).edit();
        prefs.putBoolean(key, value);
        EditorApplier.applyEditor(prefs);
    }

    /**
     * If the key holds a value of another type, SharedPreferences throws ClassCastException
     * instead of returning the default.
     */
    public static String getString2(Context context, String key, String defValue) {
        SharedPreferences prefs = context.getSharedPreferences("transacme_crash",
                Context.MODE_PRIVATE);
        return prefs.getString(key, defValue);
    }

    public static int getInt2(Context context, String key, int defValue) {
        SharedPreferences prefs = context.getSharedPreferences("transacme_crash",
                Context.MODE_PRIVATE);
        return prefs.getInt(key, defValue);
    }

    public static long getLong2(Context context, String key, long defValue) {
        SharedPreferences prefs = context.getSharedPreferences("transacme_crash",
                Context.MODE_PRIVATE);
        return prefs.getLong(key, defValue);
    }

    public static boolean getBoolean2(Context context, String key, boolean defValue) {
        SharedPreferences prefs = context.getSharedPreferences("transacme_crash",
                Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Removing a key that was never set leaves the stored values unchanged.
     */
    public static void remove(Context context, String key) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("transacme_crash",
                Context.MODE_PRIVATE).edit();
        prefs.remove(key);
        EditorApplier.applyEditor(prefs);
    }
}
