package eu.dranovo.hackendebug.processes

/**
 * Passes only the shell output to ProcessParser.summarizeThreads and ignores whether the command
 * succeeded.
 */
internal fun summarizeThreads(result: ProcessShellResult): String =
    ProcessParser.summarizeThreads(result.output)
