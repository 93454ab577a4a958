/*
 * Static wrappers around one SharedPreferences file named "settings", which is opened with mode 0
 * on every call. Getters check contains first and fall back to 0, 0f, null or false when the key
 * is absent. Setters change one key each and use apply, which updates the in-memory values at once
 * and writes to disk in the background.
 */
package veltanor.alexey.pribcess_multi_race.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {

    private static final String globalName = "settings";

    /**
     * Returns 0 both for a stored 0 and for a missing key, so use getIntOrNull to tell them apart.
     * contains checks only that the key exists, not its type, so a key stored as another type
     * makes getInt throw ClassCastException.
     */
    public static int getInt(String key, Context context) {
        int res = 0;
        SharedPreferences settings = context.getSharedPreferences(globalName, 0);
        if (settings.contains(key)) {
            res = settings.getInt(key, 0);
        }
        return res;
    }

    /**
     * Returns null only when the key is absent; otherwise it returns the stored int, boxed.
     */
    public static Integer getIntOrNull(String key, Context context) {
        SharedPreferences settings = context.getSharedPreferences(globalName, 0);
        if (settings.contains(key)) {
            return settings.getInt(key, 0);
        } else
            return null;
    }

    public static String getString(String key, Context context) {
        String res = null;
        SharedPreferences settings = context.getSharedPreferences(globalName, 0);
        if (settings.contains(key)) {
            res = settings.getString(key, res);
        }
        return res;
    }

    public static float getFloat(String key, Context context) {
        float res = 0;
        SharedPreferences settings = context.getSharedPreferences(globalName, 0);
        if (settings.contains(key)) {
            res = settings.getFloat(key, res);
        }
        return res;
    }

    /**
     * The return type is boxed, but this never returns null: a missing key gives false.
     */
    public static Boolean getBoolean(String key, Context context) {
        SharedPreferences settings = context.getSharedPreferences(globalName, 0);
        if (settings.contains(key)) {
            return settings.getBoolean(key, false);
        }
        return false;
    }

    public static void putBoolean(String key, Context context, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(globalName, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putString(String key, Context context, String value) {
        SharedPreferences settings = context.getSharedPreferences(globalName, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * apply returns before the disk write finishes, so a read made right after this sees the new
     * value while a process crash can still lose it.
     */
    public static void putInt(String key, Context context, int value) {
        SharedPreferences settings = context.getSharedPreferences(globalName, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putFloat(String key, Context context, float value) {
        SharedPreferences settings = context.getSharedPreferences(globalName, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

}
