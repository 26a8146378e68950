package com.welrovan.smart.android.dytheme.model

import androidx.annotation.StringRes

/** A titled section of the hub's list. */
data class DySectionItem<T>(@StringRes val title: Int, val index: Int, val items: List<T>)
