/*
 * Builds the appStart event: the MessageBase JSON plus an action field set to "appStart".
 */
package com.solsabex.sdk.android.message

import com.solsabex.sdk.android.Tracker
import org.json.JSONObject

internal class AppStartMessage(tracker: Tracker) :
    MessageBase(tracker) {

    private val action = "appStart"

    override fun toJson(): JSONObject {
        val obj = super.toJson()
        obj.apply {
            put("action", action)
        }

        return obj
    }
}
