/*
 * One shared instance formats and parses dates with an English locale, so month and day names do
 * not follow the device language.
 */
package com.obvalin.utility

import android.content.Context
import com.obvalin.appdata.Dependencies
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateUtils private constructor() {
    fun getFormattedDate(date: Date, format: String): String = SimpleDateFormat(format, Locale.ENGLISH).format(date)

    /**
     * A string that does not match the format, or a null one (parsed as empty), makes parse throw
     * ParseException instead of returning.
     */
    fun getDate(date: String?, format: String): Date = SimpleDateFormat(format, Locale.ENGLISH).parse(date ?: "")!!

    /** Reschedule times are kept in the user's date and time format. */
    fun getRescheduleDate(date: String?, context: Context): Date = getDate(date, Dependencies.getDateAndTimeFormat(context))

    companion object {
        private val instance = DateUtils()

        fun getInstance() = instance
    }
}
