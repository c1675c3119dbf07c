/*
 * Wraps an AlertDialog with OK and Cancel buttons and a message from a string resource. Builder
 * collects the message and the listener, build creates the dialog, and show displays it.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import com.obvalin.appdata.Restring

/** A yes/no question; the listener hears the answer. */
class OptionsDialog private constructor(private val dialog: AlertDialog) {
    fun show() = dialog.show()

    interface Listener {
        fun performPositiveAction(purpose: Int, backpack: Bundle?)

        fun performNegativeAction(purpose: Int, backpack: Bundle?)
    }

    class Builder(private val activity: Activity) {
        /**
         * Stays 0 until message() is called; build looks it up as a resource, so message must be
         * set first.
         */
        private var message = 0
        private var listener: Listener? = null

        fun message(resId: Int) = apply { message = resId }

        fun listener(listener: Listener) = apply { this.listener = listener }

        fun build() = OptionsDialog(AlertDialog.Builder(activity)
            .setMessage(Restring.getString(activity, message))
            .setPositiveButton(android.R.string.ok) { _, _ -> listener?.performPositiveAction(0, null) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener?.performNegativeAction(0, null) }
            .create())
    }
}
