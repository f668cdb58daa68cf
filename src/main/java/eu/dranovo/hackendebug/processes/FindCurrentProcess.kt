/*
 * Re-parses the ps output and returns the row with the same pid as the given process, or null if
 * none matches.
 */
package eu.dranovo.hackendebug.processes

internal fun findCurrentProcess(result: ProcessShellResult, process: ProcessData): ProcessData? {
    return ProcessParser.parsePs(result.output).firstOrNull { it.pid == process.pid }
}
