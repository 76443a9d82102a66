/*
 * Robolectric tests of the backup restore and of marking MainActivity active, run through
 * PomFunction(16, ...) and DispatchingLambda(1, ...).
 */
package app.backup

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import app.pom.PomFunction
import com.apps.adrcotfas.goodtime.MainActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import serialization.DispatchingLambda

@RunWith(RobolectricTestRunner::class)
class AndroidLambdaTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun backupIsCopiedBeforeOnRestoredRuns() {
        val backup = folder.newFile("backup.db").apply { writeText("sessions") }
        val target = File(folder.root, "restored.db")
        var restored = ""
        // Unconfined runs a launched coroutine on the calling thread until it first suspends, so
        // its results are visible right after the call.
        val restorer = BackupRestorer(RuntimeEnvironment.getApplication(), target.path, CoroutineScope(Dispatchers.Unconfined)) {
            restored = target.readText()
        }
        // A null Uri restores nothing, so the target file is never created.
        PomFunction(16, restorer)(null)
        assertFalse(target.exists())
        PomFunction(16, restorer)(Uri.fromFile(backup))
        // The callback read "sessions" from the target, so the copy was finished before onRestored
        // ran.
        assertEquals("sessions", restored)

        var ran = false
        val noTarget = BackupRestorer(RuntimeEnvironment.getApplication(), null, CoroutineScope(Dispatchers.Unconfined)) { ran = true }
        // With no target path the call throws NullPointerException, and onRestored never runs.
        assertThrows(NullPointerException::class.java) { PomFunction(16, noTarget)(Uri.fromFile(backup)) }
        assertFalse(ran)
    }

    @Test
    fun activityIsMarkedActive() {
        // setup drives the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = mutableStateOf(false)
        DispatchingLambda(1, activity, shown)()
        assertTrue(activity.active && shown.value)
    }
}
