package com.belrilin.lansender

import android.content.Context
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class AppRuntime(context: Context) {
    private var displayPeer: String? = null
    private lateinit var history: ConversationHistoryStore
    private var historyClosed = false
    private lateinit var identity: LocalIdentity
    private var loadingHistory = false
    private val app = context.applicationContext
    private val events: ScheduledExecutorService
    val state: StateFlow<AppState>
    private val sessions: MutableMap<String, Session>
    private val dirtyMessages: LinkedHashMap<String, ChatMessage>
    private val dirtyTransfers: LinkedHashMap<String, TransferRecord>
    private val clearingPeers: MutableSet<String>
    private val pending: MutableMap<String, Awaiting>
    private val codes: ConcurrentHashMap<String, String>
    private val preparations: MutableMap<String, AtomicBoolean>

    companion object {
        private const val MAJOR = 2
        private const val MINOR = 0
        private const val HISTORY_PAGE = 100
        private const val MAX_LOADED_MESSAGES = 1000
        private const val MAX_LOADED_TRANSFERS = 200

        @Volatile
        private var current: AppRuntime? = null

        // A runtime that is closing is never handed out again; a fresh one replaces it. Every
        // call, reused or new, raises ownerGeneration by one.
        fun obtain(context: Context): AppRuntime = synchronized(AppRuntime::class.java) {
            (current?.takeUnless { it.closing } ?: AppRuntime(context).also { current = it })
                .apply { ownerGeneration += 1 }
        }
    }

    private fun clearConversationOf(runtime: AppRuntime, peerId: String) {
        // Attachment batches are read before the history is cleared, because the files can only be
        // removed after the outbox entries that name them are gone.
        val attachments = try {
            runtime.history.attachmentOutbox(peerId).map { it.batch }
        } catch (exception: Exception) {
            runtime.update { it.copy(error = "storage") }
            return
        }
        if (!runtime::history.isInitialized || runtime.historyClosed) return
        val cleared = runtime.state.value.copy(
            messages = runtime.state.value.messages.filterNot { it.peerId == peerId },
            drafts = runtime.state.value.drafts - peerId,
            pendingAttachments = runtime.state.value.pendingAttachments - peerId,
            preparingPeers = runtime.state.value.preparingPeers - peerId,
            transfers = runtime.state.value.transfers.filterNot { it.peerId == peerId },
            historyCursors = runtime.state.value.historyCursors - peerId,
            historyEarlier = runtime.state.value.historyEarlier - peerId,
            historyBrowsing = runtime.state.value.historyBrowsing - peerId,
            historyPeerIds = runtime.state.value.historyPeerIds - peerId,
        )
        // Storage is cleared first. If that fails, nothing in memory has changed yet, so the state
        // still matches what is stored.
        try {
            runtime.history.clear(peerId, cleared)
        } catch (exception: Exception) {
            runtime.update { it.copy(error = "storage") }
            return
        }
        runtime.dirtyMessages.entries.removeAll { it.value.peerId == peerId }
        runtime.dirtyTransfers.entries.removeAll { it.value.peerId == peerId }
        runtime.preparations.remove(peerId)?.set(true)
        // Preview paths are read from the state before the final update, while the peer's
        // transfers and pending attachments are still in it.
        val previews = runtime.state.value.transfers
            .filter { it.peerId == peerId }
            .flatMap { transfer -> transfer.items.mapNotNull { it.previewPath } } +
            runtime.state.value.pendingAttachments[peerId].orEmpty().mapNotNull { it.previewPath }
        // The peer is marked as clearing only while the transfer engine clears it. The finally
        // block removes the mark even if clear throws.
        runtime.clearingPeers += peerId
        try {
            runtime.transferEngine.clear(peerId)
        } finally {
            runtime.clearingPeers -= peerId
        }
        attachments.forEach { batch -> runCatching { DurableAttachments.remove(runtime.app, batch) } }
        previews.distinct().forEach(runtime::deletePreview)
        runtime.pending.entries.removeAll { it.value.peer == peerId }
        runtime.sessions.remove(peerId)?.close()
        // The safety code is dropped here, and the final update marks the peer unverified to
        // match.
        runtime.codes.remove(peerId)
        runtime.update {
            cleared.copy(peers = cleared.peers.map { peer ->
                if (peer.id == peerId) peer.copy(verified = false) else peer
            })
        }
        runtime.refreshOutbox()
    }

    fun loadConversation(peerId: String, earlier: Boolean = false) {
        if (!events.isShutdown) {
            // A shut-down executor would reject the task with RejectedExecutionException, so the
            // load is skipped instead.
            events.execute { loadConversationOf(this, earlier, peerId) }
        }
    }

    private fun loadConversationOf(runtime: AppRuntime, earlier: Boolean, peerId: String) {
        if (!runtime::history.isInitialized || runtime.historyClosed) return
        // An earlier-page request with no stored cursor has nothing older to fetch and returns.
        val before = if (earlier) runtime.state.value.historyCursors[peerId] ?: return else null
        try {
            val page = runtime.history.page(peerId, before, HISTORY_PAGE)
            runtime.displayPeer = peerId
            val current = runtime.state.value
            val active = setOf(
                TransferStatus.PREPARING,
                TransferStatus.OFFERED,
                TransferStatus.RECEIVING,
                TransferStatus.SENDING,
            )
            // A fresh load drops this peer's stored messages and replaces them with the page.
            // Sending and queued messages, and any not yet in historyOrder, are kept.
            val messages = (if (earlier) current.messages else current.messages.filter {
                it.peerId != peerId || it.delivery == DeliveryState.SENDING ||
                    it.id in current.queuedMessageIds || runtime.messageKey(it) !in current.historyOrder
            }) + page.messages
            val transfers = (if (earlier) current.transfers else current.transfers.filter {
                it.peerId != peerId || it.status in active || runtime.transferKey(it) !in current.historyOrder
            }) + page.transfers
            // On a key clash, the page's position replaces the old one.
            val order = current.historyOrder + page.order
            // Keys missing from order sort as null, which comes before every ordered entry.
            val loadedMessages = messages.filter { it.peerId == peerId }.distinctBy(runtime::messageKey)
                .sortedBy { order[runtime.messageKey(it)] }
            val loadedTransfers = transfers.filter { it.peerId == peerId }.distinctBy(runtime::transferKey)
                .sortedBy { order[runtime.transferKey(it)] }
            // Paging back keeps the oldest entries, and a fresh load keeps the newest. With 1,050
            // loaded messages, a fresh load keeps positions 51 to 1,050.
            val retainedMessages = if (earlier) loadedMessages.take(MAX_LOADED_MESSAGES)
                else loadedMessages.takeLast(MAX_LOADED_MESSAGES)
            val retainedTransfers = if (earlier) loadedTransfers.take(MAX_LOADED_TRANSFERS)
                else loadedTransfers.takeLast(MAX_LOADED_TRANSFERS)
            // Unsent and in-flight entries stay visible even when they fall outside the loaded window.
            val boundedMessages = messages.filter { it.peerId != peerId } + retainedMessages +
                loadedMessages.filter {
                    (it.delivery == DeliveryState.SENDING || it.id in current.queuedMessageIds) &&
                        it !in retainedMessages
                }
            val boundedTransfers = transfers.filter { it.peerId != peerId } + retainedTransfers +
                loadedTransfers.filter { it.status in active && it !in retainedTransfers }
            val next = current.copy(
                messages = boundedMessages,
                transfers = boundedTransfers,
                historyOrder = order,
                historyCursors = if (page.oldest == null) {
                    current.historyCursors - peerId
                } else {
                    current.historyCursors + (peerId to page.oldest)
                },
                historyEarlier = if (page.hasEarlier) {
                    current.historyEarlier + peerId
                } else {
                    current.historyEarlier - peerId
                },
                historyBrowsing = if (earlier) {
                    current.historyBrowsing + peerId
                } else {
                    current.historyBrowsing - peerId
                },
            )
            // The flag is set only for this update, and the finally block clears it even if the
            // update throws.
            runtime.loadingHistory = true
            try {
                runtime.update { runtime.boundDisplay(next) }
            } finally {
                runtime.loadingHistory = false
            }
        } catch (exception: Exception) {
            runtime.update { it.copy(error = "storage") }
        }
    }

    // Only files directly inside the preview cache directory are deleted.
    private fun deletePreview(path: String) {
        runCatching {
            val file = File(path)
            val previews = File(app.cacheDir, "attachment-previews").canonicalFile
            if (file.canonicalFile.parentFile == previews) {
                file.delete()
            }
        }
    }

    fun safetyCode(peerId: String): String? = codes[peerId]

    /**
     * Each call without an id gets a new random UUID.
     */
    private fun envelope(type: String, id: String = UUID.randomUUID().toString()): JSONObject =
        JSONObject().put("major", MAJOR).put("minor", MINOR).put("type", type).put("id", id)
            .put("sender", identity.id)
}
