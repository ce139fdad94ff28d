/*
 * Formats a sheet instance's date, time and address for display and leaves out any part that is
 * blank.
 */
package com.mirivia.app720.common.helper

import lib.core.data.models.SheetInstanceDetails
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object SheetTextFormatter {
    /** "date time" of a sheet instance in the app's time zone; the time is the stored one, else the date's hour. */
    fun formatDate(timeZoneId: String?, details: SheetInstanceDetails, hourFormat: String, dateFormat: String): String {
        val date = details.date
        fun format(pattern: String) = SimpleDateFormat(pattern, Locale.getDefault()).apply {
            // A null or blank zone id falls back to the device's time zone.
            timeZone = timeZoneId?.takeIf { it.isNotBlank() }?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()
        }.format(date!!)
        val time = details.time.ifBlank { if (date != null) format(hourFormat) else "" }
        // Blank parts are dropped before joining: with no date and a time of "10:00" the result is
        // "10:00", and with neither the result is "".
        return listOf(if (date != null) format(dateFormat) else "", time).filter { it.isNotBlank() }.joinToString(" ")
    }

    fun formatAddress(details: SheetInstanceDetails): String? = details.address.takeIf { it.isNotBlank() }
}
