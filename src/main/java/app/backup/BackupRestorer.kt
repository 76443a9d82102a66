package app.backup

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** Restores a backup file to [targetPath], then runs [onRestored] in [scope]. */
class BackupRestorer(
    val context: Context,
    val targetPath: String?,
    val scope: CoroutineScope,
    val onRestored: suspend () -> Unit,
)
