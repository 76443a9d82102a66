/*
 * A reminder helper that only holds its context, repository and logger.
 */
package reminders

import android.content.Context
import data.Repository
import logging.TaggedLogger

class ReminderHelper(val context: Context, val repository: Repository, val logger: TaggedLogger)
