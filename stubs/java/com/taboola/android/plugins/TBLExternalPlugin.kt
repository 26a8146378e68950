// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// the optional plugins, looked up by class name at run time.
package com.taboola.android.plugins

sealed class TBLExternalPlugin(val className: String) {
    object TaboolaAdxPlugin : TBLExternalPlugin("com.taboola.taboola_adx.TaboolaAdxPlugin")
    object TaboolaMetaPlugin : TBLExternalPlugin("com.taboola.taboola_meta.TaboolaMetaPlugin")
}
