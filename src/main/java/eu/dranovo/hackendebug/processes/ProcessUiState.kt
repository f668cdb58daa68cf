package eu.dranovo.hackendebug.processes

/**
 * What the process list shows. processes is the visible list (filtered, searched and sorted).
 */
data class ProcessUiState(
    val processes: List<ProcessData> = emptyList(),
    val loading: Boolean = false,
    val hasProcessSnapshot: Boolean = false,
    val error: String? = null,
    val paused: Boolean = false,
    val filter: ProcessFilter = ProcessFilter.ALL,
    val sort: ProcessSort = ProcessSort.NAME,
    val descending: Boolean = false,
    val query: String = "",
    val classifyingApplications: Boolean = false,
)
