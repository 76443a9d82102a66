/*
 * Turns varargs into a list; no arguments give an empty list.
 */
package parameters

object ParameterLists {
    fun of(vararg values: Any?): List<Any?> = values.toList()
}
