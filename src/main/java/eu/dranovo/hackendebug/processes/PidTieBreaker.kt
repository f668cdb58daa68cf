package eu.dranovo.hackendebug.processes

import kotlin.comparisons.compareValues

/**
 * When the base comparator ties, ascending pid decides, giving a stable order.
 * Ties under the wrapped comparator are broken by lower pid first.
 * Equal primary results fall back to comparing pid in ascending order.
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
