/*
 * A view model that counts refreshes, and a suspend job that raises the count by one on each run,
 * so collectors see 0, then 1, then 2.
 */
package overview

import androidx.lifecycle.ViewModel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

class OverviewViewModel : ViewModel() {
    val refreshes = MutableStateFlow(0)
}

/** Refreshes the overview. */
class OverviewRefreshJob(private val viewModel: OverviewViewModel, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.refreshes.value++
    }
}
