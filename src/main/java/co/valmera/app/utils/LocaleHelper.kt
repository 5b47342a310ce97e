package co.valmera.app.utils

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

/**
 * Switches the app's language: setLocale makes a language and country the default and applies
 * them to the given context's resources; onAttach applies the saved choice (LocalePrefs) to a
 * context, for an activity's attachBaseContext.
 */
object LocaleHelper {

    /**
     * Makes language (for example "hi") and country (for example "IN") the default locale and
     * updates the context's configuration; returns a context whose resources use it. A blank
     * language keeps the current default.
     */
    @JvmStatic
    @JvmOverloads
    fun setLocale(context: Context, language: String?, country: String? = null): Context {
        val locale = toLocale(language, country) ?: return context
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        return context.createConfigurationContext(configuration)
    }

    /** The context with the saved language and country applied, or the context itself when none are saved. */
    @JvmStatic
    fun onAttach(context: Context): Context {
        val prefs = LocalePrefs(context)
        return setLocale(context, prefs.getLanguage(), prefs.getCountry())
    }

    /** The language the context's resources use, for example "en". */
    @JvmStatic
    fun getLanguage(context: Context): String {
        val configuration = context.resources.configuration
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) configuration.locales[0]
        else @Suppress("DEPRECATION") configuration.locale
        return locale?.language ?: Locale.getDefault().language
    }

    /** "hi" and "in" give hi_IN; a blank country gives the bare language; a blank language gives null. */
    @JvmStatic
    fun toLocale(language: String?, country: String?): Locale? {
        val lang = language?.trim()?.lowercase(Locale.ROOT)
        if (lang.isNullOrEmpty()) return null
        val ctry = country?.trim()?.uppercase(Locale.ROOT)
        return if (ctry.isNullOrEmpty()) Locale(lang) else Locale(lang, ctry)
    }
}
