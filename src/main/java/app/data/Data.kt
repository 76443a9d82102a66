/*
 * Plain state holders and enums for the display mode, screen mode and entry type, with each entry
 * tied to a DayOfWeek.
 */
package app.data

import java.time.DayOfWeek

/** The days of the week, by index from Monday, that a schedule is on. */
data class DaySchedule(val days: Set<Int>)

data class SettingsState(val displayMode: DisplayMode)

data class ScreenState(val mode: ScreenMode)

data class TypeSelection(val type: EntryType)

data class Entry(val day: DayOfWeek)

enum class DisplayMode { LIST, CALENDAR }

enum class ScreenMode { NORMAL, FULLSCREEN }

enum class EntryType { WORK, BREAK }
