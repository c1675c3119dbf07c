/*
 * Forwards debug messages to the app's Log wrapper, which turns null into empty text.
 */
package com.obvalin.utility

object Debugger {
    fun logD(tag: String, message: String?) = Log.d(tag, message)
}
