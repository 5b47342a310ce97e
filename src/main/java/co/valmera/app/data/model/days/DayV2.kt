package co.valmera.app.data.model.days

import java.io.Serializable

/** A weekday as a timetable tab shows it: its name and ISO number (Monday 1 to Sunday 7). */
data class DayV2(val dayText: String, val dayNumber: Int) : Serializable
