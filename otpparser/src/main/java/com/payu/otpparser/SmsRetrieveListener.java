/*
 * When the Play services task it listens to succeeds, registers a receiver for SMS_RETRIEVED
 * broadcasts on the handler's activity and stores that receiver in the handler.
 */
package com.payu.otpparser;

import android.content.IntentFilter;

import com.google.android.gms.tasks.OnSuccessListener;

public final class SmsRetrieveListener implements OnSuccessListener<Void> {
    public final OtpHandler handler;

    public SmsRetrieveListener(OtpHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onSuccess(Void aVoid) {
        OtpLogger.INSTANCE.log("SmsRetriever success");
        // Registration is skipped when the handler already holds a receiver, so repeated success
        // calls add no duplicate receiver.
        if (handler.smsReceiver == null) {
            SmsBroadcastReceiver receiver = new SmsBroadcastReceiver(handler);
            handler.smsReceiver = receiver;

            IntentFilter intentFilter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
            // Only senders holding the SEND permission can deliver, and the null scheduler runs
            // onReceive on the main thread.
            handler.activity.registerReceiver(receiver, intentFilter, "com.google.android.gms.auth.api.phone.permission.SEND", null);
        }
    }
}
