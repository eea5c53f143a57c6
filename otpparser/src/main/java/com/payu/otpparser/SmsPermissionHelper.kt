package com.payu.otpparser

import android.Manifest
import androidx.activity.ComponentActivity

/**
 * Helper telling whether the rationale for the RECEIVE_SMS permission
 * should be shown.
 */
internal object SmsPermissionHelper {
    /**
     * Returns true if the permission rationale should be shown to the user.
     */
    fun shouldShowSmsRationale(activity: ComponentActivity): Boolean {
        // False both before the first request and after the user chose not to be asked again.
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS)
    }
}
