/*
 * Reports whether the app's own manifest requests RECEIVE_SMS, not whether it is granted;
 * OtpHandler sends a false result straight to the SMS User Consent flow.
 */
package com.payu.otpparser

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

internal object PermissionChecker {

    fun hasReceiveSmsPermission(context: Context): Boolean {
        val packageManager: PackageManager = context.packageManager
        return try {
            val packageInfo =
                packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            // A missing or empty permission list, or a failed package lookup, counts as not
            // declared.
            val declaredPermissions = packageInfo.requestedPermissions ?: return false
            if (declaredPermissions.isEmpty()) {
                return false
            }
            declaredPermissions.contains(Manifest.permission.RECEIVE_SMS)
        } catch (exception: PackageManager.NameNotFoundException) {
            exception.printStackTrace()
            false
        }
    }
}
