/*
 * Holds the default icon pack's package name in one place as a compile-time constant.
 */
package com.welrovan.smart.android.dytheme.repository

object IconPackConfig {
    /**
     * The default icon pack: a theme package of its own, listed in the hub beside the launcher's own
     * theme when installed (the built-in default theme stands in for it when it is applied but gone).
     */
    const val DEFAULT_PACK = "com.welrovan.smart.android.iconpack"
}
