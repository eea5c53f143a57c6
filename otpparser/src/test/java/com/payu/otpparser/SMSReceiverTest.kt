/*
 * Registers SMSReceiver directly for both SMS_RECEIVED and SMS_RETRIEVED, and checks which
 * listener method each broadcast reaches and in what order.
 */
package com.payu.otpparser

import android.content.Intent
import android.content.IntentFilter
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SMSReceiverTest {
    @Test
    fun callerListenerGetsTextConsentAndTimeout() {
        val app = RuntimeEnvironment.getApplication()
        val heard = mutableListOf<String?>()
        val receiver = SMSReceiver(object : SMSReceiver.SmsBroadcastReceiverListener {
            override fun onSmsReceived(message: String?) { heard += message }
            override fun onTimeout() { heard += "timeout" }
            override fun onConsentIntent(intent: Intent?) { heard += intent?.action }
        })
        val filter = IntentFilter("android.provider.Telephony.SMS_RECEIVED")
        filter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
        // The receiver is registered without a permission, so the deliver calls below pass none.
        app.registerReceiver(receiver, filter)
        // The parts are joined as they are, and the leading space of the second part gives "Your
        // OTP is 482913".
        app.deliver(smsIntent("Your OTP", " is 482913"))
        // SUCCESS hands over the consent intent, whose action "consent" is recorded.
        app.deliver(retrievedIntent(CommonStatusCodes.SUCCESS))
        app.deliver(retrievedIntent(CommonStatusCodes.TIMEOUT))
        // A retrieved broadcast with no status and an SMS broadcast with no pdus reach no listener
        // method, so the list ends at "timeout".
        app.deliver(Intent(SmsRetriever.SMS_RETRIEVED_ACTION))
        app.deliver(Intent("android.provider.Telephony.SMS_RECEIVED"))
        assertEquals(listOf("Your OTP is 482913", "consent", "timeout"), heard)
    }
}
