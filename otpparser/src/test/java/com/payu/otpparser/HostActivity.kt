/*
 * An activity that fetches the parser in onCreate, starts it listening with a callback that
 * appends each OTP to otps and counts denials, and forwards activity and permission results to it.
 * The tests drive the parser only through listen and these two overrides, then read otps and
 * denials.
 */
package com.payu.otpparser

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity

/** The README's example: a host app's activity that wires the parser. */
class HostActivity : ComponentActivity() {
    lateinit var otpParser: OtpParser
    val otps = mutableListOf<String>()
    var denials = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, and destroyedHostUnregistersAndClearsParser expects a new
        // activity to get a new parser whose activity is that new instance.
        otpParser = OtpParser.getInstance(this)
    }

    /**
     * With no bundle the one-argument startListening is used; a bundle carries merchant_key and
     * txnid, which the analytics test expects on every logged event.
     */
    fun listen(bundle: Bundle? = null) {
        val callback = object : OtpCallback {
            override fun onOtpReceived(otp: String) { otps += otp }
            override fun onUserDenied() { denials++ }
        }
        if (bundle == null) otpParser.startListening(callback) else otpParser.startListening(callback, bundle)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The consent screen's result arrives only here, so without this call the parser never
        // sees the consented message.
        otpParser.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The runtime RECEIVE_SMS answer reaches the parser only through this call.
        otpParser.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
