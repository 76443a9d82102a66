/*
 * A Position reads a value on demand. The state classes compare their Position by equals, which
 * for lambdas is identity.
 */
package ui

/** A position, such as a scroll offset or a progress, read at the moment [current] is called. */
fun interface Position {
    fun current(): Int
}

data class ProgressState(val position: Position, val enabled: Boolean)

data class OffsetState(val position: Position, val enabled: Boolean)

/** Which screen is shown: [home] is set once the home screen's state is in place. */
class ScreenState {
    var home = false
}
