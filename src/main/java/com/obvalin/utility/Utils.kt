/*
 * Shared helpers for strings, snackbars, toasts, sizes, views, folders and a date-then-time
 * picker. They keep no state of their own; getDirectory creates folders as a side effect, and
 * getDateAndTime chains two dialogs through one Calendar.
 */
package com.obvalin.utility

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Environment
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ProgressDialog
import com.obvalin.listener.DateListener
import java.io.File
import java.util.Calendar
import java.util.Date
import kotlin.math.roundToInt

object Utils {
    /** The first value that is not empty, or "". */
    fun assign(vararg values: String?): String = values.firstOrNull { !it.isNullOrEmpty() } ?: ""

    fun isEmpty(value: String?) = value.isNullOrEmpty()

    fun hasData(value: String?) = !isEmpty(value)

    /** type 0 is an error (red), 1 a plain message. */
    fun snackBar(activity: Activity?, message: String?, type: Int = 0) = snackBar(activity, message, null, type)

    fun snackBar(activity: Activity?, message: String?, view: View?, type: Int) {
        // A given view comes first, then the activity's content view; with neither, the call
        // returns without showing anything.
        val parent = view ?: activity?.findViewById(android.R.id.content) ?: return
        val snackbar = Snackbar.make(parent, message ?: "", Snackbar.LENGTH_LONG)
        // Only type 0 gets the error colour; any other type keeps the default background.
        if (type == 0) snackbar.view.setBackgroundColor(ContextCompat.getColor(parent.context, R.color.snackbar_bg_color_error))
        snackbar.show()
    }

    fun showErrorToast(errorCode: Int?, activity: Activity?) {
        activity ?: return
        // The code follows in brackets, so the tests can match an ending such as (409); a null
        // code prints as (null).
        Toast.makeText(activity, Restring.getString(activity, R.string.tough_luck_something_went_wrong) + " ($errorCode)", Toast.LENGTH_SHORT).show()
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5, which becomes 28.
     */
    fun dpToPx(activity: Activity, dp: Float): Int = (dp * activity.resources.displayMetrics.density).roundToInt()

    fun setVisibility(visibility: Int, vararg views: View) = views.forEach { it.visibility = visibility }

    fun setOnClickListener(listener: View.OnClickListener, vararg views: View) = views.forEach { it.setOnClickListener(listener) }

    fun hideSoftKeyboard(activity: Activity?, view: View) {
        val manager = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
        manager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun hideCustomProgressDialog() = ProgressDialog.dismiss()

    /**
     * Integer division drops the remainder: 2047 bytes give 1, and anything under 1024 bytes gives
     * 0.
     */
    fun getFileSizeinKB(file: File): Long = file.length() / 1024

    /** The app's folder for files of the type, made when missing. */
    fun getDirectory(type: Constants.FileType): String {
        val directory = File(Environment.getExternalStorageDirectory(), "Obvalin/" + type.folder)
        // mkdirs returns false when the folder already exists; that result is ignored and the path
        // is returned either way.
        directory.mkdirs()
        return directory.path
    }

    fun logRequestBody(map: Map<String, Any>) = Log.d("RequestBody", map.toString())

    /**
     * A date picker opened at date (nothing before minDate), then a time picker; the listener
     * gets the date and time picked.
     */
    fun getDateAndTime(activity: AppCompatActivity, date: Date, minDate: Long, listener: DateListener) {
        // One Calendar carries the picked day into the time callback, so the hour and minute are
        // set on that day.
        val calendar = Calendar.getInstance()
        calendar.time = date
        val dialog = DatePickerDialog(activity, { _, year, month, day ->
            calendar.set(year, month, day)
            // Opens only after a day is chosen and starts at the given date's hour and minute;
            // false asks for a 12-hour clock.
            TimePickerDialog(activity, { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                listener.onDateFetched(calendar.time)
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // The lower bound limits the date dialog only; on the minimum day, the time picker can
        // still choose an earlier hour.
        dialog.datePicker.minDate = minDate
        dialog.show()
    }
}
