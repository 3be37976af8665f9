/*
 * Logs a newly issued messaging token, reading it from FirebaseInstanceId instead of using the
 * token argument the callback receives.
 */
package com.torvemex.zmobile3.main.util.fcm

import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService

class CustomFirebaseInstanceIdService : FirebaseMessagingService() {

    private val TAG = "CustomFirebaseInstanceIdService"

    override fun onNewToken(token: String) {
        // Fetch updated Instance ID token
        var refreshedToken = FirebaseInstanceId.getInstance().token
        Log.d(TAG, "Refreshed token1: $refreshedToken")
    }
}
