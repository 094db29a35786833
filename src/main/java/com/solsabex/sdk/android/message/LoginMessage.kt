/*
 * Builds the login event payload: the MessageBase JSON with action set to "login" and no other
 * fields.
 */
package com.solsabex.sdk.android.message

import com.solsabex.sdk.android.Tracker
import org.json.JSONObject

internal class LoginMessage(tracker: Tracker) :
    MessageBase(tracker) {

    private val action = "login"

    override fun toJson(): JSONObject {
        val obj = super.toJson()
        obj.apply {
            put("action", action)
        }

        return obj
    }
}
