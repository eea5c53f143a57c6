/*
 * Persists a boolean flag under the RECEIVE_SMS permission key in a private SharedPreferences
 * file, writing it through EncryptionUtils.encrypt and reading it back through decrypt. Both paths
 * call EncryptionUtils.getKeys before touching the file. If reading throws, the file is wiped and
 * the result is false.
 */
package com.payu.otpparser

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import com.payu.payuanalytics.analytics.utils.EncryptionUtils

internal object SmsPermissionPrefs {

    private const val PREF_NAME = "OTP_PARSER_PREF"
    private const val KEY = "android.permission.RECEIVE_SMS"

    fun saveSmsPermissionFlag(activity: ComponentActivity, value: Boolean?) {
        EncryptionUtils.getKeys(activity)
        val sharedPref: SharedPreferences = activity.getSharedPreferences(
            PREF_NAME,
            Context.MODE_PRIVATE
        )
        with(sharedPref.edit()) {
            // A null value writes nothing, so any stored flag is kept.
            value?.let {
                putString(KEY, EncryptionUtils.encrypt(activity, it.toString()))
            }
            apply()
        }
    }

    fun readSmsPermissionFlag(activity: ComponentActivity): Boolean {
        return try {
            EncryptionUtils.getKeys(activity)
            val sharedPref: SharedPreferences = activity.getSharedPreferences(
                PREF_NAME,
                Context.MODE_PRIVATE
            )
            val storedValue = sharedPref.getString(KEY, "")
            val decryptedValue = storedValue?.let { EncryptionUtils.decrypt(activity, it) }
            // Only a decrypted "true", in any letter case, yields true. Anything else or null
            // yields false.
            decryptedValue?.toBoolean() ?: false
        } catch (parserException: Exception) {
            // Stored data could not be read; wipe the preferences file
            try {
                EncryptionUtils.getKeys(activity)
                val sharedPref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                with(sharedPref.edit()) {
                    // This removes every entry in OTP_PARSER_PREF, not just KEY.
                    clear()
                    apply()
                }
            } catch (_: Exception) { }
            false
        }
    }

}
