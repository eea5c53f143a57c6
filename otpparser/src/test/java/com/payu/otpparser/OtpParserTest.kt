/*
 * Robolectric tests that drive the parser through HostActivity, feed it broadcasts with deliver,
 * and check host.otps, host.denials and the analytics events read back from the cache file.
 * smsIntent builds real PDUs, so the receiver has to decode and join a multipart text, while
 * retrievedIntent and playServicesConsent imitate the retriever's answer. Each test gets a fresh,
 * fully set-up host, and @After destroys it unless the test already has. Which path is taken
 * depends on whether RECEIVE_SMS is granted, only declared, or neither.
 */
package com.payu.otpparser

import android.Manifest.permission.BROADCAST_SMS
import android.Manifest.permission.RECEIVE_SMS
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.os.Looper
import android.telephony.SmsMessage
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An SMS_RECEIVED broadcast as the phone sends it: one real 3GPP PDU for each part of the text. */
fun smsIntent(vararg parts: String): Intent = Intent("android.provider.Telephony.SMS_RECEIVED")
    .putExtra("pdus", parts.map { byteArrayOf(0) + SmsMessage.getSubmitPdu(null, "5551234", it, false).encodedMessage }.toTypedArray<Any>())
    .putExtra("format", "3gpp")

/** The SMS_RETRIEVED broadcast that Play services sends, with a consent intent. */
fun retrievedIntent(status: Int): Intent = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
    .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
    .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, Intent("consent"))

/**
 * sendBroadcast only queues delivery; idling the main looper runs the receivers before this
 * returns, so the assertions that follow see the result. The permission, when given, is the one a
 * receiver must hold to get the broadcast.
 */
