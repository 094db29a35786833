/*
 * Builds a JSON snapshot of app, device, session and user fields from the tracker's analytics and
 * posts it to AnalyticsBuilder.apiUrl on its own thread via run. If both posts return an empty
 * result, the payload is stored in the Message table with a counter of 0. retry replays every
 * stored row, deleting it on success or once its counter reaches 60, and otherwise incrementing
 * the counter. Subclasses can override toJson to change the payload.
 */
package com.solsabex.sdk.android.message

import android.content.ContentValues
import android.text.TextUtils
import com.solsabex.sdk.android.AnalyticsBuilder
import com.solsabex.sdk.android.Tracker
import com.solsabex.sdk.android.common.HttpHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * Each instance takes the analytics' shared writable database handle when constructed, even if
 * neither run nor retry is called.
 */
open class MessageBase(val tracker: Tracker) : Thread() {
    /**
     * Every caller treats a null or empty post result as failure, since TextUtils.isEmpty covers
     * both.
     */
    internal val http = HttpHelper()

    private val db = tracker.analytics.dbHelper.writableDatabase
    private val table = "Message"

    /**
     * 重送有問題的message
     */
    fun retry(){
        // The cursor is read by index, so key, value and number must stay in columns 0, 1 and 2.
        val query = String.format("SELECT key,value,number FROM %s;",table)
        val cursor = db.rawQuery(query, null)

        try{
            if(cursor.count>0){
                while (cursor.moveToNext()) {
                    val key = cursor.getString(0)
                    val value = cursor.getString(1)
                    val number = cursor.getInt(2)

                    // The stored payload is resent unchanged.
                    val result = http.post(AnalyticsBuilder.apiUrl,value)

                    // The row is matched by the integer key that run stored.
                    val where = String.format("key=%s;",key)
                    if(!TextUtils.isEmpty(result)){
                        if(db.delete(table,where,null)==0){
                            println("刪除message失敗")
                        }
                    }else{
                        // Each failure below 60 adds one, so a row stored at 0 is deleted on its
                        // 61st failed retry.
                        if(number>=60) {
                            println("重試次數超出限制，刪除message: $key")
                            if(db.delete(table,where,null)==0){
                                println("刪除message失敗")
                            }
                        }else{
                            val cv = ContentValues()
                            cv.put("number",number+1)
                            if(db.update(table,cv,where,null)==0){
                                println("編輯message失敗")
                            }
                        }
                    }

                    // The 200 ms pause spaces out the posts and blocks the calling thread while
                    // rows remain.
                    Thread.sleep(200)
                }

            }
        }catch(e:Exception) {
            println("查詢message錯誤: ${e.message}")
        }finally {
            // Closing in finally releases the cursor on both success and error.
            cursor.close()
        }
    }

    override fun run() {
        // The JSON is built once, so both attempts and any stored row carry the same string.
        val result = toJson().toString()

        var post = http.post(AnalyticsBuilder.apiUrl,result)
        if(TextUtils.isEmpty(post)){
            //失敗則重試一次
            Thread.sleep(3000)
            post = http.post(AnalyticsBuilder.apiUrl,result)
            if(TextUtils.isEmpty(post)){
                try{
                    //存資料庫
                    val key = result.hashCode()
                    val cv = ContentValues()
                    cv.put("key",key)
                    cv.put("value",result)
                    cv.put("number",0)
                    if(db.insert(table,null,cv)==-1L){
                        println("寫入message失敗")
                    }
                }catch(e:Exception) {
                    println("寫入message錯誤: ${e.message}")
                }
            }
        }
    }

    @Throws(JSONException::class)
    open fun toJson(): JSONObject {
        val analytics = tracker.analytics
        val json = JSONObject()
        json.put("appKey", AnalyticsBuilder.appKey)
        json.put("androidId", analytics.getAndroidId())
        json.put("deviceId", analytics.uuId)
        json.put("sessionId", analytics.sessionId)
        json.put("packageName", analytics.packageName)
        json.put("versionName", analytics.versionName)
        json.put("versionCode", analytics.versionCode)
        json.put("width", analytics.widthPixels)
        json.put("height", analytics.heightPixels)
        json.put("densityDpi", analytics.densityDpi)
        json.put("density", analytics.density)
        json.put("lang", analytics.language)
        json.put("country", analytics.country)
        json.put("osVersion", analytics.osVersion)
        json.put("deviceModel", analytics.deviceModel)
        json.put("deviceBrand", analytics.deviceBrand)
        json.put("network", analytics.network)
        json.put("useVPN", analytics.useVPN)
        json.put("osType", 1)
        json.put("userId", tracker.analytics.userId)
        json.put("platformUserId", tracker.analytics.platformUserId)
        return json
    }
}
