// Stand-in for com.akexorcist:localization's OnLocaleChangedListener (library not served by the registry).
package com.akexorcist.localizationactivity.core

interface OnLocaleChangedListener {
    fun onBeforeLocaleChanged()
    fun onAfterLocaleChanged()
}