fun Context.deliver(intent: Intent, permission: String? = null) {
    sendBroadcast(intent, permission)
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class OtpParserTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup takes the activity through create, start and resume, so otpParser exists before any
     * test body runs.
     */
    private val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
    private val host = controller.get()

    @After
    fun destroyHost() {
        // destroyedHostUnregistersAndClearsParser destroys the controller itself, and this check
        // keeps it from being destroyed twice.
        if (!host.isDestroyed) controller.destroy()
    }

    /**
     * The cache holds one JSON event per line in the app's files folder.
     */
    private fun events() = File(app.filesDir, "otp_parser_local_cache_analytics").readLines().map(::JSONObject)

    private fun lastEvent() = events().last().getString("event_value")

    private fun playServicesConsent(status: Int) {
        // Calling the listener's success path with the parser's handler acts as if the retriever
        // had started. The broadcast is then sent under the permission Play services uses.
        SmsRetrieveListener(host.otpParser.handler).onSuccess(null)
        app.deliver(retrievedIntent(status), "com.google.android.gms.auth.api.phone.permission.SEND")
    }

    private fun declareReceiveSms() {
        // This declares RECEIVE_SMS without granting it, so listen has to ask for it at runtime.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions = arrayOf(RECEIVE_SMS)
    }

    @Test
    fun otpBySmsReceiver() {
        shadowOf(app).grantPermissions(RECEIVE_SMS)
        host.listen()
        // The two parts of one broadcast are joined, so "482" and "913" give the OTP "482913".
        app.deliver(smsIntent("Your OTP is 482", "913"), BROADCAST_SMS)
        // This text is not recorded: after the first OTP the parser delivers nothing until listen
        // is called again.
        app.deliver(smsIntent("Your OTP is 111111"), BROADCAST_SMS)
        host.listen()
        // Five digits are not taken as an OTP, so the callback gets an empty string; that is the
        // second entry expected below.
        app.deliver(smsIntent("No code here 12345"), BROADCAST_SMS)
        assertEquals(listOf("482913", ""), host.otps)
    }

    @Test
    fun otpBySmsUserConsent() {
        host.listen()
        // With RECEIVE_SMS neither declared nor granted, listen takes the user-consent route.
        assertEquals("requested_consent_permission", lastEvent())
        playServicesConsent(CommonStatusCodes.SUCCESS)
        val consent = shadowOf(host).nextStartedActivityForResult
        assertEquals(101, consent.requestCode)
        assertEquals("consent", consent.intent.action)
        // A result for another request code (7 here) must leave otps untouched.
        host.startActivityForResult(Intent("other"), 7)
        shadowOf(host).receiveResult(Intent("other"), Activity.RESULT_OK, Intent())
        shadowOf(host).receiveResult(consent.intent, Activity.RESULT_OK,
            Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your OTP is 482913"))
        // A second OK result with no message adds "" after "482913".
        shadowOf(host).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        assertEquals(listOf("482913", ""), host.otps)
    }

    @Test
    fun consentCanceledOrTimedOutDeniesUser() {
        host.listen()
        playServicesConsent(CommonStatusCodes.SUCCESS)
        // A cancelled consent screen with null data counts as one denial.
        shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(1, host.denials)
        // A TIMEOUT status on the broadcast denies at once, without starting any consent screen.
        playServicesConsent(CommonStatusCodes.TIMEOUT)
        assertEquals(2, host.denials)
        assertTrue(host.otps.isEmpty())
    }

    @Test
    fun otpAfterRuntimePermissionGranted() {
        declareReceiveSms()
        host.listen()
        assertEquals(1003, shadowOf(host).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(RECEIVE_SMS)
        // Granting through the result registers the receiver, so the next SMS is caught.
        host.onRequestPermissionsResult(1003, arrayOf(RECEIVE_SMS), intArrayOf(PERMISSION_GRANTED))
        app.deliver(smsIntent("Your OTP is 482913"), BROADCAST_SMS)
        assertEquals(listOf("482913"), host.otps)
    }

    @Test
    fun deniedPermissionIsStoredThenConsentUnlessRationale() {
        declareReceiveSms()
        host.listen()
        // A denial calls onUserDenied and stores true under RECEIVE_SMS in OTP_PARSER_PREF.
        host.onRequestPermissionsResult(1003, arrayOf(RECEIVE_SMS), intArrayOf(PERMISSION_DENIED))
        assertEquals(1, host.denials)
        assertTrue(app.getSharedPreferences("OTP_PARSER_PREF", 0).getBoolean(RECEIVE_SMS, false))
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(RECEIVE_SMS, true)
        val asked = shadowOf(host).lastRequestedPermission
        host.listen()
        // While a rationale is to be shown, listen asks again, so a new request object is
        // recorded.
        assertNotSame(asked, shadowOf(host).lastRequestedPermission)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(RECEIVE_SMS, false)
        val askedAgain = shadowOf(host).lastRequestedPermission
        host.listen()
        // With the denial stored and no rationale, no new request is made and the parser falls
        // back to consent.
        assertSame(askedAgain, shadowOf(host).lastRequestedPermission)
        assertEquals("requested_consent_permission", lastEvent())
    }

    @Test
    fun analyticsCarryMerchantKeyAndTxnid() {
        shadowOf(app).grantPermissions(RECEIVE_SMS)
        host.listen(Bundle().apply { putString("merchant_key", "mk1"); putString("txnid", "tx 9") })
        app.deliver(smsIntent("Your OTP is 482913"), BROADCAST_SMS)
        val events = events()
        // Exactly two events arrive, in this order: one because the permission was already
        // granted, then the receiver's fetch.
        assertEquals(listOf("permission_granted_already", "otp_fetched_through_receiver"), events.map { it.getString("event_value") })
        for (event in events) {
            assertEquals("mk1", event.getString("merchant_key"))
            assertEquals("tx 9", event.getString("txnid"))
            assertEquals("otp_parser_sdk_event", event.getString("event_key"))
            assertEquals(app.packageName, event.getString("package_name"))
        }
    }

    @Test
    fun destroyedHostUnregistersAndClearsParser() {
        shadowOf(app).grantPermissions(RECEIVE_SMS)
        host.listen()
        val parser = host.otpParser
        controller.destroy()
        app.deliver(smsIntent("Your OTP is 482913"), BROADCAST_SMS)
        // Nothing is recorded after destroy, because the receiver was unregistered with the host.
        assertTrue(host.otps.isEmpty())
        val next = Robolectric.buildActivity(HostActivity::class.java).setup()
        // The new host must not get the destroyed host's parser.
        assertNotSame(parser, next.get().otpParser)
        assertSame(next.get(), next.get().otpParser.activity)
        next.destroy()
    }
}
