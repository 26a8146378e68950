// Stand-in for com.akexorcist:localization's LocalizationService (library not served by the registry):
// a Service whose contexts and resources use the stored language.
package com.akexorcist.localizationactivity.ui

import android.app.Service
import android.content.Context
import android.content.res.Resources
import com.akexorcist.localizationactivity.core.LocalizationUtility

abstract class LocalizationService : Service() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocalizationUtility.applyLocalizationContext(newBase))
    }

    override fun getApplicationContext(): Context {
        val context = super.getApplicationContext()
        LocalizationUtility.getLocalizedResources(context, context.resources)
        return context
    }

    override fun getResources(): Resources =
        LocalizationUtility.getLocalizedResources(this, super.getResources())
}
