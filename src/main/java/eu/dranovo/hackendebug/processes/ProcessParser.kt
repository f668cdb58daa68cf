package eu.dranovo.hackendebug.processes

import java.util.Locale

/**
 * Parses what the target's tools print: ps (toybox with -o columns, toybox default, old toolbox),
 * dumpsys meminfo, a process's fd listing, /proc/net socket tables and thread listings.
 */
object ProcessParser {

    private val WHITESPACE = Regex("\\s+")
    private val STATE_AND_NAME = Regex("^([A-Za-z])\\s+(.+)$")

    /**
     * Reads the header to find the columns. NAME (or CMD/ARGS) is the last column and may hold
     * spaces. Columns up to RSS are read from the left, later ones from the right, so a blank
     * WCHAN does not shift the state and name. Old toolbox ps prints the state without a header
     * before the name. Rows without a numeric pid are dropped.
     */
    fun parsePs(output: String): List<ProcessData> {
        val lines = output.lines().filter { it.isNotBlank() }
        val headerIndex = lines.indexOfFirst { line -> line.trim().split(WHITESPACE).contains("PID") }
        if (headerIndex < 0) return emptyList()
        val header = lines[headerIndex].trim().split(WHITESPACE)
        fun column(vararg names: String) = header.indexOfFirst { it in names }
        val user = column("USER", "UID")
        val pid = column("PID")
        val ppid = column("PPID")
        val vsz = column("VSZ", "VSIZE", "VIRT")
        val rss = column("RSS", "RES")
        val state = column("S", "STAT")
        val leftCount = maxOf(user, pid, ppid, vsz, rss) + 1
        val result = ArrayList<ProcessData>()
        for (line in lines.drop(headerIndex + 1)) {
            val tokens = line.trim().split(WHITESPACE, header.size)
            fun at(index: Int): String? = when {
                index < 0 -> null
                tokens.size == header.size || index < leftCount -> tokens.getOrNull(index)
                else -> tokens.getOrNull(tokens.size - (header.size - index))
            }
            val pidValue = at(pid)?.toIntOrNull() ?: continue
            var name = tokens.last()
            var stateValue = at(state)
            if (state < 0) {
                STATE_AND_NAME.find(name)?.let {
                    stateValue = it.groupValues[1]
                    name = it.groupValues[2]
                }
            }
            val rssKb = at(rss)?.toLongOrNull() ?: 0L
            result.add(
                ProcessData(
                    name = name,
                    label = name,
                    pid = pidValue,
                    ppid = at(ppid)?.toIntOrNull() ?: 0,
                    user = at(user).orEmpty(),
                    state = stateValue.orEmpty(),
                    rssKb = rssKb,
                    vszKb = at(vsz)?.toLongOrNull() ?: 0L,
                    memory = rssKb,
                )
            )
        }
        return result
    }

    private val APP_SUMMARY_ROW = Regex(
        "^\\s*(Java Heap|Native Heap|Code|Stack|Graphics|Private Other|System|Unknown):\\s+(\\d+)",
        RegexOption.MULTILINE
    )

    /**
     * Totals and the App Summary of dumpsys meminfo &lt;pid&gt;. Output without totals (for example
     * "No process found for: 42") is returned as its first line.
     */
    fun summarizeMeminfo(output: String): String {
        fun total(label: String) =
            Regex("$label:\\s+(\\d+)").find(output)?.groupValues?.get(1)?.toLongOrNull()
        val pss = total("TOTAL PSS") ?: Regex("^\\s*TOTAL\\s+(\\d+)", RegexOption.MULTILINE)
            .find(output)?.groupValues?.get(1)?.toLongOrNull()
        val rss = total("TOTAL RSS")
        val swap = total("TOTAL SWAP PSS")
        if (pss == null && rss == null) {
            return output.lines().firstOrNull { it.isNotBlank() }?.trim() ?: "No memory information"
        }
        return buildString {
            pss?.let { appendLine("Total PSS: ${formatKb(it)}") }
            rss?.let { appendLine("Total RSS: ${formatKb(it)}") }
            swap?.let { appendLine("Swap PSS: ${formatKb(it)}") }
            APP_SUMMARY_ROW.findAll(output).forEach {
                appendLine("${it.groupValues[1]}: ${formatKb(it.groupValues[2].toLong())}")
            }
        }.trimEnd()
    }

