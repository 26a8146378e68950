/*
 * Click callbacks with no-op defaults, so implementers override only the ones they need.
 */
package com.taboola.android

internal interface TBLOnWebViewClickListener {
    fun onWebViewClick() {}
    fun onWebViewCloseButtonClicked() {}
}
