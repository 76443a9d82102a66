/*
 * An immutable, keyed set of elements, kept as a left-nested chain. Each CombinedTaskContext holds
 * its newest element outside the rest, a lone element acts as a one-element context, and
 * EmptyTaskContext ends the chain. fold walks from the innermost, oldest element outward, while
 * get searches from the outside in. minusKey rebuilds only the part of the chain above the removed
 * element. Keys match by identity.
 */
package coroutine

import app.modules.DefinitionFunction

/** Marks the key under which an element sits in a [TaskContext]. */
interface ElementKey

/** A set of elements, one per key, that a task runs with. */
interface TaskContext {
    fun get(key: ElementKey): ContextElement?

    fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R

    /** Adds the elements of [context], replacing same-key ones and keeping the interceptor outermost. */
    fun plus(context: TaskContext): TaskContext =
        if (context === EmptyTaskContext) this else context.fold<Any?>(this, DefinitionFunction(28)) as TaskContext

    fun minusKey(key: ElementKey): TaskContext
}

/** A context of one element, found by its [key]. */
interface ContextElement : TaskContext {
    val key: ElementKey

    /**
     * Keys are compared with ===, so two distinct key objects never match, even if they compare
     * equal.
     */
    override fun get(key: ElementKey): ContextElement? = if (this.key === key) this else null

    override fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R = operation(initial, this)

    override fun minusKey(key: ElementKey): TaskContext = if (this.key === key) EmptyTaskContext else this
}

abstract class ContextElementBase(override val key: ElementKey) : ContextElement

object EmptyTaskContext : TaskContext {
    override fun get(key: ElementKey): ContextElement? = null

    override fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R = initial

    override fun plus(context: TaskContext): TaskContext = context

    override fun minusKey(key: ElementKey): TaskContext = this

    override fun toString(): String = "EmptyTaskContext"
}

/** The outer [element] around the rest of the context, [left]. */
class CombinedTaskContext(private val element: ContextElement, private val left: TaskContext) : TaskContext {
    override fun get(key: ElementKey): ContextElement? = element.get(key) ?: left.get(key)

    /**
     * left is folded first, so when A was added before B the operation sees A, then B.
     */
    override fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R = operation(left.fold(initial, operation), element)

    override fun minusKey(key: ElementKey): TaskContext {
        // Returning left drops only this element; this relies on plus keeping a single element per
        // key.
        if (element.get(key) != null) return left
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            // Example: removing keyA from B around A empties left, so just B comes back, not a
            // combined node.
            newLeft === EmptyTaskContext -> element
            else -> CombinedTaskContext(element, newLeft)
        }
    }

    override fun toString(): String = "[" + fold<Any?>("", DefinitionFunction(27)) + "]"
}

/** The element that decides where a task's blocks run. */
interface Interceptor : ContextElement

object InterceptorKey : ElementKey
