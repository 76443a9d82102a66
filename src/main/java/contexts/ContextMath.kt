/*
 * Adds two task contexts through the first one's plus, so EmptyTaskContext's override still
 * applies.
 */
package contexts

import coroutine.TaskContext

object ContextMath {
    fun plus(a: TaskContext, b: TaskContext): TaskContext = a.plus(b)
}
