// Stand-in for com.akexorcist:localization's LanguageSetting, with the app's added members
// (library not served by the registry). The chosen language is kept in SharedPreferences.
package com.akexorcist.localizationactivity.core

import android.content.Context
import android.content.res.Resources
import java.util.Locale

object LanguageSetting {
    private const val PREFERENCE_LANGUAGE = "pref_language"
    private const val KEY_LANGUAGE = "key_language"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFERENCE_LANGUAGE, Context.MODE_PRIVATE)

    /** The language the user picked, or null when none is stored. */
    @JvmStatic
    fun getLanguage(context: Context): Locale? {
        val tag = prefs(context).getString(KEY_LANGUAGE, null) ?: return null
        return Locale.forLanguageTag(tag)
    }

    /** The device's own language (the system configuration, not the app's). */
    @JvmStatic
    fun getDefaultLanguage(context: Context): Locale = systemLocale()

    @JvmStatic
    fun setLanguage(context: Context, locale: Locale) {
        prefs(context).edit().putString(KEY_LANGUAGE, locale.toLanguageTag()).apply()
    }

    @JvmStatic
    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_LANGUAGE).apply()
    }

    fun isSameAsDefaultLocale(locale: Locale): Boolean = locale == systemLocale()

    // Hidden-key path of the app: no key is held here and nothing is decoded.
    @JvmStatic
    fun generateEncryptionKey23(context: Context): String = ""

    @JvmStatic
    fun generateEncryptionKey(): String = ""

    private fun systemLocale(): Locale = Resources.getSystem().configuration.locales[0]
}
