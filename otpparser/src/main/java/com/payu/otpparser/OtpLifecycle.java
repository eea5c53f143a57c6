/*
 * Declares one void, no-argument hook that implementers supply for teardown.
 */
package com.payu.otpparser;

public interface OtpLifecycle {
    void lifeCycleOnDestroy();
}
