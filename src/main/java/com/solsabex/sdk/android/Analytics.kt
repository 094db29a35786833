/*
 * Supplies the device, app, user and session fields for outgoing messages. Construction reads the
 * persistent device id from the "System" table through DBHelper, or creates and stores one. It
 * then starts an in-memory session id, so both are set before any message reads them. User ids
 * stay empty until setUser is called, and the other values are looked up again on each access.
 */
package com.solsabex.sdk.android

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.os.Build
import android.provider.Settings
import com.solsabex.sdk.android.common.DBHelper
import com.solsabex.sdk.android.common.NetworkHelper
import java.util.Locale
import java.util.UUID

/**
 * Gathers the device, app and user fields used by outgoing messages. Most values are read again
 * from the application on every access, so they follow configuration changes such as rotation.
 */
class Analytics constructor(activity: Activity) {
    internal val application: Application = activity.application
    /**
     * Declared before the init block, so it is already built when setUUID runs, because property
     * initializers and init blocks run in source order.
     */
    internal val dbHelper = DBHelper(application, null)

    internal val density: Float
        get() = application.resources.displayMetrics.density

    internal val densityDpi: Int
        get() = application.resources.displayMetrics.densityDpi

    internal val deviceModel: String
        get() = Build.MODEL

    internal val deviceBrand: String
        get() = Build.BRAND

    //序號
    internal var uuId = ""

    //存在記憶體中的session id
    internal var sessionId = ""

    internal var userId = ""
    internal var platformUserId = ""

    init {
        setUUID()
        genSessionId()
    }

    // Reads the stored device id, or creates and stores a new one
    private fun setUUID() {
        // Opened writable because a missing id is inserted into the same database below.
        val db = dbHelper.writableDatabase

        var uuid = ""
        var sqlSelect = String.format("SELECT value FROM %s WHERE key = '%s' LIMIT 1;", "System", "deviceId")
        val cursor = db.rawQuery(sqlSelect, null)
        try {
            // Column 0 of the first row is the stored id; an empty result, or a failed query,
            // leaves uuid empty, which triggers creation below.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                uuid = cursor.getString(0)
            } else {
                println("查無deviceID")
            }
        } catch (e: Exception) {
            println("查詢deviceID錯誤: " + e.message)
        } finally {
            cursor.close()
        }

        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString()

            val values = ContentValues()
            values.put("key", "deviceId")
            values.put("value", uuid)
            // insert returns -1 on failure; the new id is still used for this instance but is not
            // stored, so the next construction creates a different one.
            if (db.insert("System", null, values) == -1L) {
                println("寫入deviceID失敗")
            }
        }
        uuId = uuid
    }

    internal fun clearSessionId() {
        sessionId = ""
    }

    /**
     * Each call replaces the session id with a new random UUID; clearSessionId empties it instead.
     */
    internal fun genSessionId() {
        sessionId = UUID.randomUUID().toString()
    }

    @SuppressLint("HardwareIds")
    internal fun getAndroidId(): String? {
        var id: String?
        try {
            id = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            id = null
        }
        return id
    }

    internal val country: String
        get() {
            return Locale.getDefault().country
        }

    internal val language: String
        get() {
            return Locale.getDefault().language
        }

    internal val heightPixels: Int
        get() {
            return application.resources.displayMetrics.heightPixels
        }

    internal val widthPixels: Int
        get() {
            return application.resources.displayMetrics.widthPixels
        }

    internal val network: String
        get() {
            val networkHelper = NetworkHelper()
            return networkHelper.getNetworkType(application)
        }

    internal val packageName: String
        get() {
            return application.getPackageName()
        }

    internal val osVersion: String
        get() {
            return Build.VERSION.RELEASE
        }

    internal val versionName: String
        get() {
            var versionName = ""
            try
            {
                // Uses this class's packageName getter; a missing package or a null versionName
                // gives an empty string.
                versionName = application.packageManager.getPackageInfo(packageName, 0).versionName ?: ""
            }
            catch (e: Exception)
            {
                println(e.message)
            }
            return versionName
        }

    internal val versionCode: Long
        get() {
            var versionCode: Long = 0
            try {
                // From API 28 (P) the long version code is read; older releases return the int
                // versionCode widened to Long. Any failure leaves 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode =
                        application.packageManager.getPackageInfo(application.packageName, 0).longVersionCode
                } else {
                    versionCode =
                        application.packageManager.getPackageInfo(application.packageName, 0).versionCode.toLong()
                }
            } catch (e: Exception) {
                println(e.message)
            }

            return versionCode
        }

    internal val useVPN: Boolean
        get() {
            val networkHelper = NetworkHelper()
            return networkHelper.isVpnNetwork(application)
        }

    /**
     * Both ids are overwritten together; logout passes empty strings, and charge refuses to run
     * while userId is empty.
     */
    internal fun setUser(userId: String, platformUserId: String) {
        this.userId = userId
        this.platformUserId = platformUserId
    }
}
