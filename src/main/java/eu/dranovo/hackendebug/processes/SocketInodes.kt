/*
 * Passes the descriptor listing to ProcessParser.extractSocketInodes and returns the inodes as
 * strings.
 */
package eu.dranovo.hackendebug.processes

internal fun socketInodes(descriptorOutput: String): Set<String> =
    ProcessParser.extractSocketInodes(descriptorOutput)
