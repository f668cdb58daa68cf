/*
 * Groups a section's DetailState with its summary, raw output and explanation strings, which
 * default to IDLE and empty text.
 */
package eu.dranovo.hackendebug.processes

data class ProcessDetailSection(
    val state: DetailState = DetailState.IDLE,
    val summary: String = "",
    val rawOutput: String = "",
    val explanation: String = ""
)
