/*
 * Base dispatcher that acts as a context's interceptor element. Its get and minusKey match
 * InterceptorKey and any ContextKey rooted at its own key, and subclasses supply dispatch.
 * Limiting parallelism wraps the instance in a BoundedDispatcher.
 */
package app.modules

import coroutine.ContextElement
import coroutine.ContextElementBase
import coroutine.ElementKey
import coroutine.EmptyTaskContext
import coroutine.Interceptor
import coroutine.InterceptorKey
import coroutine.TaskContext
import threading.BoundedDispatcher
import threading.DispatchSupport

abstract class Dispatcher : ContextElementBase(InterceptorKey), Interceptor {
    abstract fun dispatch(context: TaskContext, block: Runnable)

    open fun dispatchYield(context: TaskContext, block: Runnable) {
        DispatchSupport.dispatchYield(this, context, block)
    }

    open fun isDispatchNeeded(context: TaskContext): Boolean {
        // By default only an InlineDispatcher skips dispatch; subclasses can override this.
        return this !is InlineDispatcher
    }

    open fun withParallelism(parallelism: Int): Dispatcher {
        // Parallelism is validated before this instance is wrapped.
        DispatchSupport.checkParallelism(parallelism)
        return BoundedDispatcher(this, parallelism)
    }

    final override fun get(key: ElementKey): ContextElement? {
        if (key is ContextKey) {
            val ownKey = this.key
            // A ContextKey matches when it is this key or is rooted at it; its block then decides,
            // and a null block result means nothing is found.
            if (ownKey === key || key.rootKey === ownKey) {
                val element = key.block(this)
                if (element != null) {
                    return element
                }
            }
            return null
        }
        if (InterceptorKey === key) {
            return this
        }
        return null
    }

    override fun toString(): String {
        return javaClass.simpleName + "@" + ScopeSupport.hexAddress(this)
    }

    final override fun minusKey(key: ElementKey): TaskContext {
        if (key is ContextKey) {
            val ownKey = this.key
            // Removal mirrors get: a matching ContextKey removes this element only when its block
            // returns non-null.
            if ((ownKey === key || key.rootKey === ownKey) && key.block(this) != null) {
                return EmptyTaskContext
            }
        } else if (InterceptorKey === key) {
            return EmptyTaskContext
        }
        return this
    }

    companion object {
        /**
         * Default key rooted at InterceptorKey, whose block is DispatcherCast(0).
         */
        @JvmField
        val DEFAULT_KEY = ContextKey(InterceptorKey, DispatcherCast(0))
    }
}
