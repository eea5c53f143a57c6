package com.payu.otpparser

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever

/**
 * Entry point. The companion holds one instance, bound to the activity it was first created with.
 */
class OtpParser(var activity: ComponentActivity) : OtpLifecycle {
    var handler = OtpHandler(activity, this)

    init {
        activity.lifecycle.addObserver(handler)
    }

    //used to send the callback to user through callbackholder object
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        OtpLogger.log("onActivityResult")
        // Only the consent screen's result (request code 101) is read as a consent SMS.
        if (requestCode != 101) return
        if (resultCode == Activity.RESULT_OK && data != null) {
            //That gives all message to us. We need to get the code from inside with regex
            val message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
            //Get Otp Code from message using regex
            val code = message?.let { Regex("(\\d{6,8})").find(it)?.value ?: "" }
            handler.sendAnalyticsEvent(
                "otp_parser_sdk_event",
                "otp_fetched_through_consent"
            )
            // With no message the OTP is empty.
            OtpCallbackHolder.callback?.onOtpReceived(code ?: "")
        } else if (resultCode == Activity.RESULT_CANCELED) {
            handler.sendAnalyticsEvent(
                "otp_parser_sdk_event",
                "user_denied_through_consent"
            )
            OtpCallbackHolder.callback?.onUserDenied()
        }
        // Runs for every result code of the consent screen, including ones neither branch handles.
        handler.unregisterSmsReceiver()
    }


    //used to send the callback to user through callbackholder object
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == handler.smsRequestCode
        ) {
            // An empty grant array comes from an interrupted request and is treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted. Continue the action or workflow
                // in your app.
                if (ContextCompat.checkSelfPermission(
                        handler.activity,
                        Manifest.permission.RECEIVE_SMS
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    //Sms Listener Permission Granted By user
                    OtpLogger.log("Runtime Permission Granted")
                    handler.sendAnalyticsEvent(
                        "otp_parser_sdk_event",
                        "permission_granted_sms_permission"
                    )
                    handler.registerSmsReceiver()
                }
            } else {
                OtpLogger.log("Runtime Permission Denyied ")
                handler.sendAnalyticsEvent(
                    "otp_parser_sdk_event",
                    "permission_denied_sms_permission"
                )
                val activity = handler.activity
                // The denial is not stored when the activity is finishing.
                if (!activity.isFinishing) {
                    val smsCheckPref =
                        activity.getSharedPreferences("OTP_PARSER_PREF", Context.MODE_PRIVATE)

                    // Permission Denied
                    val editor = smsCheckPref.edit()
                    // Stores the denial, and OtpHandler reads it to switch to the consent API once
                    // the dialog would no longer show.
                    editor.putBoolean(
                        Manifest.permission.RECEIVE_SMS, true
                    )
                    // commit writes synchronously, so the flag is stored before the next
                    // startListening call.
                    editor.commit()
                }
                OtpCallbackHolder.callback?.onUserDenied()
            }
        }
    }

    fun startListening(otpCallback: OtpCallback) {
        OtpCallbackHolder.callback = otpCallback
        handler.startOtpListening()
    }

    fun startListening(otpCallback: OtpCallback, bundle: Bundle) {
        OtpCallbackHolder.callback = otpCallback
        // Both keys are optional. A value that is not a String throws ClassCastException.
        if (bundle.get("merchant_key") != null)
            handler.merchantKey  = bundle.get("merchant_key") as String
        if (bundle.get("txnid") != null)
            handler.transactionId = bundle.get("txnid") as String
        handler.startOtpListening()
    }

    override fun lifeCycleOnDestroy() {
        // The next getInstance call builds a fresh parser for the new activity.
        instance = null
    }

    @Keep
    companion object {
        @Volatile
        private var instance: OtpParser? = null

        /**
         * Double-checked locking, where the volatile field makes a published instance visible
         * across threads. Once an instance exists, the activity argument is ignored.
         */
        fun getInstance(activity: ComponentActivity) =
            instance ?: synchronized(this) {
                instance ?: OtpParser(activity).also { instance = it }
            }
    }
}
