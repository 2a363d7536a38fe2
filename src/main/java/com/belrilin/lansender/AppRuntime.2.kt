package com.belrilin.lansender

import android.content.Context
import java.net.ServerSocket
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// This file shows one part of the AppRuntime class. It holds the state fields, the
// companion lookup, and the code that merges, bounds and saves the displayed
// messages and transfers. The members used here that are declared elsewhere are:
//   private var current: AppRuntime?   (companion object)
//   the constructor body, which initializes events, mutable and state
//   fun messageKey(m: ChatMessage): String
//   fun transferKey(t: TransferRecord): String
//   private fun flushRecords(): Map<String, Long>
//   private fun restoreLocalState(): Boolean
//   private fun openNetwork()
//   fun refreshReminders()
class AppRuntime(context: Context) {
    private val events: ScheduledExecutorService
    private val mutable: MutableStateFlow<AppState>
    val state: StateFlow<AppState>
    private var closing = false
    private var displayPeer: String? = null
    private lateinit var history: ConversationHistoryStore
    private var historyClosed = false
    private var identity: LocalIdentity? = null
    private var loadingHistory = false
    private var server: ServerSocket? = null
    private var visible = false
    private var disposeWhenIdle = false
    private var ownerGeneration = 0L
    private val dirtyMessages = LinkedHashMap<String, ChatMessage>()
    private val dirtyTransfers = LinkedHashMap<String, TransferRecord>()
    private var historySave: ScheduledFuture<*>? = null

    companion object {
        fun obtain(context: Context): AppRuntime {
            return synchronized(AppRuntime::class.java) {
                // A runtime that is closing is replaced by a fresh one.
                val runtime = current?.takeIf { !it.closing } ?: AppRuntime(context).also { current = it }
                // Each obtain moves the generation forward, so a start call carrying an older
                // owner value is ignored.
                runtime.ownerGeneration += 1
                runtime
            }
        }
    }

    private fun boundDisplay(s: AppState): AppState {
        val displayPeer = this.displayPeer
        // When the peer is being browsed, its oldest 1000 messages are kept, so pages of earlier
        // history that were loaded are not trimmed away; otherwise its newest are kept.
        val selected = displayPeer?.takeIf { it in s.historyBrowsing }
        return s.copy(
            messages = s.messages.sortedBy { s.historyOrder[messageKey(it)] }.let { messages ->
                val ordered = if (displayPeer == null) {
                    messages.takeLast(1000)
                } else if (selected == null) {
                    messages.filter { it.peerId == displayPeer }.takeLast(1000) +
                        messages.filter { it.peerId != displayPeer }.takeLast(200)
                } else {
                    messages.filter { it.peerId == displayPeer }.take(1000) +
                        messages.filter { it.peerId != displayPeer }.takeLast(200)
                }
                // Sending, queued and unsaved messages are appended even when the limits above
                // drop them, so they cannot vanish before they are delivered or written.
                val required = messages.filter { item ->
                    item.delivery == DeliveryState.SENDING ||
                        item.id in s.queuedMessageIds ||
                        messageKey(item) in dirtyMessages
                }
                ordered + required
            },
            transfers = s.transfers.sortedBy { s.historyOrder[transferKey(it)] }.let { transfers ->
                val ordered = if (displayPeer == null) {
                    transfers.takeLast(200)
                } else if (selected == null) {
                    transfers.filter { it.peerId == displayPeer }.takeLast(200) +
                        transfers.filter { it.peerId != displayPeer }.takeLast(50)
                } else {
                    transfers.filter { it.peerId == displayPeer }.take(200) +
                        transfers.filter { it.peerId != displayPeer }.takeLast(50)
                }
                val active = setOf(
                    TransferStatus.PREPARING,
                    TransferStatus.OFFERED,
                    TransferStatus.RECEIVING,
                    TransferStatus.SENDING
                )
                // Active or unsaved transfers are kept past the limits for the same reason.
                ordered + transfers.filter { it.status in active || transferKey(it) in dirtyTransfers }
            }
        ).let { displayed ->
            val messages = displayed.messages.distinctBy { messageKey(it) }
                .sortedBy { s.historyOrder[messageKey(it)] }
            val transfers = displayed.transfers.distinctBy { transferKey(it) }
            // historyOrder is pruned to the items still shown, so it stays bounded along with the
            // lists.
            val retained = messages.map { messageKey(it) }.toSet() + transfers.map { transferKey(it) }
            // The cursor is the lowest history position among the peer's shown items. For example,
            // positions 40, 12 and 57 give a cursor of 12, which hasEarlier checks against.
            val cursor = displayPeer?.let { peer ->
                messages.filter { it.peerId == peer }
                    .mapNotNull { displayed.historyOrder[messageKey(it)] } +
                    transfers.filter { it.peerId == peer }
                        .mapNotNull { displayed.historyOrder[transferKey(it)] }
            }?.minOrNull()
            // A failed lookup counts as having earlier history.
            val historyAvailable = displayPeer != null && cursor != null && runCatching {
                history.hasEarlier(displayPeer, cursor)
            }.let { result -> result.isFailure || result.getOrDefault(true) }
            displayed.copy(
                messages = messages,
                transfers = transfers,
                historyOrder = displayed.historyOrder.filterKeys { it in retained },
                historyCursors = if (displayPeer != null && cursor != null) {
                    displayed.historyCursors + (displayPeer to cursor)
                } else displayed.historyCursors,
                historyEarlier = if (displayPeer != null) {
                    if (historyAvailable) {
                        displayed.historyEarlier + displayPeer
                    } else {
                        displayed.historyEarlier - displayPeer
                    }
                } else displayed.historyEarlier
            )
        }
    }

