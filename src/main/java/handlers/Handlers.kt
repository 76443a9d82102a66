/*
 * Handler classes that only hold their context, support object and logger.
 */
package handlers

import android.content.Context
import logging.TaggedLogger

class ContextBoundHandler(val context: Context)

class AlarmManagerHandler(val context: Context, val support: HandlerSupport, val logger: TaggedLogger)

class HandlerSupport

class SessionResetHandler(val context: Context, val logger: TaggedLogger)
