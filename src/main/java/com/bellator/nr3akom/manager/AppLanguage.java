package com.bellator.nr3akom.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The app's language code ("ar" or "en"), kept under the "lang" preference; "ar" until one is saved.
 */
public class AppLanguage {

    public static String getLanguage(Context context) {
        String lang = AppPreferences.getString(context, "lang");
        if (TextUtils.equals(lang, "0")) {
            return "ar";
        }
        return lang;
    }

    /**
     * Applies the app's language to the activity's resources; call it before setContentView.
     */
    public static void setContentLang(Activity activity) {
        Locale locale = new Locale(getLanguage(activity));
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
