/*
 * Holds the supported languages and applies a chosen locale to both the JVM default and the given
 * context's resources.
 */
package fr.braratec.printoid.wearlibrary.tool;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * Switches the interface language of the app.
 */
public final class LocaleTool
{
    /**
     * The phone sends the ordinal and the watch stores it, so the order must not change.
     */
    public enum Language
    {
        ENGLISH(Locale.ENGLISH),
        FRENCH(Locale.FRENCH);

        private final Locale mLocale;

        Language(Locale locale)
        {
            mLocale = locale;
        }

        public Locale getLocale()
        {
            return mLocale;
        }
    }

    private LocaleTool()
    {
    }

    @SuppressWarnings("deprecation")
    public static void updateLocale(@NonNull Context context, @NonNull Locale locale)
    {
        // The default locale also governs formatting done outside resources.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        // Works on a copy so the live configuration changes only through updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // Only resources read after this call use the new language; views already showing text
        // keep it.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
