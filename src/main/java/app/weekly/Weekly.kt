/*
 * Holds the selected entry type and filters a list down to the first count Entry items of one day;
 * non-Entry items are skipped and a negative count throws.
 */
package app.weekly

import androidx.lifecycle.ViewModel
import app.data.Entry
import app.data.EntryType
import app.data.TypeSelection
import app.pom.PomFunction
import java.time.DayOfWeek
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class WeeklyViewModel : ViewModel() {
    val selection = MutableStateFlow(TypeSelection(EntryType.WORK))

    fun selectType(type: EntryType) {
        // The cast throws if PomFunction gives anything but a TypeSelection.
        selection.update { PomFunction(19, type)(it) as TypeSelection }
    }
}

/** The entries of [day] in [list], the first [count] of them. */
fun entriesForDay(list: List<*>, day: DayOfWeek, count: Int): List<Entry> =
    list.filterIsInstance<Entry>().filter { it.day == day }.take(count)
