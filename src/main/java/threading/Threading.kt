/*
 * Dispatch helpers, a dispatcher that caps how many blocks run at once on top of another
 * dispatcher, and records of thread-bound elements with their values.
 */
package threading

import app.modules.Dispatcher
import coroutine.ContextElement
import coroutine.TaskContext

object DispatchSupport {
    fun dispatchYield(dispatcher: Dispatcher, context: TaskContext, block: Runnable) {
        dispatcher.dispatch(context, block)
    }

    fun checkParallelism(parallelism: Int) {
        // require throws IllegalArgumentException for zero or less.
        require(parallelism >= 1) { "Expected positive parallelism level, but got $parallelism" }
    }
}

/** Runs blocks on [dispatcher], never more than [parallelism] of them at once. */
class BoundedDispatcher(private val dispatcher: Dispatcher, private val parallelism: Int) : Dispatcher() {
    private val queue = ArrayDeque<Runnable>()
    private var running = 0

    override fun dispatch(context: TaskContext, block: Runnable) {
        // Every change to queue and running happens under the queue lock.
        synchronized(queue) {
            queue.addLast(block)
            // At the cap, the block just waits in the queue until a running worker loop takes it.
            if (running >= parallelism) return
            running++
        }
        // Each worker drains the queue. The empty check and running-- share one lock, so a block
        // queued meanwhile is either taken by this loop or starts a new one. Example: with cap 1
        // and six blocks, one loop runs all six in order.
        dispatcher.dispatch(context) {
            while (true) {
                val next = synchronized(queue) { queue.removeFirstOrNull().also { if (it == null) running-- } } ?: break
                next.run()
            }
        }
    }
}

/** An element that sets up thread state while its task runs. */
interface ThreadBoundElement : ContextElement {
    fun updateThreadContext(context: TaskContext): Any?
}

/** The thread-bound elements of [context] and the values they returned, in the same order. */
class ThreadStates(val context: TaskContext, size: Int) {
    val values = arrayOfNulls<Any?>(size)
    val elements = arrayOfNulls<ThreadBoundElement>(size)
    var index = 0
}
