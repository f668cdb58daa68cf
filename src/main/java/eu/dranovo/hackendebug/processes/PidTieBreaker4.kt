package eu.dranovo.hackendebug.processes

import kotlin.comparisons.compareValues

/**
 * Only a zero base result reaches the pid comparison; lower pid sorts first.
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
