/*
 * Sorts transfer records by the position that state.historyOrder gives each transfer's runtime
 * key, so keys missing from that map sort after all present ones.
 */
package com.belrilin.lansender

import kotlin.comparisons.compareValues

internal class BoundDisplayTransferComparator(
    private val state: AppState,
    private val runtime: AppRuntime,
) : Comparator<TransferRecord> {
    /** Orders transfers by their history position; transfers without one come last. */
    override fun compare(left: TransferRecord, right: TransferRecord): Int {
        // A missing key becomes Long.MAX_VALUE, so two unordered transfers compare equal.
        val leftOrder = state.historyOrder[runtime.transferKey(left)] ?: Long.MAX_VALUE
        val rightOrder = state.historyOrder[runtime.transferKey(right)] ?: Long.MAX_VALUE
        return compareValues(leftOrder, rightOrder)
    }
}
