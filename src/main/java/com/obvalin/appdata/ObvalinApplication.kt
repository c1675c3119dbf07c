/*
 * Gives AppManager its analytics instance when the process starts, before any activity runs.
 */
package com.obvalin.appdata

import android.app.Application
import com.google.firebase.analytics.FirebaseAnalytics

class ObvalinApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppManager.getInstance().analytics = FirebaseAnalytics.getInstance(this)
    }
}
