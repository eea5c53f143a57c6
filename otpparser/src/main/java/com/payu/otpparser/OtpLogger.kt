/*
 * Writes debug messages to the Android log, gated by a flag read once.
 */
package com.payu.otpparser

import android.util.Log

internal object OtpLogger {

    private val enabled: Boolean = OtpLogging.loggable

    fun log(message: String) {
        if (enabled) {
            Log.v("PAYU-OTP", message)
        }
    }
}
