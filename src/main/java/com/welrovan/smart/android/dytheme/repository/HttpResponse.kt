/*
 * Holds the status enum that catalogue callbacks report with.
 */
package com.welrovan.smart.android.dytheme.repository

class HttpResponse {
    /** Outcome of a catalogue request. */
    enum class Status { Success, Error, NoNetwork }
}
