/*
 * Keeps at most one spinner dialog, which the user cannot cancel; show dismisses any earlier one
 * first.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar

/** One loading dialog at a time. */
object ProgressDialog {
    private var dialog: Dialog? = null

    fun show(activity: Activity) {
        dismiss()
        dialog = Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            setCancelable(false)
            show()
        }
    }

    fun dismiss() {
        // Only a showing dialog is dismissed; the reference is cleared either way.
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
