/*
 * Base for activities, adding a shortcut that dismisses the shared progress dialog.
 */
package com.obvalin.structure

import androidx.appcompat.app.AppCompatActivity
import com.obvalin.dialog.ProgressDialog

open class BaseActivity : AppCompatActivity() {
    fun hideLoading() = ProgressDialog.dismiss()
}
