package com.welrovan.smart.android.dytheme.fragment

/** What the hub activity asks of each of its list pages. */
interface IFragmentCallback {
    /** The page's title (its tab). */
    fun getScreenName(): String

    /** The page came into view. */
    fun onVisible()

    /** Loads the page's list again. */
    fun reload()

    /** Loads the page again after the activity was recreated; false when nothing was reloaded. */
    fun onRecreated(): Boolean
}
