/*
 * Wraps one private SharedPreferences file with string and boolean overloads, each opening the
 * file through the given context. Writes use apply, so they return before reaching disk, but later
 * reads already see the new value.
 */
package elnotix.virtualapp.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's shared preferences.
 */
public class PreferenceUtils {
    private static final String PREFS_NAME = "elnotix.virtualapp.prefs";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveToPrefs(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void saveToPrefs(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * If the key was stored as a boolean, SharedPreferences throws ClassCastException here rather
     * than returning the default.
     */
    public static String getFromPrefs(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static boolean getFromPrefs(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }
}
