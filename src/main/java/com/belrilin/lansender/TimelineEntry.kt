/*
 * One timeline row, holding an optional chat message and an optional transfer record.
 */
package com.belrilin.lansender

data class TimelineEntry(
    val id: String,
    val timestamp: Long,
    val message: ChatMessage? = null,
    val transfer: TransferRecord? = null
)
