/*
 * Renders one lazy-list row from the entry at the given index, drawing its message bubble, its
 * transfer card, both, or nothing, and routing each action to the runtime or a supplied callback.
 */
package com.belrilin.lansender

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class TimelineItemContent(
    private val items: List<Any>,
    private val uiStrings: UiStrings,
    private val peer: Peer,
    private val state: AppState,
    private val runtime: AppRuntime,
    private val onTransferStarted: () -> Unit,
    private val onOpenFile: (TransferItem) -> Unit,
    private val onExport: (TransferRecord) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Every element of items must be a TimelineEntry, or this cast throws.
        val entry = items[index] as TimelineEntry
        // Retry needs the peer connected or listed in outboxPeers, and neither blocked nor
        // identity-changed.
        entry.message?.let { MessageBubble(
            msg = it,
            ui = uiStrings,
            canRetry = (peer.connected || peer.id in state.outboxPeers) && !peer.blocked && !peer.identityChanged,
            onRetry = { runtime.retryMessage(it.id) },
            isQueued = it.id in state.queuedMessageIds,
            onCancelQueued = { runtime.cancelQueuedMessage(it.id) },
            onResend = { runtime.sendTextFile(peer.id, it.text, it.id) }
        ) }
        // Accepting runs onTransferStarted before asking the runtime to accept the transfer.
        entry.transfer?.let { TransferCard(
            transfer = it,
            ui = uiStrings,
            onAccept = {
                onTransferStarted()
                runtime.acceptTransfer(it.id)
            },
            onReject = { runtime.rejectTransfer(it.id) },
            onCancel = { runtime.cancelTransfer(it.id) },
            onOpen = onOpenFile,
            onExport = { onExport(it) },
            onRetryQueued = { runtime.retryQueuedTransfer(it.id) }
        ) }
    }
}
