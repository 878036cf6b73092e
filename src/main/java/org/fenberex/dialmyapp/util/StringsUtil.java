package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class StringsUtil {

    /**
     * Resolves a string resource in the given language (a language code such as "en" or "he", as
     * the maps extras carry it), whatever the device language is.
     */
    public static String getStringByLocale(Context context, int resId, String locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(locale));
        return context.createConfigurationContext(configuration).getResources().getString(resId);
    }
}
