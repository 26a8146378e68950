// Stand-in for com.akexorcist:localization's LocalizationUtility, with the app's added members
// (library not served by the registry). Applies the stored language to contexts and resources.
package com.akexorcist.localizationactivity.core

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import java.util.Locale

object LocalizationUtility {

    /** A context whose resources use the stored language; the context itself when none is stored. */
    fun applyLocalizationContext(baseContext: Context): Context {
        val locale = LanguageSetting.getLanguage(baseContext) ?: return baseContext
        if (currentLocale(baseContext.resources) == locale) return baseContext
        val config = Configuration(baseContext.resources.configuration)
        config.setLocales(LocaleList(locale))
        return baseContext.createConfigurationContext(config)
    }

    /** Brings the given resources to the stored language in place (same object handed back). */
    @Suppress("DEPRECATION")
    fun getLocalizedResources(context: Context, resources: Resources): Resources {
        val locale = LanguageSetting.getLanguage(context) ?: return resources
        if (currentLocale(resources) != locale) {
            val config = Configuration(resources.configuration)
            config.setLocales(LocaleList(locale))
            resources.updateConfiguration(config, resources.displayMetrics)
        }
        return resources
    }

    fun currentLocale(resources: Resources): Locale = resources.configuration.locales[0]

    // Hidden-key path of the app: no decoder here; the text is handed back as it is.
    fun decrypt(sample: String, key: String): String = sample

    fun printLogTag2(): String = "LocalizationUtility"
}
