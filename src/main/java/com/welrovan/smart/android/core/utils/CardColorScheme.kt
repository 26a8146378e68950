package com.welrovan.smart.android.core.utils

/** Colours of the news cards on the left page (ThemeColors.loadScheme). */
data class CardColorScheme(
    val title: Int,
    val subtitle: Int,
    val time: Int,
    val source: Int,
    val icon: Int,
    val cardBg: Int,
    val cardBgShadow: Int,
    val isDark: Boolean
)
