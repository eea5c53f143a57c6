/*
 * Exposes one static flag for verbose logging under the PAYU-OTP tag.
 */
package com.payu.otpparser;

import android.util.Log;

public abstract class OtpLogging {
    /**
     * Read once when the class loads, so later log-level changes are not picked up.
     */
    public static final boolean loggable = Log.isLoggable("PAYU-OTP", Log.VERBOSE);
}
