package com.payu.otpparser;

public abstract class OtpCallbackHolder {

    /**
     * A single process-wide slot: null until assigned, and each assignment replaces the previous
     * callback.
     */
    public static OtpCallback callback;

}
