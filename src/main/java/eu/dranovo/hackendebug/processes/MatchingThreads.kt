/*
 * Keeps only output lines that contain the text PID or contain the pid as a whole
 * whitespace-separated token, so pid 12 does not match 123.
 */
package eu.dranovo.hackendebug.processes

internal fun matchingThreads(result: ProcessShellResult, process: ProcessData): String =
    result.output.lineSequence()
        .filter { Regex("(^|\\s)${process.pid}(\\s|$)").containsMatchIn(it) || it.contains("PID") }
        .joinToString("\n")
