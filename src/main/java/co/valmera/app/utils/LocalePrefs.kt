package co.valmera.app.utils

import android.content.Context
import android.content.SharedPreferences

/** The app's chosen language and country ("en", "IN"), kept in their own SharedPreferences file. */
class LocalePrefs(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveLanguage(language: String?) {
        prefs.edit().putString(KEY_LANGUAGE, language).apply()
    }

    fun saveCountry(country: String?) {
        prefs.edit().putString(KEY_COUNTRY, country).apply()
    }

    /** The saved language code, or null before one was saved. */
    fun getLanguage(): String? = prefs.getString(KEY_LANGUAGE, null)

    /** The saved country code, or null before one was saved. */
    fun getCountry(): String? = prefs.getString(KEY_COUNTRY, null)

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        const val PREFS_NAME = "locale_prefs"
        const val KEY_LANGUAGE = "language"
        const val KEY_COUNTRY = "country"
    }
}
