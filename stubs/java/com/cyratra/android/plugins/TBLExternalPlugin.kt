// Stand-in for an internal of the com.cyratra.android (Taboola) SDK slice, not served by any registry:
// the optional plugins, looked up by class name at run time.
package com.cyratra.android.plugins

sealed class TBLExternalPlugin(val className: String) {
    object TaboolaAdxPlugin : TBLExternalPlugin("com.cyratra.taboola_adx.TaboolaAdxPlugin")
    object TaboolaMetaPlugin : TBLExternalPlugin("com.cyratra.taboola_meta.TaboolaMetaPlugin")
}
