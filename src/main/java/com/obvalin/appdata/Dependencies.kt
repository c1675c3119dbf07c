package com.obvalin.appdata

import android.content.Context
import android.content.SharedPreferences

/**
 * Settings kept in the app's preferences, each with a plain default.
 */
object Dependencies {
    fun getPreferences(context: Context?): SharedPreferences =
        context!!.getSharedPreferences("obvalin_settings", Context.MODE_PRIVATE)

    fun getAccessToken(context: Context?): String = getPreferences(context).getString("access_token", "")!!

    fun getDateAndTimeFormat(context: Context?): String =
        getPreferences(context).getString("date_time_format", "yyyy-MM-dd HH:mm")!!

    /** The API server and file store; the stub server on this machine by default. */
    fun getServerUrl(context: Context?): String =
        getPreferences(context).getString("server_url", "http://localhost:8080/")!!

    fun isCachingEnabled(context: Context?): Boolean = getPreferences(context).getBoolean("caching_enabled", false)
}
