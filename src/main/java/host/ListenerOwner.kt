/*
 * Owns a mutable list of event listeners, kept in the order they were added.
 */
package host

import events.EventListener

class ListenerOwner {
    val listeners = mutableListOf<EventListener>()
}
