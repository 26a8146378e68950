/*
 * Forwards each call unchanged to the matching Context extension and adds no checks or logic of
 * its own. Results for missing packages or folders are therefore exactly those of the extensions.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import java.io.File

// Plain-call forms of the Context extensions in Extensions.kt, as the repositories call them.

fun getAppDir(context: Context, name: String): File? = context.getAppDir(name)

fun isInstalled(context: Context, packageName: String): Boolean = context.isInstalled(packageName)

fun getPackageVersion(context: Context, pname: String): Int = context.getPackageVersion(pname)

fun getSystemDefaultTheme(context: Context): DyThemeEntity = context.getSystemDefaultTheme()

fun getSystemTheme(context: Context): DyThemeEntity = context.getSystemTheme()

/** The function form of the [Context.isNetworkAvailable] property. */
fun Context.isNetworkAvailable(): Boolean = isNetworkAvailable
