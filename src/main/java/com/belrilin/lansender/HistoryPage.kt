/*
 * Holds messages and transfers with an order map, an oldest value and an earlier-items flag.
 */
package com.belrilin.lansender

data class HistoryPage(
    val messages: List<ChatMessage>,
    val transfers: List<TransferRecord>,
    val order: Map<String, Long>,
    val oldest: Long?,
    val hasEarlier: Boolean
)
