/*
 * Keeps a single process-wide OtpCallback in a mutable static field, null until assigned.
 */
package com.payu.otpparser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OtpCallbackHolder {
    @Nullable
    public static OtpCallback callback;
    @NotNull
    public static final OtpCallbackHolder instance = new OtpCallbackHolder();
}
