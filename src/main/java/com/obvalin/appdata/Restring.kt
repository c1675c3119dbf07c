/*
 * Looks up string resources; a null context makes !! throw.
 */
package com.obvalin.appdata

import android.content.Context

object Restring {
    fun getString(context: Context?, resId: Int): String = context!!.getString(resId)
}
