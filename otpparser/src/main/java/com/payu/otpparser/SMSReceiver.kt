/*
 * Turns SMS broadcasts into callbacks on a listener that is passed in through the secondary
 * constructor. For the SMS Retriever action, a success status passes on the consent intent and a
 * timeout status is reported. Any other status code is only logged. For the plain SMS-received
 * action, it parses each PDU, joins the message bodies and passes on the text. The listener must
 * be set before any broadcast arrives.
 */
package com.payu.otpparser

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsMessage
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SMSReceiver() : BroadcastReceiver() {

    /**
     * This is lateinit, so reading it before it is set throws, as happens when the no-argument
     * constructor was used.
     */
    lateinit var smsBroadcastReceiverListener: SmsBroadcastReceiverListener

    constructor(smsBroadcastReceiverListener: SmsBroadcastReceiverListener) : this() {
        this.smsBroadcastReceiverListener = smsBroadcastReceiverListener
    }

    override fun onReceive(context: Context?, intent: Intent?) {

        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent?.action) {
            val extras = intent?.extras
            // If the status extra is missing or is not a Status, the method returns and no
            // callback fires.
            val smsRetrieverStatus = extras?.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS") as? Status ?: return

            OtpLogger.log("smsRetrieverStatus -" + smsRetrieverStatus.getStatusCode())

            when (smsRetrieverStatus.getStatusCode()) {
                CommonStatusCodes.SUCCESS -> // Hand the user consent intent to the listener
                    smsBroadcastReceiverListener.onConsentIntent(extras?.getParcelable(  SmsRetriever.EXTRA_CONSENT_INTENT))
                CommonStatusCodes.TIMEOUT -> // Waiting for SMS timed out
                    smsBroadcastReceiverListener.onTimeout()
            }
        } else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION == intent?.action) {
            // Plain SMS broadcast: join the bodies of all PDUs
            var message = ""
            val bundle = intent?.extras
            // If there is no PDU array, the method returns before onSmsReceived is called.
            val pdus = bundle?.get("pdus") as? Array<*> ?: return
            val smsMessage = arrayOfNulls<SmsMessage>(pdus.size)
            for (i in smsMessage.indices) {

                // A non-byte-array entry leaves its slot null and adds nothing to the message.
                val pdu = pdus[i] as? ByteArray ?: continue
                // On API 23 and up, the broadcast's format extra is passed to the parser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val format = intent?.getExtras()?.getString("format")
                    smsMessage[i] = SmsMessage.createFromPdu(pdu, format);
                } else {
                    smsMessage[i] = SmsMessage.createFromPdu(pdu);
                }

                message += smsMessage[i]?.messageBody
            }
            // This is called even when every PDU was skipped, and then message is an empty string.
            smsBroadcastReceiverListener.onSmsReceived(message)
        }

    }

    interface SmsBroadcastReceiverListener {
        fun onSmsReceived(message: String?)

        fun onTimeout()

        fun onConsentIntent(intent: Intent?)
    }
}
