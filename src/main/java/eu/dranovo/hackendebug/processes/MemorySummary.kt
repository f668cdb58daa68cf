/*
 * Passes only the shell output to ProcessParser.summarizeMeminfo and ignores the command's success
 * flag.
 */
package eu.dranovo.hackendebug.processes

internal fun summarizeMemory(result: ProcessShellResult): String =
    ProcessParser.summarizeMeminfo(result.output)
