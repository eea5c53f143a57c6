/*
 * Turns SMS-related broadcasts into listener calls. An SMS Retriever broadcast is handled by
 * status: success passes the consent intent on, timeout reports a timeout, and any other status is
 * ignored. Any other broadcast is treated as a raw incoming SMS whose PDUs are decoded and joined
 * into one body. OtpHandler is the listener and registers this receiver.
 */
package com.payu.otpparser

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsMessage
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsBroadcastReceiver(
    private var smsBroadcastReceiverListener: SmsBroadcastReceiverListener
) : BroadcastReceiver() {

    interface SmsBroadcastReceiverListener {
        fun onConsentIntent(intent: Intent?)
        fun onSmsReceived(message: String?)
        fun onTimeout()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null && SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras
            // The retriever broadcast is expected to carry a status; its code picks the branch
            // below.
            val smsRetrieverStatus = extras!![SmsRetriever.EXTRA_STATUS] as Status?
            OtpLogger.log("smsRetrieverStatus -" + smsRetrieverStatus!!.statusCode)
            when (smsRetrieverStatus.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    // Get consent intent

                    val consentIntent =
                        extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                    smsBroadcastReceiverListener.onConsentIntent(consentIntent)
                }
                CommonStatusCodes.TIMEOUT -> {
                    smsBroadcastReceiverListener.onTimeout()
                }
            }
        } else {
            // A long SMS arrives as several PDUs whose bodies are joined in order, so parts "Your
            // OTP is " and "123456" give "Your OTP is 123456".
            var message = ""
            val myPDUs: Array<Any> = intent?.extras!!.get("pdus") as Array<Any>
            val messages: Array<SmsMessage?> = arrayOfNulls<SmsMessage>(myPDUs.size)
            for (j in myPDUs.indices) {
                // From API 23 the format extra sent with the broadcast is passed to decoding;
                // older versions use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val format: String? = intent.extras?.getString("format")
                    messages[j] = SmsMessage.createFromPdu(myPDUs[j] as ByteArray, format)
                } else {
                    messages[j] = SmsMessage.createFromPdu(myPDUs[j] as ByteArray)
                }
                message += messages[j]?.messageBody
            }
            smsBroadcastReceiverListener.onSmsReceived(message)
        }
    }
}
