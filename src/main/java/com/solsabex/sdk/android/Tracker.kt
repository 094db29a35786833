/*
 * Turns app events into messages. Constructing it starts an app-start and a liveness message;
 * login stores the user in Analytics and sends a login message, logout clears the user, and charge
 * validates its arguments first.
 */
package com.solsabex.sdk.android

import android.text.TextUtils
import com.solsabex.sdk.android.message.AppStartMessage
import com.solsabex.sdk.android.message.ChargeMessage
import com.solsabex.sdk.android.message.LivenessMessage
import com.solsabex.sdk.android.message.LoginMessage
import kotlin.text.Regex

class Tracker constructor(internal val analytics: Analytics) {

    init {
        init()
    }

    private fun livenessCheck() {
        LivenessMessage(this).start()
    }

    internal fun appStart() {
        AppStartMessage(this).start()
    }

    fun charge(orderId: String, currencyCode: String, amount: Int, product: String): Boolean {
        // Returns false without sending when orderId or currencyCode is empty, amount is zero or
        // negative, or no user is logged in.
        if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(currencyCode) || amount <= 0 || TextUtils.isEmpty(
                analytics.userId
            )
        )
        {
            return false
        }
        // matches requires the whole string to fit, so "USD" passes while "usd" or "USDX" make
        // charge return false.
        val regex = Regex("[A-Z]{3}") // Regular expression pattern
        if (!regex.matches(currencyCode)) {
            return false
        }
        ChargeMessage(this, orderId, currencyCode, amount, product).start()
        return true
    }

    internal fun init() {
        appStart()
        livenessCheck()
    }

    fun login(userId: String, platformUserId: String): Boolean {
        if (TextUtils.isEmpty(userId)) {
            return false
        }
        analytics.setUser(userId, platformUserId)
        LoginMessage(this).start()
        return true
    }

    fun logout(): Boolean {
        analytics.setUser("", "")
        return true
    }
}
