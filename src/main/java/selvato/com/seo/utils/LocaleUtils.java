/*
 * Keeps an app-chosen locale in a static field and applies it by platform version. From API 17 it
 * is set as an override configuration on a wrapper; below API 17 it updates the application's base
 * resources. Neither path does anything until setLocale has stored a non-null locale.
 */
package selvato.com.seo.utils;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.util.Locale;

public class LocaleUtils
{
    private static Locale sLocale;

    public static void setLocale(Locale locale)
    {
        // Null clears the stored locale but leaves the JVM default as it was.
        sLocale = locale;
        if (sLocale != null) {
            Locale.setDefault(sLocale);
            Log.d("SET LOCALE", "SET LOCALE");
        }
    }

    /**
     * Returns the JVM default, which can differ from the stored locale if the default was changed
     * elsewhere.
     */
    public static Locale getLocale()
    {
        return Locale.getDefault();
    }

    public static void updateConfig(ContextThemeWrapper wrapper)
    {
        if (sLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            Configuration configuration = new Configuration();
            configuration.setLocale(sLocale);
            // Android accepts an override only before the wrapper's resources or assets are first
            // used, so this must run early.
            wrapper.applyOverrideConfiguration(configuration);

        }
    }

    public static void updateConfig(Application app, Configuration configuration) {
        Log.d("UPDATE CONFIG CALLED", "UPDATE CONFIG CALLED");
        if (sLocale != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // A copy is changed so the configuration passed in stays untouched.
            Configuration config = new Configuration(configuration);
            // Configuration.setLocale only exists from API 17.
            config.locale = sLocale;
            Resources resources = app.getBaseContext().getResources();
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            Log.d("SHOULD UPDATE CONFIG", "SHOULD UPDATE CONFIG");
        }
    }
}
