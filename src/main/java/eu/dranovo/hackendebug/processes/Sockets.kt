/*
 * Passes the output and the given inodes to ProcessParser.parseSockets without checking whether
 * the command succeeded.
 */
package eu.dranovo.hackendebug.processes

internal fun sockets(result: ProcessShellResult, inodes: Set<String>): String =
    ProcessParser.parseSockets(result.output, inodes)
