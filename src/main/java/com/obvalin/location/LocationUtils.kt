/*
 * Reads coordinates from the GPS provider's last known location without asking for a new fix. With
 * no context, no permission or no stored location, both getters return 0.0.
 */
package com.obvalin.location

import android.content.Context
import android.location.Location
import android.location.LocationManager

object LocationUtils {
    private fun getLastLocation(context: Context?): Location? = try {
        (context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?)?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
    } catch (e: SecurityException) {
        null
    }

    fun getLATITUDE(context: Context?): Double = getLastLocation(context)?.latitude ?: 0.0

    fun getLONGITUDE(context: Context?): Double = getLastLocation(context)?.longitude ?: 0.0
}
