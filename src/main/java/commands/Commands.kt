/*
 * A command type, a dispatcher that holds an unbounded channel of commands, and a suspend job that
 * sends one command into it.
 */
package commands

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

data class Command(val value: Int, val flag: Boolean)

/** Takes [commands] for handling, launched in [scope]. */
class CommandDispatcher(val scope: CoroutineScope) {
    /**
     * UNLIMITED buffering means send never suspends for lack of room.
     */
    val commands = Channel<Command>(Channel.UNLIMITED)
}

/** Hands [command] to [dispatcher]. */
class DispatchCommandJob(
    private val dispatcher: CommandDispatcher,
    private val command: Command,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = dispatcher.commands.send(command)
}
