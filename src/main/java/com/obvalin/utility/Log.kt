/*
 * Wraps android.util.Log so callers may pass a null message, which is logged as empty text.
 */
package com.obvalin.utility

object Log {
    fun d(tag: String, message: String?) = android.util.Log.d(tag, message ?: "")

    fun e(tag: String, message: String?) = android.util.Log.e(tag, message ?: "")

    fun i(tag: String, message: String?) = android.util.Log.i(tag, message ?: "")
}
