/*
 * Logs failures to start SMS User Consent and takes no other action.
 */
package com.payu.otpparser

import com.google.android.gms.tasks.OnFailureListener

object SmsRetrieverFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        OtpLogger.log("SmsRetriever failure" + exception.message)
    }
}
