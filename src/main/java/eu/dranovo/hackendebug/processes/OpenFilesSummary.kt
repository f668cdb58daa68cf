/*
 * Passes only the output text to ProcessParser.summarizeOpenFiles and ignores the success flag.
 */
package eu.dranovo.hackendebug.processes

internal fun summarizeOpenFiles(displayResult: ProcessShellResult): String =
    ProcessParser.summarizeOpenFiles(displayResult.output)
