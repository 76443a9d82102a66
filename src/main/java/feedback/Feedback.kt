/*
 * Dependencies held by constructor for user feedback. A sound player and a torch manager each get
 * a context, IO and worker scopes, the repository and a logger. A channel and a group join them,
 * and an interface performs feedback for an int type.
 */
package feedback

import android.content.Context
import app.modules.TaskScope
import data.Repository
import logging.TaggedLogger

class ContextService(val context: Context)

class FeedbackChannel(val context: Context, val repository: Repository, val workerScope: TaskScope, val ioScope: TaskScope)

class FeedbackGroup(val soundPlayer: SoundPlayer, val channel: FeedbackChannel, val torchManager: TorchManager)

class SoundPlayer(
    val context: Context,
    val ioScope: TaskScope,
    val workerScope: TaskScope,
    val repository: Repository,
    val logger: TaggedLogger,
)

class TorchManager(
    val context: Context,
    val ioScope: TaskScope,
    val workerScope: TaskScope,
    val repository: Repository,
    val logger: TaggedLogger,
)

/** Gives the user feedback of a [type], such as a sound or a vibration. */
interface FeedbackPerformer {
    fun perform(type: Int)
}
