/*
 * Builds the pieces that task contexts are made of: job elements under one private key, scopes
 * that wrap a context, a shared background dispatcher and one that runs blocks in place. Elements
 * made here are joined with TaskContext.plus, and DispatcherCast takes a Dispatcher back out of a
 * context element.
 */
package app.modules

import coroutine.ContextElement
import coroutine.ContextElementBase
import coroutine.ElementKey
import coroutine.TaskContext
import java.util.concurrent.Executors

object ScopeSupport {
    private object JobKey : ElementKey

    /**
     * This is the identity hash in hex, so it ignores any overridden hashCode; toString uses it to
     * tell job instances apart.
     */
    fun hexAddress(o: Any): String = Integer.toHexString(System.identityHashCode(o))

    fun newJob(): ContextElement = object : ContextElementBase(JobKey) {
        override fun toString() = "Job@" + hexAddress(this)
    }

    fun scopeOf(context: TaskContext): TaskScope = TaskScope(context)
}

/** The context that a group of tasks runs with. */
class TaskScope(val context: TaskContext)

object DispatcherPool {
    val background: Dispatcher = BackgroundDispatcher()

    /** Runs blocks on a shared pool of daemon threads, one per core. */
    private class BackgroundDispatcher : Dispatcher() {
        // The pool is sized once from the core count, and its daemon threads do not keep the JVM
        // running.
        private val pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()) { block ->
            Thread(block, "background").apply { isDaemon = true }
        }

        override fun dispatch(context: TaskContext, block: Runnable) = pool.execute(block)
    }
}

/** Runs each block in place, on the calling thread. */
object InlineDispatcher : Dispatcher() {
    override fun dispatch(context: TaskContext, block: Runnable) = block.run()
}

/** Gives the element as the key's target type: kind 0 as a [Dispatcher], or null. */
class DispatcherCast(private val kind: Int) : (ContextElement) -> ContextElement? {
    /**
     * Example: kind 0 applied to InlineDispatcher gives InlineDispatcher, and applied to a job
     * element gives null; any other kind always gives null.
     */
    override fun invoke(element: ContextElement): ContextElement? = when (kind) {
        0 -> element as? Dispatcher
        else -> null
    }
}
