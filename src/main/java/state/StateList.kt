/*
 * Snapshots copy the list, so later changes to the list do not reach them.
 */
package state

/** A list whose [snapshot] keeps its items as they are at that moment. */
class StateList(private val list: MutableList<Any?>) {
    fun snapshot() = Snapshot(list.toList())

    class Snapshot(val items: List<Any?>)
}