    private fun update(block: (AppState) -> AppState): Boolean {
        val before = mutable.value
        val next = block(before)
        var stored = next.copy(
            draftRevision = before.draftRevision + if (before.drafts == next.drafts) 0 else 1,
            historyPeerIds = next.historyPeerIds +
                next.messages.map { it.peerId } +
                next.transfers.map { it.peerId }
        )
        var stateSaved = true
        // Dirty tracking is skipped while history loads, so restored records are not written
        // straight back.
        if (this::history.isInitialized && !loadingHistory && !historyClosed) {
            val beforeMessages = before.messages.associateBy { messageKey(it) }
            next.messages.forEach { message ->
                if (message != beforeMessages[messageKey(message)]) dirtyMessages[messageKey(message)] = message
            }
            val beforeTransfers = before.transfers.associateBy { transferKey(it) }
            // Any changed transfer is marked dirty, but only the checks below force an immediate
            // flush.
            val transfers = next.transfers.filter { it != beforeTransfers[transferKey(it)] }
            transfers.forEach { dirtyTransfers[transferKey(it)] = it }
            // Flush when messages changed or a transfer is new or changed status or items.
            if (dirtyMessages.isNotEmpty() || transfers.any {
                    // A transfer with no earlier record makes this null, which is not false, so a
                    // new transfer counts as changed. Changes to other fields wait for the
                    // scheduled save.
                    beforeTransfers[transferKey(it)]?.let { previous ->
                        previous.status != it.status || previous.items != it.items
                    } != false
                }
            ) {
                stored = try {
                    stored.copy(historyOrder = stored.historyOrder + flushRecords())
                } catch (e: Exception) {
                    stateSaved = false
                    stored.copy(persistenceError = "storage")
                }
            }
            // Bounding runs after marking dirty, so dirty items survive the trim.
            stored = boundDisplay(stored)
        }
        mutable.value = stored
        if (identity != null && !loadingHistory && !historyClosed && (
            before.messages != stored.messages ||
            before.transfers != stored.transfers ||
            before.drafts != stored.drafts ||
            before.pendingAttachments != stored.pendingAttachments ||
            before.peers != stored.peers
        ) && !events.isShutdown
        ) {
            val saveScheduled = historySave
            // Only one save is pending at a time. Changes made during the delay are covered by it
            // because persistHistory reads the current state.
            if (saveScheduled == null || saveScheduled.isDone) {
                historySave = events.schedule(Runnable { persistHistory() }, 1000, TimeUnit.MILLISECONDS)
            }
        }
        return stateSaved
    }

    private fun persistHistory() {
        // This runs a second later, and history may have closed or started loading in the
        // meantime.
        if (!this::history.isInitialized || loadingHistory || historyClosed) return
        try {
            val order = flushRecords()
            history.saveSettings(state.value)
            mutable.value = boundDisplay(
                mutable.value.copy(historyOrder = mutable.value.historyOrder + order)
            )
        } catch (e: Exception) {
            mutable.value = mutable.value.copy(persistenceError = "storage")
        }
    }

    fun start(owner: Long? = null) {
        if (events.isShutdown) return
        events.execute {
            // This takes the same lock as obtain, so the generation check cannot overlap a new
            // obtain.
            synchronized(AppRuntime::class.java) {
                if (owner != null && owner != ownerGeneration) return@execute
                visible = true
                disposeWhenIdle = false
                startInternal()
                refreshReminders()
            }
        }
    }

    private fun startInternal() {
        if (!closing && server == null) {
            update { it.copy(network = NetworkState.STARTING, persistenceError = null) }
            // The network is opened only once local state has been restored.
            if (restoreLocalState()) {
                openNetwork()
            }
        }
    }

}
