/*
 * CallAccessibilityService passes AMOLED to updateMode when the lock settings enable it.
 */
package com.welrovan.smart.android.screenlock.ui

/** How the accessibility lock looks: black AMOLED, the theme's colours, or off screen. */
enum class LockMode {
    AMOLED,
    COLOR,
    NONE
}
