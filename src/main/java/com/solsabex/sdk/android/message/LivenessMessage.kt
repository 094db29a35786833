/*
 * Runs a loop that wakes every two minutes and takes one of three paths. After more than an hour
 * in the background it clears the session. If no session exists, it creates one and sends
 * appStart. Otherwise it posts a liveness event. Background time comes from activity lifecycle
 * callbacks registered when run starts. They count started minus stopped activities and stamp the
 * moment the count drops below zero. run loops until its sleep is interrupted, so it needs a
 * thread of its own.
 */
package com.solsabex.sdk.android.message

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.text.TextUtils
import com.solsabex.sdk.android.AnalyticsBuilder
import com.solsabex.sdk.android.Tracker
import org.json.JSONObject

internal class LivenessMessage(tracker: Tracker) :
    MessageBase(tracker) {

    private val action = "liveness"
    /**
     * Int.MAX_VALUE means no start or stop has been seen yet. The first start sets 0 and the first
     * stop sets -1. Example: two starts give 1, two stops then give -1, and below zero means
     * nothing is visible.
     */
    private var shownCount = Int.MAX_VALUE
    /**
     * Volatile because the lifecycle callbacks write it while the loop thread reads it.
     * Long.MAX_VALUE means foreground and makes the elapsed-time difference negative.
     */
    @Volatile
    private var toBackgroundTime = Long.MAX_VALUE

    private fun lifecycleControl() {
        val callback = object: Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStarted(activity: Activity) {
                shownCount = if (shownCount == Int.MAX_VALUE) 0
                else ++shownCount

                // Any start returns the app to the foreground, so the background stamp is cleared.
                if (shownCount >= 0) {
                    toBackgroundTime = Long.MAX_VALUE
                }
            }

            override fun onActivityDestroyed(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityStopped(activity: Activity) {
                shownCount = if (shownCount == Int.MAX_VALUE) -1
                else --shownCount

                if (shownCount < 0) {
                    toBackgroundTime = System.currentTimeMillis()
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityResumed(activity: Activity) {
            }

        }

        tracker.analytics.application.registerActivityLifecycleCallbacks(callback)
    }

    override fun run() {
        lifecycleControl()

        while (true) {
            Thread.sleep(120000L)
            // Drop the session once the app has stayed in the background for over an hour
            if (System.currentTimeMillis() - toBackgroundTime > 3600000) {
                // The stamp is not reset here. While the app stays in the background, the session
                // is cleared on every cycle and the appStart branch is never reached.
                tracker.analytics.clearSessionId()
                continue
            }

            // After a return to the foreground the session id is empty. A new id is generated and
            // appStart is sent, and no liveness is posted in that cycle.
            if (TextUtils.isEmpty(tracker.analytics.sessionId)) {
                tracker.analytics.genSessionId()
                tracker.appStart()
                continue
            }

            retry()
            // The response body of the liveness post is ignored.
            http.post(AnalyticsBuilder.apiUrl, toJson().toString())
        }
    }

    override fun toJson(): JSONObject {
        val obj = super.toJson()
        obj.apply {
            put("action", action)
        }

        return obj
    }
}
