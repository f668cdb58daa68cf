/*
 * Tests the rules behind the processes tab without a device. buildVisibleList is checked for
 * filtering, sorting and search over four processes and two known packages. ProcessParser is
 * checked for ps, socket and open-file parsing, alongside needsFallback and ProcessCommandMode's
 * shell quoting. A process name such as com.example.notes:sync is tied to the package before its
 * colon, so it gets that package's label and counts as an application.
 */
package eu.dranovo.hackendebug.processes

import eu.dranovo.hackendebug.utils.TargetPackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProcessRulesTest {

    private val model = ProcessViewModel(RuntimeEnvironment.getApplication())
    private val packages = listOf(
        TargetPackageInfo("com.example.notes", "Notes", true, false),
        TargetPackageInfo("com.android.systemui", "System UI", true, true),
    ).associateBy { it.packageName }
    // name, pid, user, state, rss
    private val source = listOf(
        ProcessData(name = "com.example.notes", pid = 100, user = "u0_a5", state = "S", memory = 300),
        ProcessData(name = "com.android.systemui", pid = 9, user = "system", state = "R", memory = 500),
        ProcessData(name = "init", pid = 1000, user = "root", state = "S", memory = 20),
        ProcessData(name = "com.example.notes:sync", pid = 10, user = "u0_a5", state = "D", memory = 300),
    )

    /**
     * Returns pids only, so each case is a short list comparison.
     */
    private fun visible(state: ProcessUiState) = buildVisibleList(state, model, source, packages).map { it.pid }

    @Test
    fun filtersByPackageOwnership() {
        assertEquals(listOf(9, 10, 100, 1000), visible(ProcessUiState(sort = ProcessSort.PID)))
        // APPLICATIONS keeps the three processes tied to a package, sync included; SYSTEM keeps
        // systemui and init, so systemui appears in both lists.
        assertEquals(listOf(9, 10, 100), visible(ProcessUiState(sort = ProcessSort.PID, filter = ProcessFilter.APPLICATIONS)))
        assertEquals(listOf(9, 1000), visible(ProcessUiState(sort = ProcessSort.PID, filter = ProcessFilter.SYSTEM)))
    }

    @Test
    fun sortsByEachKeyBothWaysWithNumericPid() {
        // NAME sorts labels ignoring case: init, then Notes for pids 10 and 100 (the tie broken by
        // pid), then System UI. MEMORY gives 20, 300, 300, 500 with the same tie rule. USER gives
        // root, system, then u0_a5 twice. STATE gives D, R, S, S.
        val ascending = mapOf(
            // labels: Notes, System UI, init, Notes (tie broken by pid)
            ProcessSort.NAME to listOf(1000, 10, 100, 9),
            ProcessSort.MEMORY to listOf(1000, 10, 100, 9),
            ProcessSort.PID to listOf(9, 10, 100, 1000),
            ProcessSort.USER to listOf(1000, 9, 10, 100),
            ProcessSort.STATE to listOf(10, 9, 100, 1000),
        )
        ascending.forEach { (sort, order) ->
            assertEquals(sort.name, order, visible(ProcessUiState(sort = sort)))
            // Descending is the exact reverse, ties included, so the pid tie-break flips too.
            assertEquals(sort.name, order.reversed(), visible(ProcessUiState(sort = sort, descending = true)))
        }
    }

    @Test
    fun searchesNameLabelPidAndUserIgnoringCase() {
        fun search(q: String) = visible(ProcessUiState(sort = ProcessSort.PID, query = q))
        assertEquals(listOf(10), search("SYNC"))
        // The query is trimmed and matches the Notes label of both notes processes.
        assertEquals(listOf(10, 100), search(" notes "))
        assertEquals(listOf(9), search("system ui"))
        // Pids match by substring: 100 and 1000 both contain "100".
        assertEquals(listOf(100, 1000), search("100"))
        assertEquals(listOf(1000), search("root"))
        assertEquals(listOf(9, 10, 100, 1000), search(""))
    }

    @Test
    fun parsesEachPsFormAndFallsBackOnHeaderOnlyOrFailure() {
        // Newer ps form; the second row's WCHAN column is empty, yet every field still lands in
        // the right place.
        val toybox = """
            USER           PID  PPID     VSZ    RSS WCHAN            ADDR S NAME
            root             1     0   12000   3000 SyS_epoll_wait      0 S init
            u0_a5          100     1   50000   7000                     0 R com.example.notes
        """.trimIndent()
        // Older form with no S header: the state letter before the name is still read, and the
        // name keeps its inner space.
        val toolbox = """
            USER     PID   PPID  VSIZE  RSS     WCHAN    PC         NAME
            system   9     1     9000   4000  ffffffff 00000000 S system_server x
        """.trimIndent()
        // Generic header; the last row, whose PID column is not a number, is dropped.
        val columns = "USER PID PPID VSZ RSS S NAME\nshell 42 1 10 20 S sh\nbad row here x y z w"
        val parsed = (ProcessParser.parsePs(toybox) + ProcessParser.parsePs(toolbox) + ProcessParser.parsePs(columns))
            .map { listOf(it.user, it.pid, it.ppid, it.vszKb, it.rssKb, it.memory, it.state, it.name) }
        // In every parsed row memory equals RSS.
        assertEquals(listOf(
            listOf("root", 1, 0, 12000L, 3000L, 3000L, "S", "init"),
            listOf("u0_a5", 100, 1, 50000L, 7000L, 7000L, "R", "com.example.notes"),
            listOf("system", 9, 1, 9000L, 4000L, 4000L, "S", "system_server x"),
            listOf("shell", 42, 1, 10L, 20L, 20L, "S", "sh"),
        ), parsed)
        // Header-only output with a true flag needs the fallback, and a false flag needs it even
        // with rows; rows with a true flag do not.
        assertTrue(needsFallback(ProcessShellResult("USER PID NAME", true)))
        assertTrue(needsFallback(ProcessShellResult(columns, false)))
        assertEquals(false, needsFallback(ProcessShellResult(columns, true)))
    }

    @Test
    fun summarizesSocketsOfTheProcessInodes() {
        val fds = "lrwx------ 1 u u 64 Jan 1 00:00 3 -> socket:[555]\nlr-x------ 1 u u 64 Jan 1 00:00 4 -> /data/x.db"
        val net = "__BJ_NET_tcp__\n  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode\n" +
            "   0: 0100007F:15B3 00000000:0000 0A 00000000:00000000 00:00000000 00000000  2000        0 555 1\n" +
            "   1: 0100007F:0050 00000000:0000 0A 00000000:00000000 00:00000000 00000000  2000        0 777 1\n" +
            "__BJ_NET_unix__\nNum       RefCount Protocol Flags    Type St Inode Path\n0000: 00000002 00000000 00010000 0001 01 777 /dev/socket/x"
        // Only the tcp row with inode 555, which the fd list links as a socket, is reported. The
        // tcp and unix rows with inode 777 belong to no fd here.
        assertEquals("tcp 127.0.0.1:5555 -> 0.0.0.0:0 LISTEN", ProcessParser.parseSockets(net, ProcessParser.extractSocketInodes(fds)))
        // Two fd links, one socket and one file; the file's path is listed after the counts.
        assertEquals("2 open: 1 files, 1 sockets, 0 pipes, 0 other\n/data/x.db", ProcessParser.summarizeOpenFiles(fds))
    }

    @Test
    fun commandModesWrapTheWholeCommandQuoted() {
        val command = "kill -TERM 5; echo 'done'"
        assertEquals(command, ProcessCommandMode.STANDARD.wrap(command))
        // The whole command goes in one pair of single quotes. Each inner ' becomes '\'', which
        // closes the quote, adds an escaped quote and reopens.
        assertEquals("su -c 'kill -TERM 5; echo '\\''done'\\'''", ProcessCommandMode.SU.wrap(command))
        assertEquals("sudo sh -c 'kill -TERM 5; echo '\\''done'\\'''", ProcessCommandMode.SUDO.wrap(command))
    }
}
