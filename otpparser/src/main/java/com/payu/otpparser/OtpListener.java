/*
 * Declares an empty listener interface; implementing it adds no methods.
 */
package com.payu.otpparser;

public interface OtpListener {
}
