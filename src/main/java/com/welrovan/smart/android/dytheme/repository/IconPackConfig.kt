package com.welrovan.smart.android.dytheme.repository

object IconPackConfig {
    /** The launcher's own, built-in icon pack. */
    const val DEFAULT_PACK = "com.welrovan.smart.android"
}
