/*
 * A view model exposing stats UI state, which starts empty, zero and false; change it with copy.
 */
package stats

import androidx.lifecycle.ViewModel
import data.Repository
import kotlinx.coroutines.flow.MutableStateFlow

class StatsViewModel(val repository: Repository) : ViewModel() {
    val uiState = MutableStateFlow(StatsUiState())
}

data class StatsUiState(
    val items: List<Any?> = emptyList(),
    val selectedItems: List<Any?> = emptyList(),
    val nodesInCloud: Int = 0,
    val backgroundEnabled: Boolean = false,
)
