package eu.dranovo.hackendebug.processes

import kotlin.comparisons.compareValues

/**
 * Equal primary results fall back to comparing pid in ascending order.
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
