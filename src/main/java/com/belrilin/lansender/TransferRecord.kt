package com.belrilin.lansender

/**
 * One file transfer as the UI and history see it; completedBytes and errorCode start empty for a
 * transfer that is only queued.
 */
data class TransferRecord(
    val id: String,
    val peerId: String,
    val outgoing: Boolean,
    val timestamp: Long,
    val title: String,
    val items: List<TransferItem>,
    val totalBytes: Long,
    val status: TransferStatus,
    val completedBytes: Long = 0L,
    val errorCode: String? = null,
)
