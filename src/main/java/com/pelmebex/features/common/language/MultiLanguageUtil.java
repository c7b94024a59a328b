package com.pelmebex.features.common.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Applies the language chosen in the app settings. The choice is a LanguageType code kept in the
 * "app_info" preferences (CommSharedUtil) under SAVE_LANGUAGE; a missing value reads as
 * LANGUAGE_FOLLOW_SYSTEM.
 */
public class MultiLanguageUtil {

    public static final String SAVE_LANGUAGE = "save_language";

    /**
     * Returns a context whose resources use the chosen language. From API 24 this is a new
     * configuration context; below it the given context's resources are updated in place and the
     * same context is returned.
     */
    public static Context attachBaseContext(Context context) {
        Locale locale = getLanguageLocale(context);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            configuration.setLocales(new LocaleList(locale));
            return context.createConfigurationContext(configuration);
        }
        configuration.setLocale(locale);
        DisplayMetrics dm = resources.getDisplayMetrics();
        resources.updateConfiguration(configuration, dm);
        return context;
    }

    /**
     * Updates the application's own resources, which strings read through the application
     * context (toasts, notifications) come from.
     */
    public static void setApplicationLanguage(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        Locale locale = getLanguageLocale(context);
        configuration.setLocale(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(locale));
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Stores the choice and applies it to the application resources. Screens take it over when
     * they are created again.
     */
    public static void updateLanguage(Context context, int languageType) {
        CommSharedUtil.getInstance(context).putInt(SAVE_LANGUAGE, languageType);
        setApplicationLanguage(context);
    }

    public static int getLanguageType(Context context) {
        return CommSharedUtil.getInstance(context).getInt(SAVE_LANGUAGE);
    }

    public static Locale getLanguageLocale(Context context) {
        int languageType = getLanguageType(context);
        if (languageType == LanguageType.LANGUAGE_EN) {
            return Locale.ENGLISH;
        } else if (languageType == LanguageType.LANGUAGE_CHINESE_SIMPLIFIED) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (languageType == LanguageType.LANGUAGE_CHINESE_TRADITIONAL) {
            return Locale.TRADITIONAL_CHINESE;
        }
        return getSystemLocale();
    }

    /**
     * The device language, read from the system configuration, which the app's own settings
     * never change.
     */
    private static Locale getSystemLocale() {
        Configuration configuration = Resources.getSystem().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }
}
