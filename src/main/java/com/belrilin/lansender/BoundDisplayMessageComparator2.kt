/*
 * Sorts chat messages by the position that state.historyOrder gives each message's runtime key, so
 * keys missing from that map sort after all present ones.
 */
package com.belrilin.lansender

import kotlin.comparisons.compareValues

internal class BoundDisplayMessageComparator2(
    private val state: AppState,
    private val runtime: AppRuntime,
) : Comparator<ChatMessage> {
    /** Orders messages by their history position; messages without one come last. */
    override fun compare(left: ChatMessage, right: ChatMessage): Int {
        // A missing key becomes Long.MAX_VALUE, so two unordered messages compare equal.
        val leftOrder = state.historyOrder[runtime.messageKey(left)] ?: Long.MAX_VALUE
        val rightOrder = state.historyOrder[runtime.messageKey(right)] ?: Long.MAX_VALUE
        return compareValues(leftOrder, rightOrder)
    }
}
