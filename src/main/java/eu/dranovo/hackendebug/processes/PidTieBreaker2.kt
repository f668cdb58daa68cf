package eu.dranovo.hackendebug.processes

import kotlin.comparisons.compareValues

/**
 * Ties under the wrapped comparator are broken by lower pid first.
 */
private fun Comparator<ProcessData>.pidTieBreaker(): Comparator<ProcessData> =
    Comparator { first, second ->
        val result = this.compare(first, second)
        if (result != 0) {
            result
        } else {
            compareValues(first.pid, second.pid)
        }
    }
