// Stand-in for com.akexorcist:localization's LocalizationActivityDelegate (library not served by the
// registry): wraps an activity's contexts and resources in the stored language and recreates the
// activity when the language changed while it was away.
package com.akexorcist.localizationactivity.core

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import java.util.Locale

class LocalizationActivityDelegate(private val activity: Activity) {
    private val localeChangedListeners = ArrayList<OnLocaleChangedListener>()
    private var currentLanguage: Locale? = null

    fun addOnLocaleChangedListener(onLocaleChangedListener: OnLocaleChangedListener) {
        localeChangedListeners.add(onLocaleChangedListener)
    }

    fun onCreate() {
        currentLanguage = LanguageSetting.getLanguage(activity)
    }

    fun onResume(context: Context) {
        val language = LanguageSetting.getLanguage(context)
        if (language != currentLanguage) {
            localeChangedListeners.forEach { it.onBeforeLocaleChanged() }
            currentLanguage = language
            activity.recreate()
            localeChangedListeners.forEach { it.onAfterLocaleChanged() }
        }
    }

    fun attachBaseContext(context: Context): Context =
        LocalizationUtility.applyLocalizationContext(context)

    fun getApplicationContext(applicationContext: Context): Context {
        LocalizationUtility.getLocalizedResources(applicationContext, applicationContext.resources)
        return applicationContext
    }

    fun getResources(resources: Resources): Resources =
        LocalizationUtility.getLocalizedResources(activity, resources)
}
