/*
 * Bundles one process with four separate detail sections: memory, threads, open files and sockets.
 */
package eu.dranovo.hackendebug.processes

/**
 * Only the process must be given; each section starts as a fresh default, so any section not
 * replaced stays IDLE with empty text.
 */
data class ProcessDetailUiState(
    val process: ProcessData,
    val memory: ProcessDetailSection = ProcessDetailSection(),
    val threads: ProcessDetailSection = ProcessDetailSection(),
    val openFiles: ProcessDetailSection = ProcessDetailSection(),
    val sockets: ProcessDetailSection = ProcessDetailSection()
)
