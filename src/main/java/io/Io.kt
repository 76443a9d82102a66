/*
 * Holders of a context with an IO scope, and of an IO helper.
 */
package io

import android.content.Context
import app.modules.TaskScope
import common.SharedService

class IoHelper(val context: Context, val ioScope: TaskScope)

class IoManager(val context: Context, val service: SharedService, val ioHelper: IoHelper)
