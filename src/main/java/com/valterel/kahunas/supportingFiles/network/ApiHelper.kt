/*
 * Posts a JSON body on a background thread pool and delivers the outcome on the main thread
 * through ApiRequestCallback. post turns the body into JSON on the caller's thread. A worker then
 * opens the connection, writes the body, reads the success or error stream and parses an
 * ApiResponse. It then posts a single callback call back to the main looper.
 */
package com.valterel.kahunas.supportingFiles.network

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** Sends JSON requests off the main thread and hands the answers back on it. */
object ApiHelper {

    interface ApiRequestCallback {
        fun onResponse(response: ApiResponse?)
        fun onFailure(code: Int?, message: String?, response: ApiResponse?)
    }

    /**
     * Daemon threads do not keep the process alive when they are the only threads left.
     */
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    /**
     * Lazy, so the main looper is looked up only when the first answer is handed back.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Every answer the server gives goes to onResponse; HTTP and transport errors go to onFailure. */
    fun post(url: String, body: Any, token: String?, callback: ApiRequestCallback) {
        val json = Gson().toJson(body)
        executor.execute {
            var code: Int? = null
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                connection.outputStream.use { it.write(json.toByteArray()) }
                code = connection.responseCode
                val success = code in 200..299
                // For an error code the body comes from errorStream, which can be null. The text
                // is then null, and parsing null text gives a null response.
                val text = (if (success) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() }
                val response = try {
                    Gson().fromJson(text, ApiResponse::class.java)
                } catch (ex: Exception) {
                    null
                }
                // For failures, the server's own message takes precedence over the HTTP reason
                // phrase.
                val failure = response?.message ?: connection.responseMessage
                mainHandler.post {
                    if (success) callback.onResponse(response) else callback.onFailure(code, failure, response)
                }
            } catch (ex: Exception) {
                // code is still null when the failure happened before a status was read, for
                // example when the connection is refused.
                mainHandler.post { callback.onFailure(code, ex.message ?: ex.toString(), null) }
            }
        }
    }
}
