/*
 * Exercises the processes tab and ProcessIntentService against a StandInAdbd target whose ps
 * output lists processes of the machine running the test. The tests therefore start sleep
 * processes and look for their pids. The first test goes through the UI: it connects through the
 * dialog, then filters, force-stops, searches, opens details, kills, switches the target to the
 * older ps form and pauses refreshes. The second sends ps requests straight to the service and
 * reads parsed ProcessData lists from a local broadcast. Each test closes the target, and the
 * first also kills its sleepers, in finally.
 */
package eu.dranovo.hackendebug.processes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import eu.dranovo.hackendebug.AppDriver
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbClient
import eu.dranovo.hackendebug.adb.AndroidDevice
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInAdbd

@RunWith(RobolectricTestRunner::class)
class ProcessJobTest {

    /**
     * Ten-minute sleep so the process outlives the test; every one is added to sleepers and
     * destroyed in finally.
     */
    private fun sleeper() = ProcessBuilder("sleep", "600").start()

    /** Like AppDriver.waitFor, but the main looper's clock moves too, so the polling delay ends. */
    private fun waitFor(ms: Long = 20000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (cond()) return true
            // Real sleep between looper passes so adb replies can arrive.
            Thread.sleep(50)
        }
        // Returns false instead of failing, so callers can use it with assertFalse as well as
        // assertTrue.
        return false
    }

    @Test
    fun userSeesTargetProcessesOpensDetailsAndKillsOne() {
        val target = StandInAdbd.start(0)
        val sleepers = ArrayList<Process>()
        try {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            AppDriver.runStartedServices()
            val serial = "127.0.0.1:${target.port()}"
            AppDriver.connectThroughDialog(a, serial)
            assertTrue(AppDriver.waitFor { a.device?.serial == serial })
            // Page 2 of the pager is the tab holding ProcessFragment.
            a.findViewById<ViewPager>(R.id.pager).currentItem = 2
            val fragment = a.supportFragmentManager.fragments.filterIsInstance<ProcessFragment>().single()
            val list = fragment.requireView().findViewById<RecyclerView>(R.id.rv_process_list)
            val adapter = list.adapter as ProcessAdapter
            // ProcessData's pid is an Int while Process.pid() is a Long, hence the conversion.
            fun shows(p: Process) = adapter.currentList.any { it.pid.toLong() == p.pid() }
            assertTrue("list fills", waitFor { adapter.currentList.isNotEmpty() })

            // A process started later appears without a refresh: the list polls the target. It is
            // named after the stand-in's user package com.example.notes, so it is an application.
            val victim = ProcessBuilder("bash", "-c", "exec -a com.example.notes sleep 600").start().also { sleepers.add(it) }
            assertTrue("list refreshes", waitFor { shows(victim) })
            val model = ViewModelProvider(fragment)[ProcessViewModel::class.java]
            model.setFilter(ProcessFilter.APPLICATIONS)
            // The APPLICATIONS filter leaves only the victim, whose name matches a package of the
            // target.
            assertTrue(waitFor { adapter.currentList.map { it.pid.toLong() } == listOf(victim.pid()) })
            fun holder() = list.findViewHolderForAdapterPosition(0) as ProcessAdapter.ViewHolder
            // Idles the looper so the dialog exists, checks its message text, then presses the
            // positive button.
            fun confirm(message: String) {
                shadowOf(Looper.getMainLooper()).idle()
                val d = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
                assertTrue(d.findViewById<TextView>(android.R.id.message)!!.text.contains(message))
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }

            // Force stop asks first, then runs am force-stop
            waitFor { list.findViewHolderForAdapterPosition(0) != null }
            holder().forceStop.performClick()
            confirm("Force stop com.example.notes?")
            val amLog = target.stateDir().resolve("am.log")
            // The command reaches the target's am, which records it in am.log in the state
            // directory.
            assertTrue(waitFor { Files.exists(amLog) && Files.readString(amLog).contains("force-stop com.example.notes") })

            // Search by pid (what the menu's search view sets)
            val q = victim.pid().toString()
            model.setQuery(q)
            // Every row must contain the pid text in its name, pid or user. Other rows may match
            // too, since the match is by substring.
            assertTrue(waitFor { adapter.currentList.all { listOf(it.name, it.pid.toString(), it.user).any { v -> v.contains(q) } } })
            assertTrue(shows(victim))

            // Details: memory from dumpsys meminfo, its one thread, its open pipes, no sockets
            holder().itemView.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The details dialog is found by tag in the fragment's child fragment manager.
            val details = (fragment.childFragmentManager.findFragmentByTag("ProcessDetailDialog") as ProcessDetailDialogFragment).requireDialog()
            fun text(id: Int) = details.findViewById<TextView>(id).text.toString()
            // Only the sockets text is waited for; the memory, thread and file checks print their
            // field's text if they fail.
            assertTrue(waitFor { text(R.id.tv_detail_sockets).contains("No sockets") })
            assertTrue(text(R.id.tv_detail_memory), text(R.id.tv_detail_memory).contains("Total PSS"))
            assertTrue(text(R.id.tv_detail_threads), text(R.id.tv_detail_threads).contains("1 threads (S 1)"))
            assertTrue(text(R.id.tv_detail_open_files), text(R.id.tv_detail_open_files).contains("pipes"))
            details.dismiss()

            // KILL asks first, then the stand-in's shell sends the signal
            holder().kill.performClick()
            confirm("SIGKILL")
            assertTrue(waitFor { !victim.isAlive })
            // 137 is how Java reports a Unix process ended by signal 9 (128 + 9).
            assertEquals(137, victim.exitValue())
            assertTrue(waitFor { !shows(victim) })

            // An old toolbox ps: the -o form prints only its header, plain ps fills the list
            model.setQuery("")
            model.setFilter(ProcessFilter.ALL)
            // Creating ps_toolbox in the state directory makes the target answer with the older ps
            // form from here on.
            Files.createFile(target.stateDir().resolve("ps_toolbox"))
            val late = sleeper().also { sleepers.add(it) }
            // A process started after the switch must appear with state S and name sleep, so the
            // plain ps output was parsed.
            assertTrue(waitFor { adapter.currentList.any { it.pid.toLong() == late.pid() && it.state == "S" && it.name == "sleep" } })

            // Paused: no more refreshes
            fragment.requireView().findViewById<android.view.View>(R.id.but_process_pause).performClick()
            val unseen = sleeper().also { sleepers.add(it) }
            // Five seconds of looper and real time without the new process showing means polling
            // has stopped.
            assertFalse(waitFor(5000) { shows(unseen) })
        } finally {
            sleepers.forEach { it.destroyForcibly() }
            target.close()
        }
    }

    @Test
    fun intentServiceAnswersPsWithTheParsedList() {
        val target = StandInAdbd.start(0)
        try {
            val serial = "127.0.0.1:${target.port()}"
            AdbClient().execAdbCommand(null, "connect", serial)
            val app = RuntimeEnvironment.getApplication()
            var answer: List<ProcessData>? = null
            // The result comes back as a local broadcast carrying a parcelable list under
            // KEY_RESULT.
            LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    answer = i.getParcelableArrayListExtra(ProcessIntentService.KEY_RESULT)
                }
            }, IntentFilter(ProcessIntentService.ACTION_COMMAND_RESULT))
            val request = Intent(app, ProcessIntentService::class.java)
                .setAction(ProcessIntentService.ACTION_PROCESS_COMMAND)
                .putExtra(ProcessIntentService.KEY_COMMAND, arrayOf("shell", "ps"))
                .putExtra("key.android.device", AndroidDevice().apply { this.serial = serial })
            // startCommand only hands over the request; the answer arrives later, so the test
            // polls for it.
            val service = Robolectric.buildService(ProcessIntentService::class.java, request).create().startCommand(0, 1)
            assertTrue(waitFor { answer != null })
            // The JVM running the test is in the list, with its real parent pid and the name java.
            val me = answer!!.single { it.pid.toLong() == ProcessHandle.current().pid() }
            assertEquals(ProcessHandle.current().parent().get().pid(), me.ppid.toLong())
            assertEquals("java", me.name)
            // RSS above zero and VSZ above RSS show that both size columns were read.
            assertTrue(me.rssKb > 0 && me.vszKb > me.rssKb && me.state.isNotEmpty())
            val all = answer!!.size

            // Reset so the next wait sees only the second answer.
            answer = null
            // Same service instance, second request with startId 2 and a filter: the result keeps
            // this JVM, every name contains java, and the list is shorter than before.
            service.withIntent(Intent(request).putExtra(ProcessIntentService.KEY_FILTER, "java")).startCommand(0, 2)
            assertTrue(waitFor { answer != null })
            assertTrue(answer!!.any { it.pid == me.pid } && answer!!.all { "java" in it.name } && answer!!.size < all)

            // A service destroyed before it handled a request has no client to release.
            val crashes = ArrayList<Throwable>()
            val handler = Thread.getDefaultUncaughtExceptionHandler()
            // Uncaught exceptions on any thread are collected for 300 ms around creating and
            // destroying a service that got no request. The old handler is restored before the
            // assertion.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
            Robolectric.buildService(ProcessIntentService::class.java).create().destroy()
            Thread.sleep(300)
            Thread.setDefaultUncaughtExceptionHandler(handler)
            assertEquals(listOf<Throwable>(), crashes)
        } finally {
            target.close()
        }
    }
}
