/*
 * Callback that is handed a Date.
 */
package com.obvalin.listener

import java.util.Date

interface DateListener {
    fun onDateFetched(date: Date)
}
