/*
 * Parses the shell's ps output into process rows through ProcessParser.parsePs.
 */
package eu.dranovo.hackendebug.processes

internal fun parseProcesses(result: ProcessShellResult): List<ProcessData> {
    return ProcessParser.parsePs(result.output)
}
