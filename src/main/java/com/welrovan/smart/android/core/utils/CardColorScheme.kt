package com.welrovan.smart.android.core.utils

/** Colours of the news cards on the left page: card and its shadow, icons and the texts. */
data class CardColorScheme(
    val cardBg: Int,
    val cardBgShadow: Int,
    val icon: Int,
    val time: Int,
    val title: Int,
    val subtitle: Int,
    val source: Int,
    val isDark: Boolean
)
