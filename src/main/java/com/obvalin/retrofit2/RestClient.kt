/*
 * Defines the task endpoints and builds a Retrofit interface on demand for whatever server URL the
 * settings hold at that moment. Every interface shares one OkHttpClient, so its dispatcher sees
 * all running calls, which the tests count.
 */
package com.obvalin.retrofit2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obvalin.appdata.Dependencies
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

object RestClient {
    val client = OkHttpClient()

    interface ApiInterface {
        // The form map has the type of CommonParams.map; the @Body methods take CommonParamJson's
        // HashMap<String, Any>, which Gson writes as JSON.
        @FormUrlEncoded
        @POST("edit_multiple_tasks")
        fun editMultipleTasks(@FieldMap map: HashMap<String, String>): Call<CommonResponse>

        @POST("update_custom_fields")
        fun updateCustomFields(@Body map: HashMap<String, Any>): Call<CommonResponse>

        @POST("edit_task")
        fun editTask(@Body map: HashMap<String, Any>): Call<CommonResponse>
    }

    /** Built for the server address that the settings hold now; answers arrive on the main thread. */
    fun getApiInterface(context: Context?): ApiInterface = Retrofit.Builder()
        .baseUrl(Dependencies.getServerUrl(context))
        .client(client)
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiInterface::class.java)
}
