package eu.dranovo.hackendebug.processes

/** The text a command printed on the target and whether it exited with status 0. */
data class ProcessShellResult(val output: String, val succeeded: Boolean)
