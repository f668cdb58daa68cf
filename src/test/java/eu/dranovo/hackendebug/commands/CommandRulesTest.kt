/*
 * Covers three command rules. The first is the order in which CommandQueueService starts and stops
 * command processing in reply to local enqueue and dequeue broadcasts. The second is which window
 * line BuiltinCommandsHolder.extractCurrentActivity takes from a dump. The third is the save, load
 * and remove round trip in CommandUtils. The queue test reads the service starts and stops that
 * Robolectric records, consuming one record per check.
 */
package eu.dranovo.hackendebug.commands

import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommandRulesTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun queueRunsInOrderAndDequeueStopsOnlyTheRunningHead() {
        Robolectric.buildService(CommandQueueService::class.java).create()
        val shadowApp = shadowOf(app)
        // Clears anything recorded before the queue acts, so nextStarted sees only starts the
        // queue makes.
        shadowApp.clearStartedServices()
        fun send(action: String, id: String) {
            val command = Command().apply { this.id = id; shellCommandLines = arrayOf("echo $id") }
            LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(action).putExtra("key.command", command))
            // Idles the looper so the local broadcast is delivered before the next step.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Each call consumes one recorded start; null means nothing more was started.
        fun nextStarted() = shadowApp.nextStartedService?.getParcelableExtra<Command>("key.command")?.id

        send(CommandQueueService.ACTION_COMMAND_ENQUEUE, "a")
        send(CommandQueueService.ACTION_COMMAND_ENQUEUE, "b")
        send(CommandQueueService.ACTION_COMMAND_ENQUEUE, "c")
        // Only the head "a" is started while "b" and "c" wait, so the second call finds nothing.
        assertEquals("a", nextStarted())
        assertNull(nextStarted())

        // A waiting entry just leaves the queue; the running head has its processing stopped and
        // leaves when that service reports it finished.
        send(CommandQueueService.ACTION_COMMAND_DEQUEUE, "b")
        assertNull(shadowApp.nextStoppedService)
        send(CommandQueueService.ACTION_COMMAND_DEQUEUE, "a")
        assertEquals(CommandProcessingService::class.java.name, shadowApp.nextStoppedService.component!!.className)
        assertNull(nextStarted())

        // The finished report is a package-restricted app broadcast, unlike the local queue
        // broadcasts; its id "a" makes the queue drop its head and start the next waiting entry,
        // which is "c" because "b" was dequeued.
        app.sendBroadcast(
            Intent(CommandProcessingService.ACTION_SERVICE_FINISHED)
                .putExtra("key.command.id", "a").setPackage(app.packageName)
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("c", nextStarted())
        assertNull(nextStarted())
    }

    @Test
    fun extractCurrentActivityTakesTheFirstMatchingLine() {
        // The first line's window is null and is skipped; the mFocusedApp line comes before
        // mCurrentFocus, so com.a/.First wins as the first match.
        val dump = "  mHoldScreenWindow=null\n\n" +
            "  mFocusedApp=AppWindowToken{1 token=Token{2 ActivityRecord{3 u0 com.a/.First}}}\n" +
            "  mCurrentFocus=Window{4 u0 com.b/com.b.Second}\n"
        assertEquals("com.a/.First", BuiltinCommandsHolder.extractCurrentActivity(dump))
        assertEquals(
            "com.c/.Held",
            BuiltinCommandsHolder.extractCurrentActivity("mHoldScreenWindow=Window{5 u0 com.c/.Held}")
        )
        // A null window and a line without a component give no match, so the result is null.
        assertNull(BuiltinCommandsHolder.extractCurrentActivity("  mHoldScreenWindow=null\n  nothing here"))
        assertEquals(
            "com.b/com.b.Second",
            BuiltinCommandsHolder.extractCurrentActivity("  mObscuringWindow=null\n  mCurrentFocus=Window{4 u0 com.b/com.b.Second}")
        )
        // Empty and null dumps both give null instead of throwing.
        assertNull(BuiltinCommandsHolder.extractCurrentActivity(""))
        assertNull(BuiltinCommandsHolder.extractCurrentActivity(null))
    }

    @Test
    fun savedCommandRoundTripsTrimmedAndIsGoneAfterRemoval() {
        // The lines are saved with surrounding spaces, and the load below must return them
        // trimmed.
        CommandUtils.saveCommand(app, Command().apply { id = "pair"; shellCommandLines = arrayOf(" ls ", "pwd ") })

        val saved = CommandUtils.loadSavedCommands(app).single()
        assertEquals("pair", saved.id)
        assertArrayEquals(arrayOf("ls", "pwd"), saved.shellCommandLines)

        CommandUtils.removeCommand(app, "pair")
        // The count is zero after removing the only saved command.
        assertEquals(0, CommandUtils.getSavedCommandsCount(app))
    }
}
