package com.belrilin.lansender

import kotlin.comparisons.compareValues

internal class LoadConversationTransferComparator(
    private val order: Map<String, Long>,
    private val runtime: AppRuntime,
) : Comparator<TransferRecord> {
    /** Orders transfers by their position in [order]; transfers without one come last. */
    override fun compare(left: TransferRecord, right: TransferRecord): Int {
        // A transfer whose key is missing from order sorts after all keyed ones, tying with other
        // such transfers.
        val leftOrder = order[runtime.transferKey(left)] ?: Long.MAX_VALUE
        val rightOrder = order[runtime.transferKey(right)] ?: Long.MAX_VALUE
        return compareValues(leftOrder, rightOrder)
    }
}
