/*
 * Builds the charge event payload. It is the MessageBase JSON plus action "charge" and the order
 * id, amount, product and currency code given at construction.
 */
package com.solsabex.sdk.android.message

import com.solsabex.sdk.android.Tracker
import org.json.JSONObject

internal class ChargeMessage(tracker: Tracker, private val orderId: String,
                             private val currencyCode: String, private val amount: Int,
                             private val product: String) :
    MessageBase(tracker) {

    private val action = "charge"

    override fun toJson(): JSONObject {
        val obj = super.toJson()
        obj.apply {
            put("action", action)
            put("orderId", orderId)
            // The amount is written as a JSON number, not a string, in whatever unit the caller
            // passed.
            put("amount", amount)
            put("product", product)
            put("currencyCode", currencyCode)
        }

        return obj
    }
}
