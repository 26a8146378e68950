/*
 * Three outcomes that an initialisation step can report, with no behaviour attached.
 */
package com.welrovan.smart.android.dytheme.db

enum class InitResult { SUCCESS, ATTEMPT_FAILED, FAILED_NO_NETWORK }
