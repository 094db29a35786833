/*
 * Sends a JSON body by HTTP POST and returns the response body as text, with three-second connect
 * and read timeouts.
 */
package com.solsabex.sdk.android.common

import java.io.DataOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

class HttpHelper {

    private val contentType = "application/json; charset=UTF-8"
    private val accept = "application/json"

    fun post(urlStr: String, json: String): String? {
        // Starts as an empty string. Any failure before the body is read returns "" rather than
        // null, including a 4xx or 5xx status, which makes getInputStream throw.
        var result: String? = ""
        var connection: HttpURLConnection? = null
        var os: OutputStream? = null
        var wr: DataOutputStream? = null
        try {
            val url = URL(urlStr)
            connection = url.openConnection() as HttpURLConnection?
            connection!!.setRequestProperty("Content-Type", contentType)
            connection.setRequestProperty("Accept", accept)
            connection.doOutput = true
            connection.doInput = true
            connection.requestMethod = "POST"
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            connection.useCaches = false

            os = connection.outputStream
            wr = DataOutputStream(os)
            wr.write(json.toByteArray(Charset.forName("UTF-8")))
            wr.flush()

            connection.getInputStream().bufferedReader().use {
                result = it.readText()
            }
        } catch (e: Exception) {
            // Every exception is printed and swallowed, so callers get the same "" for a failed
            // post as for an empty reply.
            println(e.message)
        } finally {
            // Closes the streams before releasing the connection. Each is null-checked because the
            // failure may come before it was opened.
            wr?.close()
            os?.close()
            connection?.disconnect()
        }

        return result
    }
}
