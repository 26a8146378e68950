package com.welrovan.smart.android.common

import android.content.Context

/** The plain-call form of [Context.isNetworkAvailable] that the theme repositories use. */
fun isNetworkAvailable(context: Context): Boolean = context.isNetworkAvailable()
