/*
 * Renders one row of a conversation's lazy list: the entry at the given index becomes a message
 * bubble, a transfer card, or both when it carries both. Each click handler is an action object
 * wrapped in remember and keyed on the values it captures, so it keeps its identity across
 * recompositions until one of those values changes.
 */
package com.belrilin.lansender

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ConversationItemContent(
    private val items: List<TimelineEntry>,
    private val strings: UiStrings,
    private val peer: Peer,
    private val state: AppState,
    private val runtime: AppRuntime,
    private val onTransferStarted: () -> Unit,
    private val onOpenFile: (TransferItem) -> Unit,
    private val onExport: (TransferRecord) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws for an index outside the list, so the index must come from the same
        // list the lazy list was sized with.
        val entry = items[index]
        // Retry is offered only when the peer is connected or has outbox entries, and the peer is
        // neither blocked nor flagged for a changed identity.
        entry.message?.let { message ->
            MessageBubble(
                message = message,
                strings = strings,
                canRetry = (peer.connected || state.outboxPeers.contains(peer.id)) &&
                    !peer.blocked &&
                    !peer.identityChanged,
                retry = remember(runtime, message) { RetryMessageAction(runtime, message) },
                queued = state.queuedMessageIds.contains(message.id),
                cancelQueued = remember(runtime, message) { CancelQueuedMessageAction(runtime, message) }
            )
        }
        entry.transfer?.let { transfer ->
            TransferCard(
                item = transfer,
                strings = strings,
                accept = remember(onTransferStarted, runtime, transfer) {
                    // onTransferStarted is part of the key, so a new callback gives a new action
                    // instead of a stale one.
                    AcceptTransferAction(onTransferStarted, runtime, transfer)
                },
                reject = remember(runtime, transfer) { RejectTransferAction(runtime, transfer) },
                cancel = remember(runtime, transfer) { CancelTransferAction(runtime, transfer) },
                open = onOpenFile,
                export = remember(onExport, transfer) { ExportTransferAction(onExport, transfer) },
                retry = remember(runtime, transfer) { RetryQueuedTransferAction(runtime, transfer) }
            )
        }
    }
}
