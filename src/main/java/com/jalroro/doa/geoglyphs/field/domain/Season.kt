package com.jalroro.doa.geoglyphs.field.domain

import java.time.LocalDate
import java.time.Month

/**
 * The season-of-recording title:
 *   Winter: Dec-Feb.  Summer: Mar-May.  Monsoon: Jun-Sep.  Post-monsoon: Oct-Nov.
 */
object Season {
    fun of(date: LocalDate): String = when (date.month) {
        Month.MARCH, Month.APRIL, Month.MAY -> "Summer"
        Month.JUNE, Month.JULY, Month.AUGUST, Month.SEPTEMBER -> "Monsoon"
        Month.OCTOBER, Month.NOVEMBER -> "Post-monsoon"
        else -> "Winter"
    }
}
