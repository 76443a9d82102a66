package app.util

import java.time.DayOfWeek

/** The day's 0-based index from Monday. */
fun dayIndex(day: DayOfWeek): Int = day.value - 1
