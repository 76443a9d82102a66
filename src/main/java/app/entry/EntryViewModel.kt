/*
 * Holds the last saved Entry in a StateFlow, null until save runs; saving an Entry equal to the
 * current one notifies no collector.
 */
package app.entry

import androidx.lifecycle.ViewModel
import app.data.Entry
import kotlinx.coroutines.flow.MutableStateFlow

class EntryViewModel : ViewModel() {
    val saved = MutableStateFlow<Entry?>(null)

    fun save(entry: Entry) {
        saved.value = entry
    }
}
