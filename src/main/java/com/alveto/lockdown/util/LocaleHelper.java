/*
 * Picks the app language from the stored "LANGUAGE" preference and returns a Context whose
 * resources use it. When nothing is stored, the device language is used if it appears in
 * R.array.value_language_list, otherwise "en". On API 24 and later a new configuration context is
 * created; older versions update the given context's resources in place. A display label for the
 * current code is looked up through two parallel string arrays.
 */
package com.alveto.lockdown.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.alveto.lockdown.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

public final class LocaleHelper {

     public static final LocaleHelper INSTANCE = new LocaleHelper();

     private LocaleHelper() {
     }

     public final Context wrapContext(Context context) {
         // wrapContextWithLanguage saves the language again, so the first call stores the computed
         // default and later calls read it back.
         String language = this.getSavedLanguage(context);
         return this.wrapContextWithLanguage(context, language);
     }

     public final String getSavedLanguage(Context context) {
         return LockdownSettings.INSTANCE.getStringPref(context, "LANGUAGE", this.getDefaultLanguage(context));
     }

     public final Context wrapContextWithLanguage(Context context, String language) {
        // Saving comes before applying on both paths, so the preference holds the language
        // whichever API branch runs.
        this.saveLanguage(context, language);
        // API 24+ uses a configuration context, older versions update the resources in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return this.wrapContextApi24(context, language);
        }
        return this.updateConfigurationLegacy(context, language);
    }

     // For API 24+
     private final Context wrapContextApi24(Context context, String language) {
        Locale locale = new Locale(language);
        // Changes the process-wide default, so a later getDefaultLanguage call reads this
        // language, for example "de" after switching to German.
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        // Callers must use the returned context; that is where the new configuration takes effect
        // on this path.
        return context.createConfigurationContext(config);
    }

     // For API < 24
     private final Context updateConfigurationLegacy(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        configuration.setLayoutDirection(locale);
        // The given context's resources are changed directly, so returning the same context is
        // enough.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    // Get default displayed language code for this app
    private final String getDefaultLanguage(Context context) {
        String language = Locale.getDefault().getLanguage();
        String[] languages = context.getResources().getStringArray(R.array.value_language_list);
        // Only the bare language part is compared, for example a device in "fr" gets "fr" if the
        // list holds it and "en" otherwise; an entry with a region suffix would never match.
        if (Arrays.asList(languages).contains(language)) {
            return language;
        }
        return "en";
    }

     private final String getLanguageLabel(Context context, String languageCode) {
        String[] languages = context.getResources().getStringArray(R.array.value_language_list);
        String[] languageLabels = context.getResources().getStringArray(R.array.label_language_list);
        String label = "";
        // The arrays are matched by index and the loop does not stop early, so the last matching
        // entry wins and an unknown code yields ""; the labels array must be at least as long as
        // the codes array.
        for (int i = 0; i < languages.length; i++) {
            if (Objects.equals(languages[i], languageCode)) {
                label = languageLabels[i];
            }
        }
        return label;
    }

     // Save the language in the preferences
     private final void saveLanguage(Context context, String language) {
        LockdownSettings.INSTANCE.saveStringPref(context, "LANGUAGE", language);
    }

     public final String getCurrentLanguageLabel(Context context) {
        String languageCode = this.getSavedLanguage(context);
        return this.getLanguageLabel(context, languageCode);
    }
}
