package events

/** Listens to the events of a [host.ListenerOwner]. */
interface EventListener
