/*
 * Validates configuration and hands out one shared Tracker. build checks that apiUrl and the given
 * appKey are non-empty and that apiUrl parses as a URL, stores the key, and creates the Tracker
 * only on the first successful call.
 */
package com.solsabex.sdk.android

import android.app.Activity
import android.text.TextUtils
import java.net.MalformedURLException
import java.net.URL

class AnalyticsBuilder {

    companion object {
        private var tracker: Tracker? = null

        internal var apiUrl = "https://collector.example/api/trace/request"
        internal var appKey = ""

        fun build(activity: Activity, appKey: String): Tracker {
            if (TextUtils.isEmpty(apiUrl) || TextUtils.isEmpty(appKey)) {
                throw RuntimeException("缺少必要參數")
            }
            try {
                URL(apiUrl)
            } catch (e: MalformedURLException) {
                println(e.message)
                throw RuntimeException("apiUrl不合規範")
            }
            Companion.appKey = appKey
            // Later calls return the first Tracker with its original Analytics; only appKey is
            // replaced.
            if (tracker == null) {
                tracker = Tracker(Analytics(activity))
            }
            return tracker!!
        }
    }
}
