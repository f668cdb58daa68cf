/*
 * Turns the raw process list into the rows shown on screen: model.enrich combines it with the
 * package snapshot, then rows are kept by the state's filter and search query and sorted by the
 * chosen key, reversed when descending is set.
 */
package eu.dranovo.hackendebug.processes

import eu.dranovo.hackendebug.utils.TargetPackageInfo
import java.util.Locale

internal fun buildVisibleList(
    state: ProcessUiState,
    model: ProcessViewModel,
    source: List<ProcessData>,
    packageSnapshot: Map<String, TargetPackageInfo>,
): List<ProcessData> {
    // Trimmed and lowercased once, so every field is compared with the same text; a query of only
    // whitespace ends up blank and keeps every row.
    val query = state.query.trim().lowercase(Locale.ROOT)
    return model.enrich(source, packageSnapshot)
        .asSequence()
        .filter {
            when (state.filter) {
                ProcessFilter.ALL -> true
                ProcessFilter.APPLICATIONS -> it.packageName != null
                // Rows without a package name count as system rows.
                ProcessFilter.SYSTEM -> it.packageName == null || it.isSystemApp
            }
        }
        .filter {
            query.isBlank() || listOf(it.name, it.label, it.packageName.orEmpty(), it.pid.toString(), it.user)
                .any { value -> value.lowercase(Locale.ROOT).contains(query) }
        }
        .toList()
        .sortedWith(
            when (state.sort) {
                // The pid breaks ties, and reversing the comparator flips that tiebreak too.
                ProcessSort.NAME -> compareBy<ProcessData> { it.label.lowercase(Locale.ROOT) }.thenBy { it.pid }
                ProcessSort.MEMORY -> compareBy<ProcessData> { it.memory }.thenBy { it.pid }
                ProcessSort.PID -> compareBy<ProcessData> { it.pid }
                ProcessSort.USER -> compareBy<ProcessData> { it.user }.thenBy { it.pid }
                ProcessSort.STATE -> compareBy<ProcessData> { it.state }.thenBy { it.pid }
            }.let { comparator -> if (state.descending) comparator.reversed() else comparator },
        )
}
