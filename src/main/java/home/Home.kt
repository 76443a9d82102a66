/*
 * A view model with two flags, and three suspend jobs that each take a CoroutineScope they do not
 * use. Each job sets one flag true: loaded, observing or ScreenState.home.
 */
package home

import androidx.lifecycle.ViewModel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import ui.ScreenState

class HomeViewModel : ViewModel() {
    val loaded = MutableStateFlow(false)
    val observing = MutableStateFlow(false)
}

/** Loads the home screen's data. */
class HomeLoadJob(private val viewModel: HomeViewModel, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Setting true a second time emits nothing, because StateFlow skips equal values.
        viewModel.loaded.value = true
    }
}

/** Starts observing the home screen's data. */
class HomeObserveJob(private val viewModel: HomeViewModel, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.observing.value = true
    }
}

/** Puts the home screen's state in place. */
class HomeStateJob(private val state: ScreenState, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This is a plain field, not a flow, so nothing is notified of the change.
        state.home = true
    }
}