    /**
     * ls -l /proc/&lt;pid&gt;/fd: counts the descriptors by kind and lists the files they open.
     * Output without descriptors (for example "Permission denied") is returned as its first line.
     */
    fun summarizeOpenFiles(output: String): String {
        val targets = output.lines().mapNotNull { line ->
            line.indexOf(" -> ").takeIf { it >= 0 }?.let { line.substring(it + 4).trim() }
        }
        if (targets.isEmpty()) {
            return output.lines().firstOrNull { it.isNotBlank() }?.trim() ?: "No open files"
        }
        val sockets = targets.count { it.startsWith("socket:") }
        val pipes = targets.count { it.startsWith("pipe:") }
        val anon = targets.count { it.startsWith("anon_inode:") }
        val files = targets.filter { it.startsWith("/") }
        return buildString {
            append("${targets.size} open: ${files.size} files, $sockets sockets, $pipes pipes, $anon other")
            files.distinct().sorted().forEach { append("\n").append(it) }
        }
    }

    fun extractSocketInodes(output: String): Set<String> =
        Regex("socket:\\[(\\d+)]").findAll(output).map { it.groupValues[1] }.toSet()

    private val TCP_STATES = mapOf(
        "01" to "ESTABLISHED", "02" to "SYN_SENT", "03" to "SYN_RECV", "04" to "FIN_WAIT1",
        "05" to "FIN_WAIT2", "06" to "TIME_WAIT", "07" to "CLOSE", "08" to "CLOSE_WAIT",
        "09" to "LAST_ACK", "0A" to "LISTEN", "0B" to "CLOSING"
    )

    /**
     * The rows of /proc/net/{tcp,tcp6,udp,udp6,unix} whose inode is one of inodes. Each table
     * follows a "__BJ_NET_&lt;proto&gt;__" marker line.
     */
    fun parseSockets(output: String, inodes: Set<String>): String {
        var protocol = ""
        val rows = ArrayList<String>()
        for (line in output.lines()) {
            val trimmed = line.trim()
            if (trimmed.startsWith("__BJ_NET_") && trimmed.endsWith("__")) {
                protocol = trimmed.removePrefix("__BJ_NET_").removeSuffix("__")
                continue
            }
            val fields = trimmed.split(WHITESPACE)
            if (protocol == "unix") {
                if (fields.size >= 7 && fields[6] in inodes) {
                    rows.add("unix ${fields.getOrNull(7) ?: "(unnamed)"}")
                }
            } else if (protocol.isNotEmpty() && fields.size >= 10 && fields[9] in inodes) {
                val state = if (protocol.startsWith("tcp")) " " + (TCP_STATES[fields[3].uppercase(Locale.ROOT)] ?: fields[3]) else ""
                rows.add("$protocol ${decodeAddress(fields[1])} -> ${decodeAddress(fields[2])}$state")
            }
        }
        return if (rows.isEmpty()) "No sockets" else rows.joinToString("\n")
    }

    /** "0100007F:1F90" → "127.0.0.1:8080"; 32 hex digits are IPv6 in four little-endian words. */
    private fun decodeAddress(value: String): String {
        val hex = value.substringBefore(':')
        val port = value.substringAfter(':', "0").toIntOrNull(16) ?: 0
        val bytes = hex.chunked(8).flatMap { word -> word.chunked(2).reversed() }.map { it.toInt(16) }
        val host = if (bytes.size == 4) {
            bytes.joinToString(".")
        } else {
            "[" + bytes.chunked(2).joinToString(":") { Integer.toHexString(it[0] * 256 + it[1]) } + "]"
        }
        return "$host:$port"
    }

    /**
     * Thread rows of ps -T (header with TID kept by matchingThreads): count, count per state and
     * one "tid name state" line per thread.
     */
    fun summarizeThreads(output: String): String {
        val lines = output.lines().filter { it.isNotBlank() }
        val headerIndex = lines.indexOfFirst { it.trim().split(WHITESPACE).contains("TID") }
        if (headerIndex < 0) return lines.firstOrNull()?.trim() ?: "No threads"
        val header = lines[headerIndex].trim().split(WHITESPACE)
        val tid = header.indexOf("TID")
        val state = header.indexOfFirst { it == "S" || it == "STAT" }
        val threads = lines.drop(headerIndex + 1).map { it.trim().split(WHITESPACE, header.size) }
            .filter { it.size == header.size }
        if (threads.isEmpty()) return "No threads"
        val states = threads.groupingBy { if (state >= 0) it[state] else "?" }.eachCount().toSortedMap()
        return buildString {
            append("${threads.size} threads (")
            append(states.entries.joinToString(", ") { "${it.key} ${it.value}" })
            append(")")
            threads.forEach { append("\n${it[tid]} ${it.last()}${if (state >= 0) " " + it[state] else ""}") }
        }
    }

    fun formatKb(kb: Long): String =
        if (kb >= 1024) String.format(Locale.ROOT, "%.1f MB", kb / 1024.0) else "$kb KB"
}
