// Stand-in for the Firebase Analytics SDK, which Maven Central does not serve: it keeps the
// events it is handed in memory and writes each to the log; nothing is sent anywhere.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    val events = ArrayList<String>()

    fun logEvent(name: String, params: Bundle?) {
        events.add(name)
        Log.i("FirebaseAnalytics", "$name $params")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
