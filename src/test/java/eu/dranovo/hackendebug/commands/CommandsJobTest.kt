/*
 * Drives the app's command and shell features end to end against a StandInAdbd target. The adb
 * client connects to the target by host and port before each test and disconnects after it. The
 * application only records service starts and stops. pump turns each recorded start into a created
 * or reused ServiceController and each stop into a destroy, keeping one controller per service
 * class in services. The first test taps rows in MainActivity and reads its output view; the
 * second talks to ShellService through broadcasts alone. Every wait goes through pump, which fails
 * the test after 20 seconds.
 */
package eu.dranovo.hackendebug.commands

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.utils.regRec
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import standin.StandInAdbd

@RunWith(RobolectricTestRunner::class)
class CommandsJobTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Keyed by service class name and filled only by pump, so teardown can destroy whatever
     * services a test caused to run.
     */
    private val services = HashMap<String, ServiceController<Service>>()
    private lateinit var target: StandInAdbd
    private lateinit var device: AndroidDevice
    private var activity: ActivityController<MainActivity>? = null

    @Before
    fun connect() {
        // The serial below is built from the port() the started target reports.
        target = StandInAdbd.start(0)
        val serial = "127.0.0.1:${target.port()}"
        AdbClient(AdbServerService.getClientToken(app)).execAdbCommand(null, "connect", serial)
        // Handed to the activity and to ShellService, this device carries the same host:port
        // serial and is marked as in the "device" state.
        device = AndroidDevice().apply { this.serial = serial; stateStr = "device" }
    }

    /** Leaves no receiver of this test's activity and services registered for later tests. */
    @After
    fun close() {
        // The field is null when a test built no activity, and then the chain does nothing.
        activity?.pause()?.stop()?.destroy()
        services.values.forEach { it.destroy() }
        // Undoes the connect made in connect() for the same serial before the target closes.
        AdbClient(AdbServerService.getClientToken(app)).execAdbCommand(null, "disconnect", device.serial)
        target.close()
    }

    /**
     * Runs the main looper and plays the system's part for the services Robolectric only records
     * as started or stopped, until done() holds.
     */
    @Suppress("UNCHECKED_CAST")
    private fun pump(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        val shadowApp = shadowOf(app)
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Drains every start recorded since the last pass; generateSequence stops at the first
            // null from nextStartedService.
            generateSequence { shadowApp.nextStartedService }.forEach { intent ->
                val name = intent.component!!.className
                var controller = services[name]
                // A service that called stopSelf is finished, so its controller is destroyed and
                // the new start gets a fresh instance.
                if (controller != null && shadowOf(controller.get()).isStoppedBySelf) {
                    controller.destroy()
                    controller = null
                }
                if (controller == null) {
                    // Built with the first start intent and created once; later starts to a live
                    // instance only deliver onStartCommand.
                    controller = Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                    services[name] = controller
                }
                // withIntent puts the current intent in place so each delivery sees its own
                // extras; flags are 0 and the startId is always 1.
                controller!!.withIntent(intent).startCommand(0, 1)
            }
            // A recorded stopService destroys and forgets the controller, so the next start of
            // that class builds a new one.
            generateSequence { shadowApp.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
            // Gives real time to the threads doing adb and shell work between looper passes.
            Thread.sleep(20)
        }
    }

    @Test
    fun queuedCommandsRunInOrderAndTheShellKeepsItsState() {
        // Saved before the activity is built; it is listed right after the builtins, at index
        // builtins.size, which the second tap hits.
        CommandUtils.saveCommand(app, Command().apply { id = "two lines"; shellCommandLines = arrayOf("echo line-1", "echo line-2") })
        // The app lists the targets and selects the stand-in; the commands tab is tab 0.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val host = activity!!.get()
        // Waits until MainActivity has picked a device and CommandQueueService has been started;
        // selectDevice then points the activity at this test's serial.
        pump { host.device != null && services.containsKey(CommandQueueService::class.java.name) }
        host.selectDevice(device)
        val list = host.findViewById<RecyclerView>(R.id.rv_commands)
        val output = host.findViewById<TextView>(R.id.tv_commands_output)
        // Scrolls first because RecyclerView binds holders only for laid-out rows;
        // findViewHolderForAdapterPosition stays null until then.
        fun tap(position: Int) {
            list.scrollToPosition(position)
            pump { list.findViewHolderForAdapterPosition(position) != null }
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }

        val builtins = BuiltinCommandsHolder.getBuiltins()
        tap(builtins.indexOfFirst { it.getName(app) == app.getString(R.string.show_current_foreground_activity) })
        tap(builtins.size)
        pump { output.text.contains("line-2") }
        val text = output.text.toString()
        val foreground = text.indexOf("com.android.launcher3/com.android.launcher3.uioverrides.QuickstepLauncher")
        // Checks queue order: the foreground activity line from the first tapped command comes
        // before line-1, and line-1 comes before line-2.
        assertTrue(text, foreground >= 0 && foreground < text.indexOf("line-1") && text.indexOf("line-1") < text.indexOf("line-2"))

        val input = host.findViewById<EditText>(R.id.et_shell_input)
        // All three lines go to one shell. pwd prints /sdcard only if the earlier cd changed that
        // same session's directory. exit ends the session so the "[Shell exited" marker appears.
        for (line in listOf("cd /sdcard", "pwd", "exit")) {
            input.setText(line)
            host.findViewById<TextView>(R.id.but_shell_send).performClick()
        }
        pump { output.text.contains("[Shell exited") }
        assertTrue(output.text.toString(), output.text.contains("\n/sdcard\n"))
    }

    @Test
    fun shellStartsInTheDecodedAndQuotedInitialDirectory() {
        // toRealPath resolves links in the temp path so the value matches what pwd prints. The
        // name holds a space, parentheses and an apostrophe.
        val dir = Files.createDirectories(Files.createTempDirectory("shell").resolve("My Dir(1)/it's")).toRealPath()
        // Backslash-escaped form of the path: "My Dir(1)" becomes "My\ Dir\(1\)". The service must
        // undo this before quoting the path again for the shell.
        val legacy = dir.toString().replace(" ", "\\ ").replace("(", "\\(").replace(")", "\\)").replace("'", "\\'")
        val output = StringBuffer()
        // Appends every result broadcast so the later checks see the whole session text.
        regRec(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                output.append(intent.getStringExtra("key.result"))
            }
        }, IntentFilter(ShellService.ACTION_COMMAND_RESULT))

        val start = Intent(app, ShellService::class.java)
            .putExtra("key.android.device", device)
            .putExtra("shell.initial.directory", legacy)
        // A second start before the shell has opened joins the same session.
        app.startService(start)
        app.startService(start)
        // pump delivers both recorded starts to one ShellService instance.
        pump { services.containsKey(ShellService::class.java.name) }
        for (line in listOf("pwd", "exit")) {
            // Commands reach the shell only as broadcasts restricted to the app's package, with no
            // reference to the service itself.
            app.sendBroadcast(Intent(ShellService.ACTION_EXEC_SHELL_COMMAND).putExtra("key.command", line).setPackage(app.packageName))
        }
        pump { output.contains("[Shell exited") }
        assertTrue(output.toString(), output.contains("$dir\n"))
        // Exactly one "Starting shell" line shows that the second start did not open another
        // session.
        assertEquals(output.toString(), 1, Regex("Starting shell").findAll(output).count())
    }
}
