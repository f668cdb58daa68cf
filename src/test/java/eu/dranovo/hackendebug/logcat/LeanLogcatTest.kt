/*
 * Checks the logcat tab of MainActivity against a StandInAdbd target connected through the app's
 * own dialog. Each test starts from the five lines shown after setup. It appends lines to the
 * logcat file in the target's state directory with log(), then waits through AppDriver.waitFor for
 * the fragment's filtered list to reach a count. The cases cover level colours, restart and stop,
 * search, pause, sharing as text or as a file, and the line cap.
 */
package eu.dranovo.hackendebug.logcat

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.Window
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.SearchView
import eu.dranovo.hackendebug.AppDriver
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbClient
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardOpenOption.APPEND
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInAdbd

/** The logcat tab of MainActivity streaming the stand-in target's log. */
@RunWith(RobolectricTestRunner::class)
class LeanLogcatTest {
    /**
     * Fixed prefix written before every appended line, so a line's full text is TS followed by
     * level, tag and message.
     */
    private companion object { const val TS = "01-02 03:04:05.678  1234  1240 " }
    private lateinit var t: StandInAdbd
    private lateinit var ctl: ActivityController<MainActivity>
    private lateinit var a: MainActivity
    private lateinit var f: LeanLogcatFragment
    /**
     * Read anew on each access, so waits see whatever filtered list the adapter holds at that
     * moment.
     */
    private val lines get() = f.adapter!!.getFilteredData()!!

    @Before
    fun openLogcatTab() {
        t = StandInAdbd.start(0)
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = ctl.get()
        AppDriver.runStartedServices()
        AppDriver.connectThroughDialog(a, "127.0.0.1:${t.port()}")
        assertTrue(AppDriver.waitFor { a.device != null })
        a.viewPager.currentItem = MainActivity.TAB_LOGCAT
        // Switching the pager brings up the logcat fragment; single() fails unless exactly one
        // exists.
        f = a.supportFragmentManager.fragments.filterIsInstance<LeanLogcatFragment>().single()
        // "--------- beginning of main" and the stand-in's four seeded lines
        assertTrue(AppDriver.waitFor { f.adapter!!.itemCount == 5 })
    }

    @After
    fun close() {
        // The activity is only paused here; the adb link to the target is then dropped by serial
        // and the target closed.
        ctl.pause()
        AdbClient().execAdbCommand(null, "disconnect", "127.0.0.1:${t.port()}")
        t.close()
    }

    private fun log(vararg msgs: String) {
        // Each message becomes one line: "I Fresh: new line" is written as TS + "I Fresh: new
        // line" plus a newline.
        val text = msgs.joinToString("") { "$TS$it\n" }
        Files.write(t.stateDir().resolve("logcat"), text.toByteArray(), APPEND)
    }

    private fun colorOf(line: String): Int {
        // Builds and binds a fresh holder to the first filtered line ending with the text. The
        // colour therefore comes from the adapter's own binding, not from an on-screen row.
        val holder = f.adapter!!.createViewHolder(f.logList!!, 0)
        f.adapter!!.bindViewHolder(holder, lines.indexOfFirst { it.endsWith(line) })
        return holder.lineTv.currentTextColor
    }

    @Test
    fun streamsTargetLogIntoListWithLevelColours() {
        log("I Fresh: new line")
        // Five initial lines plus the new one.
        assertTrue(AppDriver.waitFor { lines.size == 6 })
        assertTrue(lines[1].endsWith("I ActivityManager: Start proc com.example.notes"))
        assertEquals(TS + "I Fresh: new line", lines[5])
        assertEquals(Color.RED, colorOf("crash avoided"))
        assertEquals(Color.YELLOW, colorOf("slow disk"))
        assertEquals(Color.BLUE, colorOf("onCreate"))
    }

