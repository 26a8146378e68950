package com.welrovan.smart.android.dytheme.db

/** Ordinals are put in intents: DyTheme = 0, PlayStore = 1. */
enum class ThemeType { DyTheme, PlayStore }
