/*
 * Picks a way to get an OTP from SMS and hands it to the callback kept in OtpCallbackHolder.
 * startOtpListening must run first. It creates the analytics instance, then does one of three
 * things: registers a runtime SMS receiver when RECEIVE_SMS is already granted, asks for that
 * permission, or starts the SMS User Consent API when the manifest lacks it or the user refused to
 * be asked again. OtpParser finishes the permission and consent paths in
 * onRequestPermissionsResult and onActivityResult. The receiver reference is the shared listening
 * state. It is set once and cleared after the first SMS, a timeout or activity destruction.
 */
package com.payu.otpparser

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.payu.payuanalytics.analytics.PayUAnalytics
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

/**
 * OtpParser adds this as a lifecycle observer so the receiver is released on destroy; it is also
 * the receiver's listener.
 */
class OtpHandler(@JvmField var activity: ComponentActivity, var otpHandlerCallback: OtpLifecycle) : DefaultLifecycleObserver,
    SmsBroadcastReceiver.SmsBroadcastReceiverListener {

    /**
     * Non-null only while a receiver is registered; the null checks stop double registration and
     * double unregistration.
     */
    @JvmField
    internal var smsReceiver: SmsBroadcastReceiver? = null

    /**
     * OtpParser.onRequestPermissionsResult acts only on results that carry this code.
     */
    val smsRequestCode = 1003

    /**
     * Null until startOtpListening runs, so events sent before that are dropped.
     */
    var analytics:PayUAnalytics? = null
    /**
     * Set from the bundle in OtpParser.startListening and copied into every analytics event; stays
     * empty when no bundle or key is given.
     */
    var merchantKey:String = ""
    var transactionId:String = ""

    fun startOtpListening() {

        analytics =
            PayUAnalytics.getInstance(activity, "otp_parser_local_cache_analytics")

        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.RECEIVE_SMS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Not granted and not declared in the manifest, so a runtime request cannot succeed;
            // use the consent flow, which needs no SMS permission.
            if (!PermissionChecker.hasReceiveSmsPermission(activity)) {
                OtpLogger.log("startSmsUserConsent")
                sendAnalyticsEvent(
                    "otp_parser_sdk_event",
                    "requested_consent_permission"
                )
                val client: SmsRetrieverClient = SmsRetriever.getClient(activity)
                // A null sender accepts an SMS from any number.
                val task = client.startSmsUserConsent(null)
                task.addOnSuccessListener(
                    SmsRetrieveListener(
                        this
                    )
                ).addOnFailureListener(SmsRetrieverFailureListener)
            } else{
                // Declared but not granted; runtime requests exist only from API 23, and below
                // that nothing is started.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val smsCheckPref =
                        activity.getSharedPreferences("OTP_PARSER_PREF", Context.MODE_PRIVATE)
                    // OtpParser writes this flag when the user denies the request. If the user
                    // denied before and no rationale is due, the dialog would not appear again, so
                    // fall back to consent.
                    if (smsCheckPref.getBoolean(
                            Manifest.permission.RECEIVE_SMS,
                            false
                        ) && !SmsPermissionHelper.shouldShowSmsRationale(activity)
                    ) {
                        val client: SmsRetrieverClient = SmsRetriever.getClient(activity)
                        val task = client.startSmsUserConsent(null)
                        task.addOnSuccessListener(
                            SmsRetrieveListener(
                                this
                            )
                        ).addOnFailureListener(SmsRetrieverFailureListener)
                        sendAnalyticsEvent(
                            "otp_parser_sdk_event",
                            "requested_consent_permission"
                        )

                        OtpLogger.log("startSmsUserConsent after dont ask again")
                        // Return so the runtime request below is not made as well.
                        return
                    }
                    sendAnalyticsEvent(
                        "otp_parser_sdk_event",
                        "requested_sms_permission"
                    )
                    OtpLogger.log("requestPermissions")
                    val permissions =
                        arrayOf<String>(Manifest.permission.RECEIVE_SMS)
                    // The answer arrives in OtpParser.onRequestPermissionsResult, which registers
                    // the receiver if permission is granted.
                    ActivityCompat.requestPermissions(
                        activity,
                        permissions,
                        smsRequestCode
                    )
                }
            }
        } else {
            OtpLogger.log("registerSMSReceiver")
            sendAnalyticsEvent(
                "otp_parser_sdk_event",
                "permission_granted_already"
            )
            registerSmsReceiver()
        }

    }

    internal fun registerSmsReceiver() {
        if (smsReceiver == null) {
            // Listens for raw incoming SMS; only senders holding BROADCAST_SMS can deliver, and
            // priority 999 places it early among ordered-broadcast receivers.
            val filter = IntentFilter("android.provider.Telephony.SMS_RECEIVED")
            smsReceiver = SmsBroadcastReceiver(this)
            filter.priority = 999
            activity.registerReceiver(
                smsReceiver,
                filter,
                Manifest.permission.BROADCAST_SMS,
                null
            )
        }
    }

    override fun onConsentIntent(intent: Intent?) {
        OtpLogger.log("onsuccess")
        try {
            // The result comes back through OtpParser.onActivityResult, which reads only request
            // code 101.
            activity.startActivityForResult(intent!!, 101)
        } catch (e: ActivityNotFoundException) {
            // If nothing handles the intent, the failure is only printed and no callback is made.
            e.printStackTrace()
        }
    }

    override fun onSmsReceived(message: String?) {
        OtpLogger.log("onSuccess sms permission")
        // Takes the first run of 6 to 8 digits: "Code 12345678 valid" gives "12345678", a 9-digit
        // run gives its first 8 digits, and no match sends an empty OTP.
        val otp = Regex("(\\d{6,8})").find(message!!)?.value ?: ""
        sendAnalyticsEvent("otp_parser_sdk_event", "otp_fetched_through_receiver")
        OtpCallbackHolder.callback?.onOtpReceived(otp)
        // Stops listening after one SMS so later messages do not fire the callback again.
        unregisterSmsReceiver()
    }

    override fun onTimeout() {
        OtpLogger.log("onFailure")
        OtpCallbackHolder.callback?.onUserDenied()
        unregisterSmsReceiver()
    }

    /**
     * Releases the receiver, detaches from the lifecycle, then lets OtpParser clear its singleton
     * so the next getInstance builds a new parser.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        OtpLogger.log("onDestroy")
        unregisterSmsReceiver()
        activity.lifecycle.removeObserver(this)
        otpHandlerCallback.lifeCycleOnDestroy()
    }

    internal fun unregisterSmsReceiver() {
        if (smsReceiver != null) {
            activity.unregisterReceiver(smsReceiver)
            smsReceiver = null
            OtpLogger.log("unregisterReceiver")
        }
    }

    fun sendAnalyticsEvent(key: String, value: String) {
        analytics?.log(analyticsFormat(key, value))
    }

    private fun analyticsFormat(key: String, value: String): String {
        // Returned as is if building the JSON throws.
        var analyticsString = "{}"

        try {
            val analyticsJson = JSONObject()
            analyticsJson.put("txnid", transactionId)
            analyticsJson.put("merchant_key", merchantKey)
            analyticsJson.put("event_key", key)
            // Only the value is URL-encoded; "requested_consent_permission" stays the same because
            // it has only letters and underscores.
            analyticsJson.put("event_value", URLEncoder.encode(value, "UTF-8"))
            analyticsJson.put("package_name", activity.packageName)
            var packageInfo: PackageInfo? = null

            val dateTime = try {
                // Uses the device's default time zone and locale; on failure ts is empty.
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                simpleDateFormat.format(Date(System.currentTimeMillis()))
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                ""
            }

            analyticsJson.put("ts", dateTime)

            try {
                // A failed lookup leaves application_version empty instead of dropping the event.
                packageInfo =
                    activity.packageManager.getPackageInfo(activity.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            analyticsJson.put(
                "application_version",
                if (packageInfo != null) packageInfo.versionName else ""
            )
            analyticsString = analyticsJson.toString()
        } catch (exception: java.lang.Exception) {
            exception.printStackTrace()
        }

        return analyticsString
    }
}
