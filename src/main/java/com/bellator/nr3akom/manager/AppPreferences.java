package com.bellator.nr3akom.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the app's shared preferences. A key that was never saved reads as "0".
 */
public class AppPreferences {
    private static final String PREFS_NAME = "nr3akom";

    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, "0");
    }

    public static void saveString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
