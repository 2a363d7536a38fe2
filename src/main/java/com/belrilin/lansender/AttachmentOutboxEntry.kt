/*
 * Ties one transfer record to its prepared batch plus its outbox sequence, fingerprint, epoch,
 * state and attempt count.
 */
package com.belrilin.lansender

data class AttachmentOutboxEntry(
    val transfer: TransferRecord,
    val batch: PreparedBatch,
    val sequence: Long,
    val fingerprint: String,
    val epoch: Long,
    val state: OutboxState,
    val attempts: Int
)
