/*
 * A single shared instance for services the screens share: network checks, the decision to cache
 * task changes, analytics events, permission requests and file uploads. The analytics handle stays
 * null until ObvalinApplication sets it, and events logged before then do nothing. An upload PUTs
 * the file to the server URL from Dependencies. It reports to an AWSUploadListener on the main
 * thread.
 */
package com.obvalin.appdata

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.obvalin.R
import com.obvalin.listener.AWSUploadListener
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.Utils
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class AppManager private constructor() {
    var analytics: FirebaseAnalytics? = null

    /**
     * A null context or a missing connectivity service counts as offline.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /** Changes are kept locally when there is no network and caching is on. */
    fun isCachingRequiredForTask(context: Context?): Boolean =
        !isNetworkAvailable(context) && Dependencies.isCachingEnabled(context)

    /**
     * Passes when online or when caching is on; otherwise it shows a no-internet snackbar and
     * returns false, so the caller can simply stop.
     */
    fun isNetworkOrCacheEnableForTask(activity: Activity?): Boolean {
        if (isNetworkAvailable(activity) || Dependencies.isCachingEnabled(activity)) return true
        Utils.snackBar(activity, Restring.getString(activity, R.string.no_internet_connection))
        return false
    }

    fun logFirebaseEvent(event: String) {
        analytics?.logEvent(event, null)
    }

    /**
     * Puts the file into the file store's folder; the listener hears, on the main thread, the
     * stored file's URL or the error.
     */
    fun uploadFile(activity: Activity?, path: String, folder: String, listener: AWSUploadListener) {
        val file = File(path)
        val main = Handler(Looper.getMainLooper())
        val request = Request.Builder().url(Dependencies.getServerUrl(activity) + "upload/" + folder + "/" + file.name)
            .put(RequestBody.create(MediaType.get("application/octet-stream"), file)).build()
        // OkHttp calls these callbacks off the main thread, so both results are posted to main.
        RestClient.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { listener.onError(e.message ?: e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                // An empty or non-JSON body becomes null, and the result is reported as an error
                // with the HTTP status message.
                val body = try {
                    Gson().fromJson(response.body()?.string(), CommonResponse::class.java)
                } catch (e: Exception) {
                    null
                }
                // Only a data object holding a string "url" counts as the stored file's address.
                val url = (body?.data as? Map<*, *>)?.get("url") as? String
                main.post {
                    // Success needs both errorCode 200 and a URL; otherwise the server message, or
                    // failing that the HTTP status message, goes to onError.
                    if (body?.errorCode == Constants.HTTP_SUCCESS && url != null) listener.onUploaded(url)
                    else listener.onError(body?.message ?: response.message())
                }
            }
        })
    }

    /**
     * True when every permission is granted; otherwise asks for the missing ones and returns false.
     */
    fun askUserToGrantPermission(activity: Activity, permissions: Array<String>, explanation: String?, requestCode: Int): Boolean {
        // Only permissions not yet granted are requested; if all are granted, nothing is shown.
        val missing = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return true
        explanation?.let { Utils.snackBar(activity, it) }
        // The user's answer arrives later in the activity's onRequestPermissionsResult with this
        // requestCode.
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        return false
    }

    companion object {
        /**
         * Created with the companion; the private constructor leaves this as the only instance.
         */
        private val instance = AppManager()

        fun getInstance(): AppManager = instance
    }
}
