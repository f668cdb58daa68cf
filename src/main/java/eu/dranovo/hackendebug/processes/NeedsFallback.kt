/*
 * True when the command failed or its output has fewer than two lines.
 */
package eu.dranovo.hackendebug.processes

internal fun needsFallback(result: ProcessShellResult): Boolean =
    !result.succeeded || result.output.lineSequence().count() < 2
