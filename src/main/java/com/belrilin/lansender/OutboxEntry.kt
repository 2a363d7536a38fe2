/*
 * One outgoing chat message with its queue sequence, state, attempt count and retry time.
 */
package com.belrilin.lansender

data class OutboxEntry(
    val message: ChatMessage,
    val sequence: Long,
    val fingerprint: String,
    val epoch: Long,
    val state: OutboxState,
    val attempts: Int,
    val retryAt: Long,
)