    @Test
    fun restartsLeaveNoStreamOpenAfterStop() {
        val logFile = t.stateDir().resolve("logcat").toString()
        // Counts processes descended from this JVM whose command line ends with the logcat file's
        // path.
        fun streams() = ProcessHandle.current().descendants()
            .filter { it.info().commandLine().orElse("").endsWith(logFile) }.count()
        // Restarts that come while the previous stream is still connecting
        repeat(20) { f.restart(); Thread.sleep(it % 4L) }
        // After the overlapping restarts the list still holds exactly the five initial lines.
        assertTrue(AppDriver.waitFor { lines.size == 5 })
        f.stop()
        // Every such process must be gone within 5 seconds of stop().
        assertTrue("${streams()} streams left", AppDriver.waitFor(5000) { streams() == 0L })
    }

    @Test
    fun searchFiltersOldAndNewLines() {
        val menu = MenuBuilder(a)
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
        val search = menu.findItem(R.id.action_search).actionView as SearchView
        // The upper-case query matches the initial "crash avoided" line, so search ignores case.
        search.setQuery("CRASH", false)
        assertTrue(AppDriver.waitFor { lines.size == 1 })
        log("E Other: crash again", "I Other: fine")
        // Of the two new lines only "crash again" passes, so the query also applies to lines
        // arriving after it was set.
        assertTrue(AppDriver.waitFor { lines.size == 2 })
        assertTrue(lines[1].endsWith("crash again"))
        search.setQuery("", false)
        // Clearing the query shows seven lines: the five initial ones plus the two added.
        assertTrue(AppDriver.waitFor { lines.size == 7 })
    }

    @Test
    fun pauseStopsFollowingAndPlayResumes() {
        shadowOf(a).clickMenuItem(R.id.action_pause)
        log("I Paused: one")
        // While paused, new lines still enter the list; only following the last line stops.
        assertTrue(AppDriver.waitFor { lines.size == 6 })
        assertFalse(f.adapter!!.getScrollToLastLine())
        shadowOf(a).clickMenuItem(R.id.action_pause)
        log("I Playing: two")
        assertTrue(AppDriver.waitFor { lines.size == 7 })
        assertTrue(f.adapter!!.getScrollToLastLine())
    }

    private fun share(): Intent {
        shadowOf(a).clickMenuItem(R.id.action_share)
        // Idling lets the click's chooser start be recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun sharesTextUpTo3000CharactersThenAFile() {
        val short = share().getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(short.contains("crash avoided") && short.endsWith(a.getString(R.string.share_msg_footer)))
        // One more line brings the message to exactly 3000 characters: still text
        log("I Pad: " + "p".repeat(3000 - short.length - 1 - (TS + "I Pad: ").length))
        // The padding is 3000 minus the current text length, minus 1 for the newline that ends the
        // new line, minus the prefix. Adding the line therefore brings the text to exactly 3000.
        assertTrue(AppDriver.waitFor { lines.size == 6 })
        val text = share()
        assertEquals(3000, text.getStringExtra(Intent.EXTRA_TEXT)!!.length)
        assertNull(text.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        log("I More: x")
        assertTrue(AppDriver.waitFor { lines.size == 7 })
        // One more line pushes the text past 3000, so the share now carries a stream Uri from the
        // app's fileprovider instead.
        val uri = share().getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${a.packageName}.fileprovider", uri.authority)
        val file = File(a.cacheDir, "log.txt")
        assertEquals(file.name, uri.lastPathSegment)
        // The file holds the earlier 3000 characters plus the new line and its newline.
        assertEquals(3000 + (TS + "I More: x\n").length, file.readText().length)
    }

    @Test
    fun keepsNewest15000Lines() {
        // 15,100 new lines after the five initial ones make 15,105 in total. Keeping the newest
        // 15,000 drops 105 lines: the five initial ones and Cap: 0 to Cap: 99. The first kept line
        // is therefore Cap: 100.
        log(*Array(15100) { "I Cap: $it" })
        // Longer timeout for writing and streaming this many lines.
        assertTrue(AppDriver.waitFor(60000) { lines.lastOrNull()?.endsWith("Cap: 15099") == true })
        assertEquals(15000, f.unfilteredListItems.size)
        assertTrue(f.unfilteredListItems.first().endsWith("Cap: 100"))
    }
}
