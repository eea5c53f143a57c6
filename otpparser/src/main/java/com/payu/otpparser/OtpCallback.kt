package com.payu.otpparser

/**
 * Implemented by the host app; results reach it through OtpCallbackHolder.
 */
interface OtpCallback {
    fun onOtpReceived(otp: String)//called when otp is received either through local sms listener or through consent api intent
    fun onUserDenied()//called when user denies otp permission or auto timeout happened
}
