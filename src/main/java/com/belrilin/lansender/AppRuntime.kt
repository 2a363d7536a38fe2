/*
 * Runs the process-wide engine of a LAN messenger: it finds peers through UDP multicast and
 * broadcast announcements, opens authenticated TCP sessions through NativeCore, exchanges chat,
 * ping and transfer frames, and keeps messages, transfers and outbox rows in a history store.
 * Public operations generally post their work to the single-threaded events executor, which owns
 * the mutable fields, while blocking socket and file work runs on the io pool and hands results
 * back to events. Every change to the published AppState goes through update, which marks changed
 * records dirty, flushes them when needed, trims the visible window with boundDisplay and
 * schedules a debounced save. start has to run first, because restoreLocalState is what sets
 * identity, store and history. A generation counter, bumped on each network start and stop, makes
 * older accept loops, sessions, dials and preparations give up.
 */
package com.belrilin.lansender

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.Semaphore
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * The companion keeps the instance in a static field, so the constructor stores only
 * context.applicationContext, never the Context it was given.
 */
@SuppressLint("StaticFieldLeak")
class AppRuntime(context: Context) {
    /**
     * obtain and closeIfOwner synchronize on AppRuntime::class.java, the same monitor that start,
     * stop and close take, so ownership changes and lifecycle transitions never interleave.
     */
    companion object {
        /**
         * Volatile so that reads see the latest instance; every write happens while the class
         * monitor is held.
         */
        @Volatile
        private var current: AppRuntime? = null
        /**
         * Limit on open sockets in allSessions, checked by launch; openData checks the literal 16
         * on its own.
         */
        private const val MAX_SESSIONS = 16
        /**
         * MAJOR and MINOR are written into every envelope header as major and minor.
         */
        private const val MAJOR = 2
        private const val MINOR = 0
        /**
         * Rows requested per page by loadConversationOf.
         */
        private const val HISTORY_PAGE = 100
        /**
         * Limits on one peer's messages and transfers kept after a page load. Which end of the
         * list is kept depends on whether earlier history is being browsed.
         */
        private const val MAX_LOADED_MESSAGES = 1000
        private const val MAX_LOADED_TRANSFERS = 200

        // Hands out the shared runtime; one that is shutting down is replaced by a fresh one.
        fun obtain(context: Context): AppRuntime =
            synchronized(AppRuntime::class.java) {
                // An instance with closing set is never reused. A new AppRuntime is built and
                // stored instead, so any caller after close or retire gets a fresh runtime.
                val runtime = current?.takeUnless { it.closing } ?: AppRuntime(context).also { current = it }
                // Each obtain moves ownerGeneration forward, so a token from an earlier owner no
                // longer matches in closeIfOwner, start, stop or close. Example: obtain leaves
                // generation 3, a second obtain makes it 4, and stop(3) is then ignored.
                runtime.ownerGeneration++
                runtime
            }

        /**
         * Only the latest owner may release the runtime. Releasing hides it and marks it for
         * disposal, and it retires at once when nothing is sending or receiving. Otherwise
         * syncTransferService or serviceStopped retire it once the last transfer ends, because
         * disposeWhenIdle is set.
         */
        private fun closeIfOwner(token: Long, runtime: AppRuntime) {
            synchronized(AppRuntime::class.java) {
                if (token == runtime.ownerGeneration) {
                    runtime.visible = false
                    runtime.disposeWhenIdle = true
                    if (!runtime.hasActiveTransfers()) runtime.retire()
                }
            }
        }

        /**
         * Answers a reminder's check callback on the event thread. The runtime must still be open,
         * and the peer must be known, unblocked, unchanged and without a live session. Its
         * announced key must equal the key the entry was queued under, and history must still hold
         * a matching row that is not in ATTENTION.
         */
        private fun canRemind(
            runtime: AppRuntime,
            entry: OutboxEntry,
            namespace: String?
        ): Boolean {
            if (runtime.historyClosed || runtime.closing) return false
            val peer = runtime.state.value.peers.firstOrNull { it.id == entry.message.peerId }
                ?: return false
            if (
                peer.blocked || peer.identityChanged ||
                runtime.sessions[peer.id] != null || peer.fingerprint != entry.fingerprint
            ) return false
            // Matching both epoch and fingerprint ties the answer to the exact outbox row the
            // reminder was created for. namespace is passed as the id filter of history.outbox.
            return runtime.history.outbox(peer.id, namespace).any {
                it.epoch == entry.epoch && it.fingerprint == entry.fingerprint &&
                    it.state != OutboxState.ATTENTION
            }
        }

        /**
         * reminding is a plain set used on the event thread, so the removal is posted there. Once
         * the executor has shut down, the set is left as it is.
         */
        private fun clearReminding(runtime: AppRuntime, id: String) {
            if (!runtime.events.isShutdown) {
                runtime.events.execute { runtime.reminding.remove(id) }
            }
        }
    }

    /**
     * Set only by close or retire. It blocks startInternal and makes obtain build a new instance.
     */
    private var closing = false
    private var discovery: MulticastSocket? = null
    /**
     * The peer whose conversation was last loaded, set by loadConversationOf. boundDisplay keeps
     * more of this peer's rows and computes its history cursor.
     */
    private var displayPeer: String? = null
    /**
     * Set by closeIfOwner and cleared by start. It tells the idle paths in syncTransferService and
     * serviceStopped to retire instead of only stopping.
     */
    private var disposeWhenIdle = false
    /**
     * Bumped by openNetwork and stopInternal. io loops, dials, sessions and preparations capture
     * it and stop once it differs; it is volatile because io threads read it.
     */
    @Volatile private var generation = 0L
    private lateinit var history: ConversationHistoryStore
    /**
     * Becomes true after retire closes history. From then on update, persistHistory and the outbox
     * helpers skip storage.
     */
    private var historyClosed = false
    private var historySave: ScheduledFuture<*>? = null
    private lateinit var identity: LocalIdentity
    /**
     * While true, update neither marks records dirty nor trims nor schedules a save. It is set
     * during the initial load and around publishing rows that history already holds.
     */
    private var loadingHistory = false
    private var multicastLock: WifiManager.MulticastLock? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var networkRefresh: ScheduledFuture<*>? = null
    /**
     * Owner token counter, read and written under the class monitor; see obtain and
     * claimActivityOwner.
     */
    private var ownerGeneration = 0L
    /**
     * Set once the one-time reclaim of leftover attachment files has succeeded. A failure leaves
     * it false, so the next restoreLocalState tries again.
     */
    private var recoveredStorage = false
    /**
     * Incremented for every discovery announcement and sent as its sequence field.
     */
    private var sequence = 0L
    private var server: ServerSocket? = null
    /**
     * Tracks whether TransferService.begin succeeded and end has not yet been called.
     */
    private var serviceRunning = false
    private lateinit var store: IdentityStore
    private var ticker: ScheduledFuture<*>? = null
    /**
     * True between start and stop or closeIfOwner. Hidden runtimes stop networking once no
     * transfer is active.
     */
    private var visible = false

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    private val reminders = AndroidReminders.get(app)
    /**
     * Ids of messages and transfers that already have a reminder scheduled, so each id gets at
     * most one until its onDone clears it.
     */
    private val reminding = mutableSetOf<String>()
    /**
     * Copied into a new set because Android forbids modifying the instance that getStringSet
     * returns. setBlocked writes the whole set back after each change.
     */
    private val blockedPeers = prefs.getStringSet("blocked-peers", emptySet())!!.toMutableSet()
    /**
     * The single event thread. The ticker, debounced saves, frame dispatch and io results all run
     * here, one after another.
     */
    private val events = Executors.newSingleThreadScheduledExecutor()
    /**
     * Up to 20 threads and no queue: SynchronousQueue hands each task straight to a thread.
     * AbortPolicy throws RejectedExecutionException when all 20 are busy or after shutdown, which
     * dial, launch and prepareAndSend catch. Idle threads end after 30 seconds.
     */
    private val io = ThreadPoolExecutor(0, 20, 30L, TimeUnit.SECONDS, SynchronousQueue(), ThreadPoolExecutor.AbortPolicy())

    /**
     * Initial state comes from preferences. The name is capped at 64 characters and falls back to
     * the device model, and an unknown stored theme falls back to SYSTEM through runCatching.
     */
    private val mutable = MutableStateFlow(
        AppState(
            localName = prefs.getString("name", Build.MODEL)?.take(64) ?: "Android",
            theme = runCatching { ThemePreference.valueOf(prefs.getString("theme", "SYSTEM")!!) }.getOrDefault(ThemePreference.SYSTEM),
            language = prefs.getString("language", "system") ?: "system",
        ),
    )
    val state: StateFlow<AppState> = mutable
    /**
     * Last sorted list of IPv4 interface addresses, compared in scheduleNetworkRefresh to detect
     * real network changes.
     */
    private var interfaceSignature = ""
    /**
     * Random 64-hex-character value created by each openNetwork. It is sent in discovery packets
     * and HELLO, and a peer's changed nonce makes observe drop its session.
     */
    private var nonce = ""
    /**
     * Control sessions by peer id, at most one per peer, read and written on the event thread.
     */
    private val sessions = mutableMapOf<String, Session>()
    /**
     * Every open socket, control or data. It is concurrent because sessions are added from io
     * threads and removed by close on any thread.
     */
    private val allSessions = ConcurrentHashMap.newKeySet<Session>()
    /**
     * Peers with a dial in progress, so that observe, serviceOutbox and the retry paths do not
     * dial twice.
     */
    private val connecting = mutableSetOf<String>()
    /**
     * Records changed since the last flush, keyed by messageKey or transferKey. A later change to
     * the same key replaces the value but keeps its position.
     */
    private val dirtyMessages = LinkedHashMap<String, ChatMessage>()
    private val dirtyTransfers = LinkedHashMap<String, TransferRecord>()
    /**
     * Peers whose transfers are being cleared; the engine's persistence callback skips them.
     */
    private val clearingPeers = mutableSetOf<String>()
    /**
     * At most 64 received datagrams can wait for the event thread. Extra packets are dropped, and
     * each permit is returned after observe.
     */
    private val discoveryBudget = Semaphore(64)
    /**
     * Chat sends waiting for CHAT_ACK, keyed by message id. serviceOutbox and retryMessage cap it
     * at 128, and tick expires entries after their 10-second deadline.
     */
    private val pending = mutableMapOf<String, Awaiting>()
    /**
     * Safety code per peer with a control session. It is concurrent because safetyCode reads it
     * from the caller's thread.
     */
    private val codes = ConcurrentHashMap<String, String>()
    /**
     * Cancellation flag per peer with attachments in preparation, so each peer has at most one
     * preparation. Setting the flag cancels it.
     */
    private val preparations = mutableMapOf<String, AtomicBoolean>()
    /**
     * Transfer ids whose files are being verified on io before they are offered.
     */
    private val validatingAttachments = mutableSetOf<String>()
    /**
     * Created on first use, which only happens after identity is set. The lambdas give the engine
     * the local id, the live sessions, data sockets, persistence and the io pool.
     */
    private val transferEngine: TransferEngine by lazy {
        TransferEngine(
            app,
            { identity.id },
            { sessions[it]?.transcriptId() },
            { peer, headers, onFlushed ->
                val session = sessions[peer] ?: error("Disconnected")
                // Fails when the peer has no control session; sendMany also throws when the write
                // queue cannot take every batch.
                session.sendMany(headers, onFlushed)
            },
            { peer, id, producer -> openData(peer, id, producer) },
            { original ->
                val record = queuedTransferUpdate(original)
                // Records of peers being cleared are not put back into the state.
                val saved = record.peerId in clearingPeers || update { s ->
                    s.copy(
                        transfers = (s.transfers.filterNot { it.id == record.id && it.peerId == record.peerId } + record)
                            .sortedWith(TransferEngineTimestampComparator()),
                    )
                }
                // Starts or ends the transfer service whenever a record changes, even when the
                // state was not saved.
                syncTransferService()
                // Raised after the state change, so the engine learns that the flush behind update
                // failed.
                if (!saved) throw LocalHistoryWriteFailure()
            },
            { work, done ->
                io.execute {
                    // work runs on an io thread. Its result maps keys to prepared file paths and
                    // is handed to done on the event thread.
                    val result = work()
                    if (!events.isShutdown) {
                        events.execute { done(result) }
                    } else {
                        // Nobody is left to take the prepared files, so remove them.
                        for (path in result.values) {
                            File(path).delete()
                        }
                    }
                }
            },
            { peer, id -> runCatching { history.attachmentOutbox(peer, id).isNotEmpty() }.getOrDefault(true) },
        )
    }
    // ISO-8601 instants with millisecond precision.
    private val timestamp = DateTimeFormatterBuilder().appendInstant(3).toFormatter()

    /**
     * Gives the caller a fresh owner token. Later start, stop and close calls that carry an older
     * token are ignored.
     */
    internal fun claimActivityOwner(): Long =
        synchronized(AppRuntime::class.java) { ++ownerGeneration }

    /**
     * The keys include the peer id, so equal ids from two peers stay apart. The same keys index
     * dirtyMessages, dirtyTransfers and historyOrder.
     */
    internal fun messageKey(m: ChatMessage): String = "message:${m.peerId}:${m.id}"

    internal fun transferKey(t: TransferRecord): String = "transfer:${t.peerId}:${t.id}"

    // Writes all pending message and transfer changes in one batch.
    private fun flushRecords(): Map<String, Long> {
        // Returns the storage position of each saved key. The dirty maps are cleared only after
        // saveRecords returns, so a throwing save keeps every record for the next try.
        val saved = history.saveRecords(dirtyMessages.values.toList(), dirtyTransfers.values.toList())
        dirtyMessages.clear()
        dirtyTransfers.clear()
        return saved
    }

    /**
     * Trims the published lists. With no open conversation it keeps the newest 1000 messages and
     * 200 transfers; with one, up to 1000 and 200 of that peer plus the newest 200 and 50 of
     * others. While earlier pages are browsed, the oldest rows of the open peer are kept instead
     * of the newest. It then recomputes that peer's history cursor and whether earlier rows exist.
     */
    private fun boundDisplay(s: AppState): AppState {
        val displayPeer = this.displayPeer
        val selected = displayPeer?.takeIf { it in s.historyBrowsing }
        return s.copy(
            messages = s.messages.sortedWith(BoundDisplayMessageComparator(s, this)).let { messages ->
                val ordered = if (displayPeer == null) {
                    messages.takeLast(1000)
                } else if (selected == null) {
                    messages.filter { it.peerId == displayPeer }.takeLast(1000) +
                        messages.filter { it.peerId != displayPeer }.takeLast(200)
                } else {
                    messages.filter { it.peerId == displayPeer }.take(1000) +
                        messages.filter { it.peerId != displayPeer }.takeLast(200)
                }
                // Rows that are sending, queued in the outbox or not yet flushed are appended even
                // beyond the limits, so trimming never hides them; distinctBy below removes the
                // duplicates.
                val required = messages.filter { item ->
                    item.delivery == DeliveryState.SENDING ||
                        item.id in s.queuedMessageIds ||
                        messageKey(item) in dirtyMessages
                }
                ordered + required
            },
            transfers = s.transfers.sortedWith(BoundDisplayTransferComparator(s, this)).let { transfers ->
                val ordered = if (displayPeer == null) {
                    transfers.takeLast(200)
                } else if (selected == null) {
                    transfers.filter { it.peerId == displayPeer }.takeLast(200) +
                        transfers.filter { it.peerId != displayPeer }.takeLast(50)
                } else {
                    transfers.filter { it.peerId == displayPeer }.take(200) +
                        transfers.filter { it.peerId != displayPeer }.takeLast(50)
                }
                // These statuses keep a transfer visible regardless of the limits.
                val active = setOf(
                    TransferStatus.PREPARING,
                    TransferStatus.OFFERED,
                    TransferStatus.RECEIVING,
                    TransferStatus.SENDING
                )
                ordered + transfers.filter { it.status in active || transferKey(it) in dirtyTransfers }
            }
        ).let { displayed ->
            val messages = displayed.messages.distinctBy { messageKey(it) }
                .sortedWith(BoundDisplayMessageComparator2(s, this))
            val transfers = displayed.transfers.distinctBy { transferKey(it) }
            // historyOrder is pruned to the keys still displayed, so it grows only with the
            // visible window.
            val retained = messages.map { messageKey(it) }.toSet() + transfers.map { transferKey(it) }
            // The cursor is the smallest storage position among the open peer's displayed rows.
            // Example: positions 40, 41 and 57 give 40, the bound for the next earlier page.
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

    /**
     * Applies block to the current state and publishes the result. It returns false only when a
     * required flush failed. draftRevision grows by one whenever drafts changed, and
     * historyPeerIds collects every peer seen in messages or transfers.
     */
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
        // Dirty tracking compares each record with the one under the same key in the previous
        // state, so only new or changed records are collected. It is skipped during loads and
        // after history closed.
        if (this::history.isInitialized && !loadingHistory && !historyClosed) {
            val beforeMessages = before.messages.associateBy { messageKey(it) }
            next.messages.forEach { message ->
                if (message != beforeMessages[messageKey(message)]) dirtyMessages[messageKey(message)] = message
            }
            val beforeTransfers = before.transfers.associateBy { transferKey(it) }
            val transfers = next.transfers.filter { it != beforeTransfers[transferKey(it)] }
            transfers.forEach { dirtyTransfers[transferKey(it)] = it }
            // Flush when messages changed or a transfer is new or changed status or items.
            if (dirtyMessages.isNotEmpty() || transfers.any {
                    // A new transfer has no previous record and yields null, and null != false is
                    // true, so new transfers flush at once. A change to progress alone waits for
                    // the debounced save.
                    beforeTransfers[transferKey(it)]?.let { previous ->
                        previous.status != it.status || previous.items != it.items
                    } != false
                }
            ) {
                // On a failed flush the dirty maps are kept for persistHistory to retry, errorCode
                // becomes storage and the function returns false.
                stored = try {
                    stored.copy(historyOrder = stored.historyOrder + flushRecords())
                } catch (e: Exception) {
                    stateSaved = false
                    stored.copy(errorCode = "storage")
                }
            }
            // Trimming runs after the flush, so the new storage positions are already in
            // historyOrder.
            stored = boundDisplay(stored)
        }
        mutable.value = stored
        // A save is scheduled only when persisted parts of the state changed, and only if none is
        // pending. Later changes ride on the pending save, so saves happen at most about once per
        // second.
        if (this::identity.isInitialized && !loadingHistory && !historyClosed && (
            before.messages != stored.messages ||
            before.transfers != stored.transfers ||
            before.drafts != stored.drafts ||
            before.pendingAttachments != stored.pendingAttachments ||
            before.peers != stored.peers
        ) && !events.isShutdown
        ) {
            val saveScheduled = historySave
            if (saveScheduled == null || saveScheduled.isDone) {
                historySave = events.schedule(Runnable { persistHistory() }, 1000, TimeUnit.MILLISECONDS)
            }
        }
        return stateSaved
    }

    /**
     * Runs on the event thread, from the one-second timer and from retire. It flushes dirty
     * records, saves the settings snapshot, merges the returned positions and trims again; any
     * failure only sets errorCode to storage.
     */
    private fun persistHistory() {
        if (!this::history.isInitialized || loadingHistory || historyClosed) return
        try {
            val order = flushRecords()
            history.saveSettings(state.value)
            mutable.value = boundDisplay(
                mutable.value.copy(historyOrder = mutable.value.historyOrder + order)
            )
        } catch (e: Exception) {
            mutable.value = mutable.value.copy(errorCode = "storage")
        }
    }

    /**
     * Posts startup to the event thread, where a stale owner token is ignored. Showing the runtime
     * clears disposeWhenIdle, so an earlier closeIfOwner no longer retires it.
     */
    fun start(owner: Long? = null) {
        if (events.isShutdown) return
        events.execute {
            synchronized(AppRuntime::class.java) {
                if (owner != null && owner != ownerGeneration) return@execute
                visible = true
                disposeWhenIdle = false
                startInternal()
                refreshReminders()
            }
        }
    }

    /**
     * Does nothing while closing or while the server socket exists, so repeated start calls do not
     * reopen the network.
     */
    private fun startInternal() {
        if (!closing && server == null) {
            update { it.copy(network = NetworkState.STARTING, errorCode = null) }
            if (restoreLocalState()) {
                openNetwork()
            }
        }
    }

    /**
     * Loads identity and history once, then reclaims leftover attachment files once. When either
     * step fails it sets network to FAILED and returns false, and callers stop there. After both
     * have succeeded, later calls return true at once.
     */
    private fun restoreLocalState(): Boolean {
        if (!this::identity.isInitialized) {
            var localIdentity: LocalIdentity? = null
            var createdHistory: ConversationHistoryStore? = null
            try {
                val created = IdentityStore(app)
                localIdentity = created.loadIdentity()
                // Stays true through migration, recovery and the first page, so the update below
                // neither marks the loaded rows dirty nor schedules a save.
                loadingHistory = true
                try {
                    createdHistory = ConversationHistoryStore(app, created)
                    createdHistory.migrateLegacy(created.loadHistory(), state.value)
                    createdHistory.recoverOutbox()
                    createdHistory.recoverInterrupted()
                    val settings = createdHistory.loadSettings(state.value)
                    // The first page holds at most 200 rows across all peers.
                    val page = createdHistory.page(limit = 200)
                    val persisted = settings.copy(
                        localId = localIdentity.id,
                        messages = page.messages,
                        historyPeerIds = createdHistory.peerIds(),
                        transfers = page.transfers,
                        historyOrder = page.order,
                    )
                    // Fields are set only after every load step succeeded, so a failure leaves
                    // identity unset and the next call retries.
                    store = created
                    history = createdHistory
                    identity = localIdentity
                    update { it.copy(
                        peers = persisted.peers,
                        drafts = persisted.drafts,
                        pendingAttachments = persisted.pendingAttachments,
                        localId = persisted.localId,
                        historyOrder = persisted.historyOrder,
                        messages = persisted.messages,
                        historyPeerIds = persisted.historyPeerIds,
                        transfers = persisted.transfers,
                        errorCode = null,
                    ) }
                    // Merges the recovered outbox rows into the restored lists and computes
                    // outboxPeers.
                    refreshOutbox()
                } finally {
                    loadingHistory = false
                }
                // Apply the user's block list to the peers already known.
                update { it.copy(peers = it.peers.map { peer -> peer.copy(blocked = peer.id in blockedPeers) }) }
            } catch (_: Exception) {
                // On failure the half-opened history is closed and the loaded secret zeroed.
                // errorCode tells whether loading the identity or the history failed.
                createdHistory?.close()
                localIdentity?.secret?.fill(0)
                update { it.copy(network = NetworkState.FAILED, errorCode = if (localIdentity == null) "identity" else "storage") }
                return false
            }
        }
        if (!recoveredStorage) try {
            // Batches still referenced by the attachment outbox are passed by id and kept.
            DurableAttachments.reclaim(app, history.attachmentOutbox().map { it.batch.id }.toSet())
            reclaimInterruptedStaging(app)
            recoveredStorage = true
        } catch (_: Exception) {
            update { it.copy(network = NetworkState.FAILED, errorCode = "storage") }
            return false
        }
        return true
    }

    /**
     * Opens a TCP listener on a free port and a UDP socket on 53317, joins the multicast group on
     * each usable interface, takes a multicast lock, and starts the accept loop, the receive loop
     * and a 3-second ticker, all bound to a new generation. A SecurityException ends in
     * PERMISSION_REQUIRED. Other failures stop everything but keep the network callback, so a
     * later interface change can try again.
     */
    private fun openNetwork(): Unit {
        try {
            watchNetwork()
            // Workers started below stop once the generation moves on.
            val gen = ++generation
            val bytes = ByteArray(32); SecureRandom().nextBytes(bytes); nonce = hex(bytes)
            // Port 0 picks any free port, and that port is announced as tcp_port. The backlog is
            // 16 pending connections.
            val tcp = ServerSocket().also { it.reuseAddress = true; it.bind(InetSocketAddress("0.0.0.0", 0), 16) }
            server = tcp
            // A TTL of 1 keeps multicast announcements on the local link.
            val udp = MulticastSocket(null as SocketAddress?).also { it.reuseAddress = true; it.broadcast = true; it.bind(InetSocketAddress(53317)); it.timeToLive = 1 }
            discovery = udp
            // check throws when no interface qualifies, which leads to the FAILED branch.
            val selected = interfaces().also { check(it.isNotEmpty()) }
            // A failed join on one interface is ignored, so the other interfaces still receive.
            selected.forEach { runCatching { udp.joinGroup(InetSocketAddress("239.255.53.17", 53317), it) } }
            val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Android filters incoming multicast unless a MulticastLock is held. Without reference
            // counting, a single release frees it.
            multicastLock = wifi.createMulticastLock("LanSender discovery").apply { setReferenceCounted(false); acquire() }
            // Each accepted socket gets a one-second read timeout and Nagle disabled, and becomes
            // a responder session. Accept errors while this generation is current only report a
            // network error.
            io.execute { while (generation == gen && !tcp.isClosed) try { tcp.accept().also { it.soTimeout = 1000; it.tcpNoDelay = true }.let { s -> launch(s, false, null, gen) } } catch (_: Exception) { if (generation == gen && !tcp.isClosed) events.execute { update { it.copy(errorCode = "network") } } } }
            // The buffer is one byte larger than the 8192-byte limit, so a datagram that fills it
            // is recognized as oversized and dropped.
            io.execute { val bytes = ByteArray(8193); while (generation == gen && !udp.isClosed) try {
                val packet = DatagramPacket(bytes, bytes.size); udp.receive(packet); if (packet.length > 8192 || packet.address !is Inet4Address) continue
                val copied = packet.data.copyOfRange(0, packet.length); val source = packet.address.hostAddress ?: continue
                // Bounds the number of datagrams waiting for the event thread.
                if (!discoveryBudget.tryAcquire()) continue
                // The permit is released in finally, even when observe throws or the generation
                // has moved on.
                events.execute { try { if (generation == gen) observe(copied, source) } finally { discoveryBudget.release() } }
            } catch (_: Exception) { if (generation != gen || udp.isClosed) return@execute } }
            // The initial delay is 0, so the first announcement goes out at once.
            ticker = events.scheduleAtFixedRate({ if (generation == gen) tick() }, 0, 3, TimeUnit.SECONDS)
            update { it.copy(network = NetworkState.DISCOVERING) }
        } catch (_: SecurityException) { stopInternal(); update { it.copy(network = NetworkState.PERMISSION_REQUIRED) } }
           catch (_: Exception) { stopInternal(keepNetworkWatch = true); update { it.copy(network = NetworkState.FAILED, errorCode = "network") } }
    }

    private fun currentInterfaceSignature(): String = runCatching {
        interfaces().flatMap { network ->
            network.inetAddresses.toList().filterIsInstance<java.net.Inet4Address>()
                .map { "${network.name}:${it.hostAddress}" }
        }.sorted().joinToString("|")
    }.getOrDefault("")

    /**
     * Registers one callback for Wi-Fi and Ethernet networks, at most once. The current signature
     * is captured first, so only a real change restarts anything.
     */
    private fun watchNetwork() {
        if (networkCallback != null) return
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        interfaceSignature = currentInterfaceSignature()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = scheduleNetworkRefresh()
            override fun onLost(network: Network) = scheduleNetworkRefresh()
            override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) = scheduleNetworkRefresh()
        }
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .build()
        manager.registerNetworkCallback(request, callback)
        networkCallback = callback
    }

    /**
     * Callbacks arrive on a ConnectivityManager thread, so the work is posted to the event thread;
     * runCatching absorbs rejection after shutdown.
     */
    private fun scheduleNetworkRefresh() {
        if (events.isShutdown) return
        runCatching {
            events.execute {
                networkRefresh?.cancel(false)
                // Debounced: restart only when the IPv4 interface set really changed.
                networkRefresh = events.schedule({
                    // Nothing happens while closing, after the callback was removed, or while the
                    // app is hidden with no active transfer.
                    if (closing || networkCallback == null || !visible && !hasActiveTransfers()) return@schedule
                    val signature = currentInterfaceSignature()
                    if (signature == interfaceSignature) return@schedule
                    interfaceSignature = signature
                    // The network is rebuilt. A hidden runtime with a running transfer is not
                    // restarted; its network watch is removed instead.
                    stopInternal(keepNetworkWatch = true)
                    if (visible) startInternal() else stopWatchingNetwork()
                }, 500, TimeUnit.MILLISECONDS)
            }
        }
    }

    /**
     * Cancels any pending refresh and clears the field before unregistering, so a late callback
     * finds networkCallback null and does nothing.
     */
    private fun stopWatchingNetwork() {
        networkRefresh?.cancel(false)
        networkRefresh = null
        val callback = networkCallback
        networkCallback = null
        if (callback != null) {
            runCatching { (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(callback) }
        }
    }

    /**
     * Hides the runtime for the given owner. The network stays up while anything is sending or
     * receiving, and syncTransferService stops it once the transfers end.
     */
    fun stop(owner: Long? = null) { if (!events.isShutdown) events.execute { synchronized(AppRuntime::class.java) { if (owner != null && owner != ownerGeneration) return@execute; visible = false; if (!hasActiveTransfers()) stopInternal() } } }
    /**
     * Without a token the current owner generation is used. It shuts io down and waits up to 5
     * seconds before closing history, then zeroes the secret and stops the event thread at once;
     * shutdownNow drops every queued event task.
     */
    fun close(activityOwner: Long? = null) {
        val token = activityOwner ?: synchronized(AppRuntime::class.java) { ownerGeneration }
        if (!events.isShutdown) events.execute {
            synchronized(AppRuntime::class.java) {
                if (token != ownerGeneration) return@execute
                closing = true
                stopInternal(keepNetworkWatch = false); io.shutdown()
                if (io.awaitTermination(5, TimeUnit.SECONDS)) history.close()
                if (::identity.isInitialized) identity.secret.fill(0)
                events.shutdownNow()
                if (current === this) current = null
            }
        }
    }

    /**
     * Returns at once when already closing. It stops the network, writes pending records, closes
     * history and zeroes the secret. The event thread stays up for 6 more seconds, so tasks posted
     * in that time still run.
     */
    private fun retire() {
        if (closing) return
        closing = true
        stopInternal()
        persistHistory(); historySave?.cancel(false)
        if (::history.isInitialized) { history.close(); historyClosed = true }
        io.shutdown()
        if (::identity.isInitialized) identity.secret.fill(0)
        events.schedule({ events.shutdown() }, 6, TimeUnit.SECONDS)
        synchronized(AppRuntime::class.java) { if (current === this) current = null }
    }

    /**
     * Stops networking but still loads local state, so history remains usable while the network
     * shows PERMISSION_REQUIRED.
     */
    fun setPermissionDenied() {
        if (events.isShutdown) return
        events.execute {
            stopInternal()
            if (!closing && restoreLocalState()) {
                update { it.copy(network = NetworkState.PERMISSION_REQUIRED, errorCode = null) }
            }
        }
    }

    /**
     * Only SENDING and RECEIVING count; queued, offered or preparing transfers do not keep the
     * runtime alive.
     */
    private fun hasActiveTransfers() = state.value.transfers.any { it.status == TransferStatus.SENDING || it.status == TransferStatus.RECEIVING }

    /**
     * Starts TransferService when the first transfer becomes active and ends it when none is. If
     * starting throws, the engine is stopped and errorCode becomes background.
     */
    private fun syncTransferService() {
        val active = hasActiveTransfers()
        if (active && !serviceRunning) {
            try {
                TransferService.begin(app, this); serviceRunning = true
            } catch (e: Exception) {
                events.execute { transferEngine.stop(); update { it.copy(errorCode = "background") } }
            }
        } else if (!active && serviceRunning) {
            TransferService.end(app, this); serviceRunning = false
            // A hidden runtime that has gone idle retires or stops on the event thread, after
            // checking again that no transfer started in the meantime.
            if (!visible) events.execute { if (!hasActiveTransfers()) { if (disposeWhenIdle) retire() else stopInternal() } }
        }
    }

    /**
     * Runs when the service ends by itself. All transfers stop and, if hidden, the runtime retires
     * or stops.
     */
    internal fun serviceStopped() {
        if (events.isShutdown) return
        events.execute { serviceRunning = false; transferEngine.stop()
            if (!visible) if (disposeWhenIdle) retire() else stopInternal() }
    }

    /**
     * Moves to a new generation, which ends every worker and session started before it. It
     * releases the sockets and the multicast lock and clears the connection tables. Messages still
     * SENDING that are not backed by the outbox turn FAILED, while outbox rows in SENDING become
     * UNCERTAIN through interruptOutbox.
     */
    private fun stopInternal(keepNetworkWatch: Boolean = false) {
        if (!keepNetworkWatch) stopWatchingNetwork()
        generation += 1
        ticker?.cancel(false); ticker = null
        // Running preparations are flagged as cancelled and forgotten.
        preparations.values.forEach { it.set(true) }; preparations.clear()
        // Only transferEngine.stop depends on the identity check; interruptOutbox runs in either
        // case and returns early when history is missing.
        if (::identity.isInitialized) transferEngine.stop(); interruptOutbox()
        runCatching { server?.close() }; server = null
        discovery?.close(); discovery = null
        runCatching { multicastLock?.takeIf { it.isHeld }?.release() }; multicastLock = null
        // Iterates over a copy because close removes each session from allSessions.
        allSessions.toList().forEach { it.close() }
        sessions.clear(); connecting.clear(); codes.clear(); pending.clear()
        update {
            it.copy(
                network = NetworkState.STOPPED,
                peers = it.peers.map { peer -> peer.copy(connected = false) },
                messages = it.messages.map { message ->
                    if (message.delivery == DeliveryState.SENDING && message.id !in it.queuedMessageIds)
                        message.copy(delivery = DeliveryState.FAILED) else message
                },
                queuedMessageIds = emptySet(),
            )
        }
    }

    /**
     * An interface is usable when it is up, not loopback, supports multicast and carries a
     * non-loopback IPv4 address; names starting with rmnet are excluded. getNetworkInterfaces may
     * throw SocketException.
     */
    @Throws(SocketException::class)
    private fun interfaces(): List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces()).filter { networkInterface ->
        networkInterface.isUp && !networkInterface.isLoopback && networkInterface.supportsMulticast() &&
            Collections.list(networkInterface.inetAddresses).any {
                it is Inet4Address && !it.isLoopbackAddress && !networkInterface.name.startsWith("rmnet")
            }
    }

    /**
     * Marks every known peer as hidden from the directory and then sends an announcement at once.
     * Nothing happens while closing or when local state cannot be loaded.
     */
    fun resetDeviceList() {
        if (events.isShutdown) return
        events.execute {
            if (closing || !restoreLocalState()) return@execute
            val previous = state.value
            val cleared = previous.copy(peers = previous.peers.map { peer -> peer.copy(directoryVisible = false) })
            try {
                // State changes only after the save succeeds, so a storage failure leaves the
                // directory flags as they were.
                history.saveSettings(cleared)
                update { given -> given.copy(peers = cleared.peers) }
                announceDiscovery()
            } catch (e: Exception) {
                update { it.copy(errorCode = "storage") }
            }
        }
    }

    /**
     * Sends the JSON announcement to every destination on every usable interface. It is skipped
     * until both the discovery and the server socket exist, and sequence grows by one per call.
     */
    private fun announceDiscovery() {
        val socket = discovery ?: return
        val port = server?.localPort ?: return
        val packet = JSONObject()
            .put("magic", "LANSENDER_DISCOVERY").put("wire_major", 2).put("wire_minor", 0)
            .put("device_id", identity.id).put("display_name", state.value.localName)
            .put("platform", "android").put("tcp_port", port).put("secure_channel", "lansecure-v1")
            .put("public_key_fingerprint", identity.fingerprint).put("process_nonce", nonce)
            .put("capabilities", 0b1111).put("sequence", ++sequence)
            .toString().toByteArray()
        // An enumeration error sends nothing in this round.
        runCatching { interfaces() }.getOrDefault(emptyList()).forEach { network ->
            // The multicast group plus every broadcast address of this interface
            val destinations = buildList {
                add(InetAddress.getByName("239.255.53.17"))
                network.interfaceAddresses.mapNotNull { it.broadcast }.forEach(::add)
            }.distinct()
            // Setting networkInterface picks the outgoing interface for the multicast send. Each
            // failure is ignored, so the remaining destinations still go out.
            for (destination in destinations) runCatching {
                socket.networkInterface = network
                socket.send(DatagramPacket(packet, packet.size, destination, 53317))
            }
        }
    }

    /**
     * Runs every 3 seconds on the event thread. It announces, pings and times out sessions, ticks
     * transfers, expires peers not seen for 35 seconds, fails chat sends left unacknowledged past
     * their deadline, and services the outbox.
     */
    private fun tick() {
        if (discovery == null || server == null) return
        announceDiscovery()
        val now = SystemClock.elapsedRealtime()
        sessions.values.toList().forEach { it.maintenance(now) }
        transferEngine.tick(now)
        // Example: lastSeen 100000 and now 136000 differ by 36000, which is over 35000, so the
        // peer expires.
        val expired = state.value.peers.filter { now - it.lastSeen > 35_000L }.map { it.id }.toSet()
        expired.forEach {
            interruptOutbox(it)
            sessions.remove(it)?.close()
            codes.remove(it)
        }
        // Pinned keys are read only when a peer expired. A read failure gives null, which keeps
        // every expired peer.
        val trusted: Map<String, String>? = if (expired.isEmpty()) emptyMap() else
            runCatching { store.trustedFingerprints() }.getOrNull()
        update {
            // An expired peer is removed only when its key is unpinned or pinned to a different
            // key and it has no messages, drafts, transfers, pending attachments or stored
            // history. Every other peer stays, marked disconnected.
            val stillOnline = it.peers.filter { peer ->
                peer.id !in expired || trusted == null || trusted[peer.id] == peer.fingerprint ||
                    it.messages.any { message -> message.peerId == peer.id } ||
                    it.drafts[peer.id].orEmpty().isNotEmpty() ||
                    it.transfers.any { transfer -> transfer.peerId == peer.id } ||
                    it.pendingAttachments[peer.id].orEmpty().isNotEmpty() ||
                    runCatching { history.hasHistory(peer.id) }.getOrDefault(true)
            }
            it.copy(peers = stillOnline.map { peer ->
                if (peer.id in expired) peer.copy(connected = false) else peer
            })
        }
        // Deadlines are in elapsedRealtime milliseconds. Outbox rows of those peers go back to
        // UNCERTAIN, and the other timed-out messages turn FAILED.
        val expiredPrivateSends = pending.filterValues { it.deadline < now }.keys.toSet()
        expiredPrivateSends.mapNotNull { pending[it]?.peer }.distinct().forEach(::interruptOutbox)
        expiredPrivateSends.forEach(pending::remove)
        if (expiredPrivateSends.isNotEmpty()) update {
            it.copy(messages = it.messages.map { m ->
                if (m.id in expiredPrivateSends && m.id !in it.queuedMessageIds)
                    m.copy(delivery = DeliveryState.FAILED) else m
            })
        }
        serviceOutbox()
    }

    /**
     * Handles one discovery datagram on the event thread. NativeCore.discovery yields a payload or
     * null to drop it, and any parse error drops it silently. The peer row is replaced, and only
     * the side with the smaller identity id dials, so one side initiates.
     */
    private fun observe(bytes: ByteArray, address: String) {
        try {
            val unscoped = bytes
            val value = NativeCore.discovery(unscoped, identity.id) ?: return
            val json = JSONObject(String(value, Charsets.UTF_8))
            val peerId = json.getString("device_id")
            val existing = state.value.peers.firstOrNull { it.id == peerId }
            // Admit refreshes of existing neighbors, but keep only a fixed number of
            // newly accepted directory entries.
            val acceptedPeers = state.value.peers.count { it.directoryVisible }
            // Example: with 256 directory-visible peers, a new or hidden id is ignored, while a
            // visible one is still refreshed.
            if (existing?.directoryVisible != true && acceptedPeers >= 256) return
            val port = json.getInt("tcp_port")
            val nonce = json.getString("process_nonce")
            val fingerprint = json.getString("public_key_fingerprint")
            val peer = Peer(
                peerId, json.getString("display_name"),
                json.getString("platform"), address, port, fingerprint,
                nonce, SystemClock.elapsedRealtime(),
                connected = existing?.connected ?: false,
                identityChanged = existing?.identityChanged ?: false,
                blocked = peerId in blockedPeers,
            )
            // A changed nonce or key invalidates the session authenticated against the old values,
            // so its sending rows are requeued and the session and safety code are dropped.
            if (existing != null && (existing.nonce != nonce || existing.fingerprint != fingerprint)) {
                interruptOutbox(peerId)
                sessions.remove(peerId)?.close()
                codes.remove(peerId)
            }
            // connected reflects whether a session exists right now, since the one above may just
            // have been dropped.
            update { state ->
                state.copy(peers = (state.peers.filterNot { it.id == peerId } +
                    peer.copy(connected = sessions[peerId] != null)).sortedWith(PeerNameComparator()))
            }
            if (!peer.blocked && !peer.identityChanged && sessions[peerId] == null && peerId !in connecting &&
                    identity.id < peerId) {
                dial(peer)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Connects on io with a 3-second timeout and hands the socket to launch as initiator, tagged
     * with the generation current when dialing began. The peer stays in connecting until HELLO is
     * accepted or the connection or session fails.
     */
    private fun dial(peer: Peer) {
        val generation = this.generation
        connecting += peer.id
        try {
            io.execute {
                val socket = Socket()
                try {
                    socket.connect(InetSocketAddress(peer.address, peer.port), 3_000)
                    socket.soTimeout = 1_000
                    socket.tcpNoDelay = true
                    launch(socket = socket, initiator = true, expected = peer, generation = generation)
                } catch (_: Exception) {
                    runCatching { socket.close() }
                    events.execute { connecting -= peer.id }
                }
            }
        } catch (_: RejectedExecutionException) {
            // The pool is full or shut down, so the mark is removed and a later pass can dial
            // again.
            connecting -= peer.id
        }
    }

    /**
     * Refuses the socket when the network restarted since it was opened or when MAX_SESSIONS
     * sockets are open. Otherwise the session loop runs on its own io thread, and the accept loop
     * keeps accepting.
     */
    private fun launch(socket: Socket, initiator: Boolean, expected: Peer?, generation: Long) {
        if (generation != this.generation || allSessions.size >= MAX_SESSIONS) {
            socket.close(); return
        }
        val session = Session(socket, initiator, expected, generation, nonce)
        allSessions.add(session)
        try {
            io.execute { session.run() }
        } catch (_: RejectedExecutionException) {
            session.close()
        }
    }

    /**
     * Stores the draft and clears only the error codes that editing a draft can resolve. onSaved
     * runs after the state is published.
     */
    fun setDraft(peerId: String, text: String, onSaved: (() -> Unit)? = null) {
        events.execute {
            update {
                it.copy(
                    drafts = it.drafts + (peerId to text),
                    errorCode = if (it.errorCode in listOf("connection", "send", "text_too_large")) null else it.errorCode,
                )
            }
            onSaved?.invoke()
        }
    }

    /**
     * Ignores blocked or changed peers and peers with a preparation running. Pending attachments
     * come first: prepareAndSend queues them and then sends the draft text through sendText.
     */
    fun send(peerId: String) {
        events.execute {
            val peer = state.value.peers.firstOrNull { it.id == peerId } ?: return@execute
            if (peer.blocked || peer.identityChanged) return@execute
            if (preparations.containsKey(peerId)) return@execute
            val items = state.value.pendingAttachments[peerId].orEmpty()
            if (items.isNotEmpty()) {
                prepareAndSend(peerId, items)
            } else sendText(peerId)
        }
    }

    /**
     * Queues the draft as a durable outbox row; serviceOutbox writes it to a socket later. The
     * peer's key must be pinned and equal to the announced one. An unpinned peer is dialed, so the
     * handshake can pin it, and the user sees a connection error.
     */
    private fun sendText(peerId: String) {
        val value = state.value.drafts[peerId] ?: ""
        if (value.isBlank()) return
        if (!TextPolicy.valid(value)) {
            update { it.copy(errorCode = "text_too_large") }
            return
        }
        val fingerprint = try {
            store.trustedFingerprint(peerId)
        } catch (_: Exception) {
            update { it.copy(errorCode = "storage") }
            return
        }
        if (fingerprint == null) {
            val peer = state.value.peers.firstOrNull { it.id == peerId && !it.identityChanged }
            if (peer != null && peerId !in connecting) dial(peer)
            update { it.copy(errorCode = "connection") }
            return
        }
        val peer = state.value.peers.firstOrNull { it.id == peerId }
        if (peer?.fingerprint != fingerprint) { update { it.copy(errorCode = "peer_key_changed") }; return }

        // frameId is fixed here, so every later send of this row uses the same id and the CHAT_ACK
        // correlation stays stable.
        val message = ChatMessage(
            UUID.randomUUID().toString(), peerId, value, outgoing = true,
            timestamp = Instant.now().toEpochMilli(), delivery = DeliveryState.QUEUED,
            frameId = UUID.randomUUID().toString(),
        )
        try {
            // At most 128 rows may wait in the outbox, across all peers.
            if (history.outbox().size >= 128) {
                update { it.copy(errorCode = "too_many_pending") }
                return
            }

            // The cleared draft is stored in the same history write as the row and then published,
            // so the draft clears only when the row is saved.
            val committed = state.value.copy(drafts = state.value.drafts + (peerId to ""))
            val entry = history.enqueue(message, fingerprint, committed)
            publishOutboxMessage(entry, OutboxState.WAITING, committed)
            refreshOutbox()
            serviceOutbox()
        } catch (_: Exception) {
            update { it.copy(errorCode = "send") }
        }
    }

    private fun withTextTooLarge(state: AppState) = state.copy(errorCode = "text_too_large")
    private fun withStorageError(state: AppState) = state.copy(errorCode = "storage")
    private fun withConnectionError(state: AppState) = state.copy(errorCode = "connection")
    private fun withIdentityChanged(state: AppState) = state.copy(errorCode = "identity_changed")
    private fun withSendError(state: AppState) = state.copy(errorCode = "send")

    /**
     * Publishes an outbox row on top of base. The message gets the delivery its outbox state maps
     * to and its storage position, and it joins queuedMessageIds for states whose ordinal is below
     * 4. loadingHistory is forced on, and the key is removed from dirtyMessages afterwards,
     * because history already holds the row.
     */
    private fun publishOutboxMessage(entry: OutboxEntry, to: OutboxState, base: AppState = state.value) {
        val previous = loadingHistory
        loadingHistory = true
        try {
            update {
                val messages = base.messages
                    .filterNot { it.id == entry.message.id && it.peerId == entry.message.peerId } +
                    entry.message.copy(delivery = to.delivery)
                boundDisplay(base.copy(
                    messages = messages,
                    historyOrder = base.historyOrder + (messageKey(entry.message) to entry.sequence),
                    queuedMessageIds = if (to.ordinal < 4) base.queuedMessageIds + entry.message.id
                        else base.queuedMessageIds - entry.message.id,
                ))
            }
        } finally { loadingHistory = previous }
        dirtyMessages.remove(messageKey(entry.message))
    }

    /**
     * Replaces the displayed outbox messages and transfers with the rows currently stored,
     * rebuilds queuedMessageIds from them, and sets outboxPeers to the unblocked, unchanged peers
     * whose announced key equals their pinned key. It runs with loadingHistory on and calls
     * boundDisplay itself, since update skips it then.
     */
    private fun refreshOutbox() {
        if (!::history.isInitialized || historyClosed) return
        val entries = history.outbox()
        val attachments = history.attachmentOutbox()
        val current = state.value
        val trusted = store.trustedFingerprints()
        val eligible = current.peers
            .filter {
                !it.identityChanged && !it.blocked &&
                    trusted[it.id] == it.fingerprint
            }
            .map { it.id }
            .toSet()
        val previous = loadingHistory
        loadingHistory = true
        try {
            update {
                val outbox = entries.map { it.message }
                val messages = current.messages
                    .filterNot { message -> entries.any { queued ->
                        queued.message.id == message.id && queued.message.peerId == message.peerId
                    } } + outbox
                val attachmentTransfers = attachments.map { it.transfer }
                val transfers = current.transfers
                    .filterNot { transfer -> attachments.any { queued ->
                        queued.transfer.id == transfer.id && queued.transfer.peerId == transfer.peerId
                    } } + attachmentTransfers
                val historyOrder = current.historyOrder +
                    entries.associate { row -> messageKey(row.message) to row.sequence } +
                    attachments.associate { row -> transferKey(row.transfer) to row.sequence }
                boundDisplay(current.copy(messages = messages, transfers = transfers,
                    historyOrder = historyOrder,
                    queuedMessageIds = entries.map { row -> row.message.id }.toSet(),
                    outboxPeers = eligible))
            }
        } finally { loadingHistory = previous }
    }

    /**
     * The history write comes first; the message is republished only when history accepts the
     * change.
     */
    private fun transitionOutbox(entry: OutboxEntry, to: OutboxState,
                                 retryAt: Long = 0L, reason: String? = null): Boolean {
        if (!history.transition(entry, to, retryAt)) return false
        publishOutboxMessage(entry, to)
        return true
    }

    /**
     * Turns every SENDING row, for one peer or for all, into UNCERTAIN with a backoff of 2000 ms
     * shifted left by the attempt count capped at 7. Example: 3 attempts give 16000 ms, and 7 or
     * more give 256000 ms, below the 300000 ms cap. A storage error writes errorCode directly,
     * without update.
     */
    private fun interruptOutbox(peerId: String? = null) {
        if (!::history.isInitialized || historyClosed) return
        try {
            history.outbox(peerId).filter { it.state == OutboxState.SENDING }.forEach { entry ->
                val delay = (2_000L shl entry.attempts.coerceAtMost(7)).coerceAtMost(300_000L)
                if (transitionOutbox(entry, OutboxState.UNCERTAIN,
                        System.currentTimeMillis() + delay)) {
                    pending.remove(entry.message.id)
                }
            }
        } catch (_: Exception) { mutable.value = withStorageError(mutable.value) }
    }

    /**
     * Walks the rows returned with headsOnly set. A key mismatch puts a row in ATTENTION. A peer
     * without a session gets a reminder and, if seen within 35 seconds, a dial. Otherwise the row
     * moves to SENDING and is written as a CHAT frame with a 10-second ack deadline. Rows in
     * SENDING or ATTENTION and rows still backing off are skipped, and attachments follow at the
     * end.
     */
    private fun serviceOutbox() {
        if (server == null || !::history.isInitialized || historyClosed) return
        try {
            refreshOutbox()
            val trusted = store.trustedFingerprints()
            for (entry in history.outbox(headsOnly = true)) {
                val peer = state.value.peers.firstOrNull { it.id == entry.message.peerId } ?: continue
                if (peer.blocked || peer.identityChanged) continue
                if (trusted[peer.id] != entry.fingerprint || peer.fingerprint != entry.fingerprint) {
                    if (entry.state != OutboxState.ATTENTION) transitionOutbox(entry, OutboxState.ATTENTION)
                    continue
                }
                if (entry.state in setOf(OutboxState.SENDING, OutboxState.ATTENTION) ||
                    entry.retryAt > System.currentTimeMillis()) continue
                val live = sessions[peer.id]
                if (live == null) {
                    remind(entry)
                    if (peer.id !in connecting &&
                        android.os.SystemClock.elapsedRealtime() - peer.lastSeen < 35_000) dial(peer)
                    continue
                }
                if (live.peer?.fingerprint != entry.fingerprint) continue
                // Long text can only go to a peer whose HELLO announced long_text_v1; otherwise
                // the row waits for the user.
                if (TextPolicy.requiresLongText(entry.message.text) && !live.longText) {
                    transitionOutbox(entry, OutboxState.ATTENTION, reason = "legacy_text")
                    update { it.copy(errorCode = "legacy_text") }
                    continue
                }
                // An UNCERTAIN row is sent again only to a peer that announced durable_ack_v1;
                // otherwise it moves to ATTENTION.
                if (entry.state == OutboxState.UNCERTAIN && !live.durableAcknowledgments) {
                    transitionOutbox(entry, OutboxState.ATTENTION)
                    continue
                }
                // The 128-entry limit is checked before the transition, so when pending is full
                // the row stays as it is for a later pass.
                if (pending.size >= 128 || !transitionOutbox(entry, OutboxState.SENDING)) continue
                val frame = entry.message.frameId!!
                pending[entry.message.id] = Awaiting(peer.id, frame, android.os.SystemClock.elapsedRealtime() + 10_000)
                // A write failure puts the peer's sending rows back into UNCERTAIN and closes the
                // session.
                try { sendChat(live, entry.message, frame) } catch (_: Exception) {
                    interruptOutbox(peer.id); live.close()
                }
            }
            serviceAttachmentOutbox()
        } catch (_: Exception) { mutable.value = withStorageError(mutable.value) }
    }

    /**
     * Text that needs the long form travels as a binary payload flagged text_payload_v1; other
     * text goes inline in the header. The frame id becomes the envelope id, which the receiver
     * echoes as correlation_id.
     */
    private fun sendChat(session: Session, message: ChatMessage, frame: String) {
        val envelope = envelope("CHAT", frame).put("message_id", message.id)
            .put("timestamp", timestamp.format(Instant.ofEpochMilli(message.timestamp)))
        if (TextPolicy.requiresLongText(message.text)) {
            check(session.longText)
            session.send(envelope.put("text_payload_v1", 1),
                message.text.toByteArray(Charsets.UTF_8))
        } else {
            session.send(envelope.put("text", message.text))
        }
    }

    private fun remind(entry: OutboxEntry) {
        val id = entry.message.id
        // add returns false when a reminder for this id is already active, so each message gets
        // one reminder until clearReminding.
        if (!reminding.add(id)) return
        reminders.remind(entry.message.peerId, entry.fingerprint, id, entry.epoch,
            kind = "message",
            check = {
                try {
                    // The callback asks canRemind on the event thread and waits up to 2 seconds; a
                    // timeout or any error answers false.
                    events.submit<Boolean> { canRemind(this, entry, id) }
                        .get(2, TimeUnit.SECONDS)
                } catch (_: Exception) { false }
            },
            onDone = { clearReminding(this, id) })
    }

    /**
     * Registers a listener that republishes reminder availability and advertises routes again on
     * every session, then asks for a refresh.
     */
    fun refreshReminders() {
        reminders.setChanged {
            if (!events.isShutdown) events.execute {
                update {
                    it.copy(
                        reminderStatus = reminders.availability.ordinal,
                        remindersEnabled = reminders.enabled()
                    )
                }
                sessions.values.toList().forEach(::advertiseReminder)
            }
        }
        reminders.refresh()
    }

    fun setRemindersEnabled(value: Boolean) = reminders.setEnabled(value)

    /**
     * Only sessions whose HELLO had notify_v1 get NOTIFY_ROUTE. A null grant is sent as JSON null.
     */
    private fun advertiseReminder(session: Session) {
        val peer = session.peer ?: return
        if (!session.notifyRoutes) return
        reminders.ownGrant(peer.id, peer.fingerprint) { grant ->
            if (!events.isShutdown) events.execute {
                // Only advertise while the session is still the live one for a trusted, unchanged peer.
                if (
                    sessions[peer.id] === session &&
                    state.value.peers.any {
                        it.id == peer.id && !it.blocked && !it.identityChanged &&
                            it.fingerprint == peer.fingerprint
                    }
                ) runCatching {
                    session.send(
                        JSONObject()
                            .put("type", "NOTIFY_ROUTE")
                            .put("major", 2)
                            .put("grant", grant?.json() ?: JSONObject.NULL)
                    )
                }
            }
        }
    }

    /**
     * Resolves a notification route to a peer. It loads local state if needed, sets
     * notificationPeer, and dials when the app is visible, the network is open and no session or
     * dial exists.
     */
    fun openReminder(route: String) {
        reminders.resolve(route) { peerId ->
            if (peerId != null && !events.isShutdown) events.execute {
                if (!restoreLocalState()) {
                    return@execute
                }
                val peer = state.value.peers.firstOrNull { it.id == peerId && !it.blocked && !it.identityChanged }
                    ?: return@execute
                update { it.copy(notificationPeer = peer.id) }
                if (visible && server != null && peerId !in connecting && peerId !in sessions) {
                    dial(peer)
                }
            }
        }
    }

    fun reminderOpened() {
        if (!events.isShutdown) events.execute { update { it.copy(notificationPeer = null) } }
    }
    /**
     * Only outbox rows can be cancelled. A missing row or a refused transition leaves everything
     * unchanged.
     */
    fun cancelQueuedMessage(messageId: String) {
        if (events.isShutdown) return
        events.execute {
            try {
                val result = history.outbox(null, messageId).firstOrNull()
                if (result != null && transitionOutbox(result, OutboxState.CANCELLED)) {
                    pending.remove(messageId)
                    serviceOutbox()
                }
            } catch (_: Exception) {
                update { it.copy(errorCode = "storage") }
            }
        }
    }
    /**
     * Outbox rows in ATTENTION return to WAITING when the pinned key still matches; any other
     * outbox row is left alone. A FAILED outgoing message outside the outbox is sent again
     * directly over the live session.
     */
    fun retryMessage(messageId: String) = events.execute {
        try {
            val result = history.outbox(null, messageId).firstOrNull()
            if (result != null) {
                if (result.state != OutboxState.ATTENTION || store.trustedFingerprint(result.message.peerId) != result.fingerprint) return@execute
                if (transitionOutbox(result, OutboxState.WAITING)) serviceOutbox()
                return@execute
            }
        } catch (_: Exception) {
            update { it.copy(errorCode = "storage") }
            return@execute
        }
        val message = state.value.messages.firstOrNull { it.id == messageId && it.outgoing && it.delivery == DeliveryState.FAILED } ?: return@execute
        val peer = state.value.peers.firstOrNull { it.id == message.peerId && !it.blocked && !it.identityChanged } ?: return@execute
        val session = sessions[peer.id] ?: run {
            if (peer.id !in connecting) dial(peer)
            update { it.copy(errorCode = "connection") }
            return@execute
        }
        val frame = message.frameId ?: UUID.randomUUID().toString()
        if (pending.size >= 128) {
            update { it.copy(errorCode = "send") }
            return@execute
        }
        // The SENDING mark is stored first. If that flush fails, the row goes back to FAILED and
        // nothing is sent.
        if (!update { current -> current.copy(messages = current.messages.map { row -> if (row.id == message.id && row.peerId == peer.id) row.copy(delivery = DeliveryState.SENDING, frameId = frame) else row }, errorCode = null) }) {
            update {
                it.copy(
                    errorCode = "storage",
                    messages = it.messages.map { row ->
                        if (row.id == message.id && row.peerId == peer.id) {
                            row.copy(delivery = DeliveryState.FAILED)
                        } else row
                    }
                )
            }
            return@execute
        }
        try {
            sendChat(session, message, frame)
            // CHAT_ACK is handled on this same event thread, so registering pending after the
            // write still comes before any ack for it.
            pending[message.id] = Awaiting(peer.id, frame, SystemClock.elapsedRealtime() + 10_000)
        } catch (_: Exception) {
            update {
                it.copy(
                    errorCode = "send",
                    messages = it.messages.map { row ->
                        if (row.id == message.id && row.peerId == peer.id) {
                            row.copy(delivery = DeliveryState.FAILED)
                        } else row
                    }
                )
            }
        }
    }
    fun addAttachments(peerId: String, items: List<PendingAttachment>) = events.execute {
        // While attachments for this peer are being prepared, new ones are discarded.
        if (preparations.containsKey(peerId)) {
            items.mapNotNull { it.previewPath }.forEach(::deletePreview)
            return@execute
        }
        // Duplicates by id keep the earlier copy, the list is capped at 128, and previews of items
        // that did not fit are deleted. Example: 127 held plus 3 new keeps 1 new and deletes 2
        // previews.
        val merged = ((state.value.pendingAttachments[peerId].orEmpty() + items)
            .distinctBy { it.id }).take(128)
        items.filter { candidate -> merged.none { it.id == candidate.id } }
            .mapNotNull { it.previewPath }
            .forEach(::deletePreview)
        update { it.copy(pendingAttachments = it.pendingAttachments + (peerId to merged)) }
    }

    /**
     * Ignored while the peer has a preparation running. Otherwise the item's preview is deleted
     * and the item dropped.
     */
    fun removeAttachment(peerId: String, id: String) = events.execute {
        if (peerId in preparations) return@execute
        state.value.pendingAttachments[peerId].orEmpty()
            .firstOrNull { it.id == id }?.previewPath?.let(::deletePreview)
        update { s ->
            s.copy(
                pendingAttachments = s.pendingAttachments + (
                    peerId to s.pendingAttachments[peerId].orEmpty().filterNot { it.id == id }
                ),
            )
        }
    }

    fun cancelPreparation(peerId: String) = events.execute {
        preparations[peerId]?.set(true)
    }

    /**
     * The first record with this id decides the peer, which must be neither blocked nor changed.
     */
    fun acceptTransfer(id: String) = events.execute {
        val peer = state.value.transfers.firstOrNull { it.id == id }?.peerId
            ?.let { wanted -> state.value.peers.firstOrNull { it.id == wanted } }
        if (peer != null && !peer.blocked && !peer.identityChanged) {
            transferEngine.accept(id)
        }
    }

    fun rejectTransfer(id: String) = events.execute { transferEngine.reject(id) }

    /**
     * A queued outbox transfer is cancelled in history first, and only on success are the engine,
     * the shown record and the durable files updated. Transfers outside the outbox go straight to
     * the engine.
     */
    fun cancelTransfer(id: String) = events.execute {
        try {
            val entry = history.attachmentOutbox(id = id).firstOrNull()
            if (entry != null) {
                if (!history.transitionAttachment(entry, OutboxState.CANCELLED)) return@execute
                transferEngine.cancel(id)
                publishQueuedTransfer(entry.transfer.copy(status = TransferStatus.CANCELLED))
                DurableAttachments.remove(app, entry.batch)
            } else {
                transferEngine.cancel(id)
            }
        } catch (_: Exception) {
            update { it.copy(errorCode = "storage") }
        }
    }

    /**
     * Only ATTENTION rows whose pinned key still matches return to WAITING, shown as QUEUED, and
     * are serviced at once.
     */
    fun retryQueuedTransfer(id: String) = events.execute {
        try {
            val entry = history.attachmentOutbox(id = id).firstOrNull()
            if (entry == null || entry.state != OutboxState.ATTENTION) return@execute
            if (store.trustedFingerprint(entry.transfer.peerId) != entry.fingerprint) return@execute
            if (history.transitionAttachment(entry, OutboxState.WAITING)) {
                publishQueuedTransfer(entry.transfer.copy(status = TransferStatus.QUEUED))
                serviceAttachmentOutbox()
            }
        } catch (_: Exception) {
            update { it.copy(errorCode = "storage") }
        }
    }

    /**
     * Sends text as a single file named message.txt. The bytes are written, synced and promoted on
     * io, then queued on the event thread. With replacingId, the old outbox message is cancelled
     * once the file is queued, and the draft clears only if it still equals text.
     */
    fun sendTextFile(peerId: String, text: String, replacingId: String? = null) =
        events.execute {
            val peer = state.value.peers.firstOrNull { it.id == peerId } ?: return@execute
            val fingerprint = store.trustedFingerprint(peerId) ?: return@execute
            if (text.isEmpty() || peer.blocked || peer.identityChanged ||
                peer.fingerprint != fingerprint || peerId in preparations
            ) return@execute
            val cancelled = AtomicBoolean(false)
            preparations[peerId] = cancelled
            val generation = this@AppRuntime.generation
            update { it.copy(preparingPeers = it.preparingPeers + peerId) }
            io.execute {
                var error: String? = null
                val batchId = UUID.randomUUID().toString()
                val root = File(app.cacheDir, "outgoing-batches/$batchId")
                val prepared = try {
                    check(root.mkdirs())
                    val content = File(root, "content-0.bin")
                    val bytes = text.toByteArray(Charsets.UTF_8)
                    content.outputStream().use { output ->
                        output.write(bytes)
                        // sync forces the bytes to disk before the digest is recorded and the
                        // batch promoted.
                        output.fd.sync()
                    }
                    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                    val name = "message.txt"
                    val prepared = PreparedBatch(
                        batchId,
                        listOf(PreparedAttachment(
                            name, bytes.size.toLong(), hex(digest), false, content.path,
                            AttachmentTimestamp.format(Instant.now()),
                        )),
                        root.path, bytes.size.toLong(), name,
                    )
                    DurableAttachments.promote(app, prepared)
                } catch (_: Exception) {
                    root.deleteRecursively()
                    error = "attachment_access"
                    null
                }
                events.execute {
                    if (prepared != null) {
                        // stage tells the catch block whether the files may be deleted. Before
                        // enqueueAttachment succeeds, which sets stage 3, no stored row refers to
                        // them.
                        var stage = 0
                        try {
                            // Checked again on the event thread, because the network, the peer or
                            // its key may have changed while io worked.
                            check(!cancelled.get() && generation == this@AppRuntime.generation)
                            check(store.trustedFingerprint(peerId) == fingerprint)
                            check(state.value.peers.any { it.id == peerId && !it.blocked && !it.identityChanged })
                            val items = prepared.entries.map {
                                TransferItem(it.path, it.size, false)
                            }
                            val transfer = TransferRecord(
                                prepared.id, peerId, true, System.currentTimeMillis(),
                                prepared.displayName, items, prepared.totalBytes,
                                TransferStatus.QUEUED,
                            )
                            val base = state.value
                            val clearCurrentDraft = replacingId == null && base.drafts[peerId] == text
                            val clearedBase = if (clearCurrentDraft) {
                                base.copy(drafts = base.drafts + (peerId to ""))
                            } else {
                                base
                            }
                            stage = 2
                            history.enqueueAttachment(transfer, prepared, fingerprint, clearedBase)
                            stage = 3
                            publishQueuedTransfer(transfer, clearedBase)
                            replacingId?.let { old ->
                                history.outbox(peer = peerId, id = old).firstOrNull()
                                    ?.let { transitionOutbox(it, OutboxState.CANCELLED) }
                            }
                            serviceAttachmentOutbox()
                        } catch (_: Exception) {
                            if (stage in 0..2) {
                                runCatching { DurableAttachments.remove(app, prepared) }
                            }
                            error = "storage"
                        }
                    }
                    if (preparations[peerId] === cancelled) {
                        preparations.remove(peerId)
                        // On success error is still null, which clears any earlier errorCode.
                        update { it.copy(errorCode = error, preparingPeers = it.preparingPeers - peerId) }
                    }
                }
            }
        }

  /**
   * Prepares the pending attachments on io, which stops when cancelled or when the generation
   * changes. On the event thread it then queues the batch, clears the pending list in the same
   * history write, deletes previews and sends any draft text after the files.
   */
  private fun prepareAndSend(peerId: String, items: List<PendingAttachment>) {
    val expected = runCatching { store.trustedFingerprint(peerId) }.getOrNull() ?: run {
      update { it.copy(errorCode = "connection") }
      return
    }
    val cancellation = AtomicBoolean(false)
    preparations[peerId] = cancellation
    val generation = this.generation
    update { it.copy(preparingPeers = it.preparingPeers + peerId) }
    try {
    io.execute {
      var batch: PreparedBatch? = null
      var error: String? = null
      try {
        // Preparation stops once the send is cancelled or the runtime generation changes.
        val prepared = prepareAttachments(app, items, { cancellation.get() || this.generation != generation })
        batch = DurableAttachments.promote(app, prepared)
      } catch (failure: AttachmentPreparationException) {
        error = failure.reason
      } catch (_: CancellationException) {
        error = "cancelled"
      } catch (_: Exception) {
        error = "attachment_access"
      }
      events.execute {
        val durable = batch
        // A result is used only if this preparation is still the registered one, was not cancelled
        // and the network was not restarted; otherwise its files are removed.
        if (
          preparations[peerId] === cancellation &&
          !cancellation.get() &&
          this.generation == generation
        ) {
          if (durable != null) {
            var enqueued = false
            try {
              check(
                store.trustedFingerprint(peerId) == expected &&
                  state.value.peers.any { it.id == peerId && !it.blocked && !it.identityChanged && it.fingerprint == expected }
              )
              val record = TransferRecord(
                durable.id,
                peerId,
                true,
                System.currentTimeMillis(),
                durable.displayName,
                durable.entries.map { TransferItem(it.path, it.size, it.directory) },
                durable.totalBytes,
                TransferStatus.QUEUED,
              )
              val queued = state.value.copy(pendingAttachments = state.value.pendingAttachments - peerId)
              history.enqueueAttachment(record, durable, expected, queued)
              enqueued = true
              items.mapNotNull { it.previewPath }.forEach(::deletePreview)
              publishQueuedTransfer(record, queued)
              // The draft is queued after the transfer, so the text follows the files.
              sendText(peerId)
              serviceAttachmentOutbox()
            } catch (_: Exception) {
              // Once the batch is queued in history its files stay for the outbox.
              if (!enqueued) runCatching { DurableAttachments.remove(app, durable) }
              error = "storage"
            }
          }
        } else {
          durable?.let { runCatching { DurableAttachments.remove(app, it) } }
        }
        // Only the registered preparation reports. error is null on success, which clears any
        // earlier errorCode.
        if (preparations[peerId] === cancellation) {
          preparations.remove(peerId)
          update { it.copy(
            errorCode = error,
            preparingPeers = it.preparingPeers - peerId,
          ) }
        }
      }
    }
    } catch (_: RejectedExecutionException) {
      preparations.remove(peerId)
      update { it.copy(errorCode = "send", preparingPeers = it.preparingPeers - peerId) }
    }
  }

  private fun publishQueuedTransfer(
    record: TransferRecord,
    base: AppState = state.value,
  ) {
    // The result is built from base, so the caller's pending changes are published together with the transfer.
    if (!update {
      base.copy(transfers = (base.transfers.filterNot { it.id == record.id && it.peerId == record.peerId } + record).sortedWith(QueuedTransferTimestampComparator()))
    }) {
      // The throw reaches the callers' catch blocks, which report storage.
      throw LocalHistoryWriteFailure()
    }
  }

  /**
   * Records an engine status change of a durably queued outgoing transfer before it is published.
   * COMPLETED maps to DELIVERED, CANCELLED or REJECTED to CANCELLED, a connection failure to
   * UNCERTAIN shown as QUEUED, and other failures to ATTENTION shown as UNCONFIRMED. Other
   * statuses and transfers outside the outbox pass through unchanged.
   */
  private fun queuedTransferUpdate(transfer: TransferRecord): TransferRecord {
    if (!transfer.outgoing || transfer.peerId in clearingPeers) return transfer
    val durable = history.attachmentOutbox(transfer.peerId, transfer.id).firstOrNull() ?: return transfer
    val replacement = when (transfer.status) {
      TransferStatus.COMPLETED -> OutboxState.DELIVERED to transfer
      TransferStatus.CANCELLED, TransferStatus.REJECTED -> OutboxState.CANCELLED to transfer
      TransferStatus.FAILED -> if (transfer.errorCode == "connection") {
        // A dropped connection leaves delivery unknown, so the transfer goes back to the queue.
        OutboxState.UNCERTAIN to transfer.copy(status = TransferStatus.QUEUED, errorCode = null)
      } else {
        OutboxState.ATTENTION to transfer.copy(status = TransferStatus.UNCONFIRMED)
      }
      else -> return transfer
    }
    if (!history.transitionAttachment(durable, replacement.first, replacement.second)) {
      throw LocalHistoryWriteFailure()
    }
    return replacement.second
  }

  /**
   * Starts at most one attachment per peer at a time. An eligible row is verified on io before the
   * engine offers it, and peers without a session get a reminder and possibly a dial.
   */
  private fun serviceAttachmentOutbox() {
    if (server == null || !::history.isInitialized || historyClosed) return
    val durable = history.attachmentOutbox()
    // A peer counts as busy while one of its rows is SENDING or being verified. busy.add below
    // then returns false, so the peer's other rows wait for a later pass.
    val busy = durable.filter { it.state == OutboxState.SENDING || it.transfer.id in validatingAttachments }.map { it.transfer.peerId }.toMutableSet()
    durable.forEach { entry ->
      val id = entry.transfer.id
      val peer = state.value.peers.firstOrNull { it.id == entry.transfer.peerId }
      if (peer == null || peer.blocked || peer.identityChanged || entry.state in setOf(OutboxState.SENDING, OutboxState.ATTENTION)) return@forEach
      val pinned = store.trustedFingerprint(peer.id)
      if (pinned != entry.fingerprint || peer.fingerprint != entry.fingerprint) {
        // A key that no longer matches the queued entry needs the user's attention.
        if (history.transitionAttachment(entry, OutboxState.ATTENTION)) {
          publishQueuedTransfer(entry.transfer.copy(status = TransferStatus.UNCONFIRMED))
        }
        return@forEach
      }
      val session = sessions[peer.id]
      if (session == null) {
        if (reminding.add(id)) {
          reminders.remind(
            peer.id,
            entry.fingerprint,
            id,
            entry.epoch,
            "file",
            { id in reminding && sessions[peer.id] == null && entry.fingerprint == peer.fingerprint },
            { events.execute { reminding.remove(id) } },
          )
        }
        // Only dial peers that were seen on the network recently.
        if (peer.id !in connecting && SystemClock.elapsedRealtime() - peer.lastSeen < 35_000L) dial(peer)
        return@forEach
      }
      // With a live session, a row in UNCERTAIN moves to ATTENTION and is shown as UNCONFIRMED.
      if (entry.state == OutboxState.UNCERTAIN) {
        // An interrupted send is not resent automatically.
        if (history.transitionAttachment(entry, OutboxState.ATTENTION)) {
          publishQueuedTransfer(entry.transfer.copy(status = TransferStatus.UNCONFIRMED))
        }
        return@forEach
      }
      // validatingAttachments.add also keeps the same transfer from being verified twice at once.
      if (session.peer?.fingerprint != entry.fingerprint || !busy.add(peer.id) || !validatingAttachments.add(id)) return@forEach
      // The captured generation lets verification abort, and its result be ignored, after a
      // restart.
      val epoch = generation
      try {
        io.execute { verifyAttachment(entry, epoch, id, peer, session) }
      } catch (_: RejectedExecutionException) {
        validatingAttachments.remove(id)
        update { it.copy(errorCode = "send") }
      }
    }
  }

    /** Waits up to two seconds on the core thread for the pending-attachment check. */
    private fun attachmentStillPending(transferId: String, peer: Peer, entry: AttachmentOutboxEntry): Boolean =
        try {
            // A timeout, an error or a null answer counts as not pending.
            events.submit(Callable { isAttachmentPending(transferId, peer, entry) }).get(2L, TimeUnit.SECONDS)!!
        } catch (e: Exception) {
            false
        }

    /**
     * Runs on the event thread. It applies the same tests as canRemind to a queued attachment.
     */
    private fun isAttachmentPending(transferId: String, peer: Peer, entry: AttachmentOutboxEntry): Boolean {
        val known = state.value.peers.firstOrNull { it.id == peer.id }
        if (historyClosed || closing || known == null || known.blocked || known.identityChanged ||
            sessions[known.id] != null
        ) return false
        return history.attachmentOutbox(known.id, transferId).any {
            it.epoch == entry.epoch && it.fingerprint == entry.fingerprint && it.state != OutboxState.ATTENTION
        }
    }

    private fun releaseReminder(key: String) {
        if (!events.isShutdown) {
            events.execute { reminding.remove(key) }
        }
    }

    /**
     * Runs on io. Verification aborts once the generation changes, and any failure counts as not
     * verified.
     */
    private fun verifyAttachment(
        entry: AttachmentOutboxEntry,
        generation: Long,
        transferId: String,
        peer: Peer,
        session: Session
    ) {
        val verified = runCatching {
            DurableAttachments.verify(app, entry.batch) { this.generation != generation }
        }.isSuccess
        if (!events.isShutdown) {
            events.execute { finishAttachmentVerification(transferId, peer, generation, entry, session, verified) }
        }
    }

    private fun finishAttachmentVerification(
        transferId: String,
        peer: Peer,
        generation: Long,
        entry: AttachmentOutboxEntry,
        session: Session,
        verified: Boolean
    ) {
        // Removed first, so the id is free again whatever the outcome.
        validatingAttachments.remove(transferId)
        try {
            val latest = history.attachmentOutbox(peer.id, transferId).firstOrNull() ?: return
            // Only act if nothing changed while the attachment was being verified.
            if (this.generation != generation || latest.epoch != entry.epoch || latest.state != entry.state ||
                sessions[peer.id] !== session
            ) return
            if (state.value.peers.none {
                    it.id == peer.id && !it.blocked && !it.identityChanged && it.fingerprint == entry.fingerprint
                }
            ) return
            if (store.trustedFingerprint(peer.id) != entry.fingerprint) return
            // Changed files put the transfer in ATTENTION with attachment_changed. Verified files
            // move to SENDING and are offered.
            if (!verified) {
                if (history.transitionAttachment(latest, OutboxState.ATTENTION)) {
                    publishQueuedTransfer(
                        latest.transfer.copy(status = TransferStatus.UNCONFIRMED, errorCode = "attachment_changed")
                    )
                }
            } else if (history.transitionAttachment(latest, OutboxState.SENDING)) {
                try {
                    transferEngine.offer(peer.id, latest.batch)
                } catch (e: Exception) {
                    // If the offer throws, the row goes back from SENDING to UNCERTAIN and shows
                    // as QUEUED; the next pass with a live session moves it to ATTENTION.
                    val sending = history.attachmentOutbox(peer.id, transferId).firstOrNull()
                    if (sending != null && sending.state == OutboxState.SENDING &&
                        history.transitionAttachment(sending, OutboxState.UNCERTAIN)
                    ) {
                        publishQueuedTransfer(sending.transfer.copy(status = TransferStatus.QUEUED, errorCode = null))
                    }
                }
            }
        } catch (e: Exception) {
            update { it.copy(errorCode = "storage") }
        }
    }

    private fun reportSendFailure() {
        update { it.copy(errorCode = "send") }
    }

    /**
     * Opens a separate data socket for one transfer and runs its purpose-2 session on the io
     * thread. Any failure closes the socket and the frame producer and tells the engine on the
     * event thread.
     */
    private fun openData(peerId: String, id: String, producer: Iterator<WireFrame>) {
        val peer = state.value.peers.firstOrNull { it.id == peerId } ?: error("Missing peer")
        val generation = this.generation
        io.execute {
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(peer.address, peer.port), 3000)
                socket.soTimeout = 1000
                socket.tcpNoDelay = true
                // Checked after connecting, so a restart during the connect aborts the session.
                check(generation == this.generation && allSessions.size < 16) { "Stopped" }
                val session = Session(socket, true, peer, generation, nonce, 2, id, producer)
                allSessions.add(session)
                session.run()
            } catch (e: Exception) {
                runCatching { socket.close() }
                runCatching { (producer as? AutoCloseable)?.close() }
                events.execute { transferEngine.outgoingConnectionFailed(peerId, id) }
            }
        }
    }

    fun setTheme(theme: ThemePreference) {
        events.execute {
            prefs.edit().putString("theme", theme.name).apply()
            update { it.copy(theme = theme) }
        }
    }

    fun setLanguage(tag: String) {
        // Unsupported tags are ignored.
        if (tag !in listOf("system", "zh-CN", "en", "ja", "ko", "ru")) return
        events.execute {
            prefs.edit().putString("language", tag).apply()
            update { it.copy(language = tag) }
        }
    }

    fun setLocalName(name: String) {
        // Names are trimmed and cut to 64 characters; an empty result is ignored.
        val clean = name.trim().take(64)
        if (clean.isEmpty()) return
        events.execute {
            prefs.edit().putString("name", clean).apply()
            update { it.copy(localName = clean) }
        }
    }

    /**
     * Blocking forgets reminders and cancels the peer's preparation, session, safety code and
     * engine state; unblocking only updates the list. In both cases the peer shows as disconnected
     * until a new session forms.
     */
    fun setBlocked(peerId: String, blocked: Boolean) = events.execute {
        if (state.value.peers.none { it.id == peerId }) return@execute
        if (blocked) {
            reminders.forgetPeer(peerId)
            blockedPeers.add(peerId)
            preparations.remove(peerId)?.set(true)
            sessions.remove(peerId)?.close()
            codes.remove(peerId)
            transferEngine.disconnected(peerId)
        } else blockedPeers.remove(peerId)
        prefs.edit().putStringSet("blocked-peers", blockedPeers.toSet()).apply()
        update { snapshot -> snapshot.copy(peers = snapshot.peers.map {
            if (it.id == peerId) it.copy(connected = false, blocked = blocked)
            else it
        }) }
    }

    /**
     * Forgets the pinned key, so the next HELLO pins the newly announced one. Only peers flagged
     * identityChanged and not blocked are affected.
     */
    fun resolveIdentityChange(peerId: String) = events.execute {
        val peer = state.value.peers.firstOrNull { it.id == peerId } ?: return@execute
        if (!peer.identityChanged || peer.blocked || !this::store.isInitialized) return@execute
        try {
            store.forgetTrust(peerId)
            reminders.forgetPeer(peerId)
            update { snapshot -> snapshot.copy(peers = snapshot.peers.map {
                if (it.id == peerId) it.copy(connected = false, identityChanged = false) else it
            }, errorCode = null) }
            // Redials with the flag cleared. Any failure leaves errorCode set to "identity".
            dial(peer.copy(identityChanged = false))
        } catch (error: Exception) {
            update { it.copy(errorCode = "identity") }
        }
    }

    fun clearConversation(peerId: String) = events.execute { clearConversationOf(this, peerId) }

    /**
     * Deletes everything for one peer. History is cleared first, and only if that succeeds are the
     * dirty records, preparation, engine transfers, files, previews, pending acks and session
     * removed. The cleared state is published last and the outbox read again.
     */
    private fun clearConversationOf(runtime: AppRuntime, peerId: String) {
        val attachments = try {
            runtime.history.attachmentOutbox(peerId).map { it.batch }
        } catch (exception: Exception) {
            runtime.update { it.copy(errorCode = "storage") }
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
        try {
            runtime.history.clear(peerId, cleared)
        } catch (exception: Exception) {
            runtime.update { it.copy(errorCode = "storage") }
            return
        }
        // Left in place, these records would be written back by the next flush.
        runtime.dirtyMessages.entries.removeAll { it.value.peerId == peerId }
        runtime.dirtyTransfers.entries.removeAll { it.value.peerId == peerId }
        runtime.preparations.remove(peerId)?.set(true)
        val previews = runtime.state.value.transfers
            .filter { it.peerId == peerId }
            .flatMap { transfer -> transfer.items.mapNotNull { it.previewPath } } +
            runtime.state.value.pendingAttachments[peerId].orEmpty().mapNotNull { it.previewPath }
        // clearingPeers makes the engine's persistence callback skip this peer's records while the
        // engine clears them.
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
        // The safety code is dropped here.
        runtime.codes.remove(peerId)
        runtime.update { cleared }
        runtime.refreshOutbox()
    }

    fun loadConversation(peerId: String, earlier: Boolean = false) {
        if (!events.isShutdown) {
            events.execute { loadConversationOf(this, earlier, peerId) }
        }
    }

    /**
     * Loads one page of a peer's history. A fresh load replaces that peer's stored rows with the
     * newest page and keeps rows that are sending, queued, active or have no stored position. An
     * earlier load adds the page before the saved cursor, and without a cursor it does nothing.
     */
    private fun loadConversationOf(runtime: AppRuntime, earlier: Boolean, peerId: String) {
        if (!runtime::history.isInitialized || runtime.historyClosed) return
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
            val messages = (if (earlier) current.messages else current.messages.filter {
                it.peerId != peerId || it.delivery == DeliveryState.SENDING ||
                    it.id in current.queuedMessageIds || runtime.messageKey(it) !in current.historyOrder
            }) + page.messages
            val transfers = (if (earlier) current.transfers else current.transfers.filter {
                it.peerId != peerId || it.status in active || runtime.transferKey(it) !in current.historyOrder
            }) + page.transfers
            val order = current.historyOrder + page.order
            // Keys missing from order sort after every ordered entry.
            val loadedMessages = messages.filter { it.peerId == peerId }.distinctBy(runtime::messageKey)
                .sortedWith(LoadConversationMessageComparator(order, runtime))
            val loadedTransfers = transfers.filter { it.peerId == peerId }.distinctBy(runtime::transferKey)
                .sortedWith(LoadConversationTransferComparator(order, runtime))
            // While browsing back the oldest rows are kept, otherwise the newest. Example: 1050
            // loaded messages keep rows 0 to 999 when browsing and rows 50 to 1049 otherwise.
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
            // loadingHistory keeps the stored rows from being marked dirty. boundDisplay is called
            // here because update skips it while loading.
            runtime.loadingHistory = true
            try {
                runtime.update { runtime.boundDisplay(next) }
            } finally {
                runtime.loadingHistory = false
            }
        } catch (exception: Exception) {
            runtime.update { it.copy(errorCode = "storage") }
        }
    }

    // Only files directly inside the preview cache directory are deleted.
    private fun deletePreview(path: String) {
        runCatching {
            // Both paths are made canonical, so .. segments and symbolic links are resolved before
            // the parent check; any failure is ignored.
            val file = File(path)
            val previews = File(app.cacheDir, "attachment-previews").canonicalFile
            if (file.canonicalFile.parentFile == previews) {
                file.delete()
            }
        }
    }

    /**
     * Null while the peer has no established control session.
     */
    fun safetyCode(peerId: String): String? = codes[peerId]

    /**
     * Header fields every control frame carries; the id defaults to a random UUID.
     */
    private fun envelope(type: String, id: String = UUID.randomUUID().toString()): JSONObject =
        JSONObject().put("major", MAJOR).put("minor", MINOR).put("type", type).put("id", id)
            .put("sender", identity.id)

    /**
     * deadline is an elapsedRealtime value in milliseconds.
     */
    private data class Awaiting(val peer: String, val frame: String, val deadline: Long)
    // Frames outgoing messages, queues them and writes them to the socket.
    private inner class Session(
        val socket: Socket,
        val initiator: Boolean,
        val expected: Peer?,
        val gen: Long,
        val localNonce: String,
        val requestedPurpose: Int = if (initiator) 1 else 0,
        val transferId: String? = null,
        val producer: Iterator<WireFrame>? = null,
    ) : DataLink {
        // One queue entry holds framed buffers written back to back, with an optional callback
        // posted to the event thread after the last one.
        private inner class QueuedWrite(
            val frames: List<ByteArray>,
            val onFlushed: (() -> Unit)?
        ) {
            val size = frames.sumOf { it.size }
        }

        // Lets the engine tell data links apart; teardown reports it through dataDisconnected.
        override val linkId = UUID.randomUUID().toString()
        val done = AtomicBoolean(false)
        val created = SystemClock.elapsedRealtime()
        // Written by the session thread and read by maintenance on the event thread.
        @Volatile
        var lastInput = created
        var lastPing = created
        var pingSequence = 0L
        // These flags come from the peer's HELLO and default to false.
        var durableAcknowledgments = false
        var longText = false
        var notifyRoutes = false
        // Start time and count of the current one-minute NOTIFY_ROUTE window.
        var routeWindow = 0L
        var routeCount = 0
        @Volatile
        var peer: Peer? = null
        // At most 64 entries and 16 MiB in total; queueLock guards the queue and queuedBytes
        // together.
        private val writeQueue = ArrayBlockingQueue<QueuedWrite>(64)
        private val queueLock = Any()
        private var queuedBytes = 0
        // Native transport/handshake engine for this socket.
        var handle = 0L
        var sentHello = false

        // An empty string before the handshake when no peer was expected.
        override val peerId: String
            get() = peer?.id ?: expected?.id ?: ""

        override fun terminate() {
            close()
        }

        // Used by the engine. Frames go through enqueueFramed, which does not require the
        // handshake to be done.
        override fun sendFrame(frame: WireFrame, onFlushed: (() -> Unit)?) {
            enqueueFramed(NativeCore.encodePayload(frame.header, frame.payload ?: ByteArray(0)), onFlushed)
        }

        fun purpose(): Int = NativeCore.purpose(handle)

        fun transcriptId(): String = hex(NativeCore.transcript(handle))

        // Writes handshake or encrypted bytes straight to the socket; only run calls it, on the
        // session thread.
        @Throws(IOException::class)
        private fun raw(bytes: ByteArray) {
            if (bytes.isNotEmpty()) {
                socket.getOutputStream().write(bytes)
                socket.getOutputStream().flush()
            }
        }

        fun send(header: JSONObject) {
            enqueue(header.toString().toByteArray(Charsets.UTF_8))
        }

        fun send(header: JSONObject, payload: ByteArray) {
            check(!done.get() && peer != null)
            enqueueFramed(NativeCore.encodePayload(header.toString().toByteArray(Charsets.UTF_8), payload))
        }

        fun enqueue(header: ByteArray) {
            check(!done.get() && peer != null)
            enqueueFramed(NativeCore.encode(header))
        }

        // Pending writes are capped at 16 MiB in total.
        private fun enqueueFramed(framed: ByteArray, onFlushed: (() -> Unit)? = null) {
            synchronized(queueLock) {
                // Throws IllegalStateException when closed, when the 16 MiB byte cap would be
                // exceeded, or when all 64 slots are taken. Unlike send and enqueue, it does not
                // require peer, so sendFrame can queue before the handshake sets it.
                check(!done.get() && queuedBytes + framed.size <= 16 * 1024 * 1024 && writeQueue.remainingCapacity() > 0)
                check(writeQueue.offer(QueuedWrite(listOf(framed), onFlushed)))
                queuedBytes += framed.size
            }
        }

        // Encodes the headers into batches of up to 512 KiB; only the last batch carries onFlushed.
        // Either all batches are queued or none.
        fun sendMany(headers: List<ByteArray>, onFlushed: (() -> Unit)? = null) {
            val batches = ArrayList<List<ByteArray>>()
            var batch = ArrayList<ByteArray>()
            var batchBytes = 0
            for (header in headers) {
                val framed = NativeCore.encode(header)
                if (framed.size + batchBytes > 512 * 1024 && batch.isNotEmpty()) {
                    batches.add(batch)
                    batch = ArrayList()
                    batchBytes = 0
                }
                batch.add(framed)
                batchBytes += framed.size
            }
            if (batch.isNotEmpty()) {
                batches.add(batch)
            }
            val writes = batches.mapIndexed { index, frames ->
                QueuedWrite(frames, if (index == batches.lastIndex) onFlushed else null)
            }
            // The whole set is checked against free slots and the byte cap before anything is
            // offered.
            synchronized(queueLock) {
                check(
                    !done.get() && peer != null && writeQueue.remainingCapacity() >= writes.size &&
                        queuedBytes + writes.sumOf { it.size } <= 16 * 1024 * 1024
                )
                for (write in writes) {
                    check(writeQueue.offer(write))
                    queuedBytes += write.size
                }
            }
        }

    // Fingerprint of the remote key proven in the handshake; HELLO handling compares it with the
    // announced fingerprint.
    fun authenticatedFingerprint(): String = hex(NativeCore.fingerprint(NativeCore.remoteKey(handle)))
        // Session loop on an io thread. Each round sends handshake output, sends HELLO once
        // established, drains queued writes, writes up to four producer frames and checks
        // timeouts. It then reads with the socket timeout and hands the decrypted frames to
        // acceptFrame on the event thread. It ends on close, a generation change, end of stream or
        // any exception, and teardown always runs.
        fun run() {
            var stage = "handshake"
            // Releases the socket, producer and native handle. On the event thread it then touches
            // the peer tables only if this session is still the registered one, requeuing outbox
            // rows and failing that peer's pending acks.
            fun teardown() {
                close()
                runCatching { (producer as? AutoCloseable)?.close() }
                if (handle != 0L) { NativeCore.close(handle); handle = 0 }
                events.execute {
                    if (requestedPurpose != 2) expected?.let { connecting.remove(it.id) }
                    transferEngine.dataDisconnected(linkId)
                    val p = peer ?: return@execute
                    if (sessions[p.id] == this) {
                        interruptOutbox(p.id); sessions.remove(p.id); codes.remove(p.id); transferEngine.disconnected(p.id)
                        val failed = pending.filterValues { it.peer == p.id }.keys.toSet()
                        failed.forEach { pending.remove(it) }
                        update { st -> st.copy(peers = st.peers.map { if (it.id == p.id) it.copy(connected = false) else it }, messages = st.messages.map { if (it.id in failed && it.id !in st.queuedMessageIds) it.copy(delivery = DeliveryState.FAILED) else it }) }
                    }
                }
            }
            try {
                // 64 KiB is the largest amount read from the socket in one call.
                handle = NativeCore.create(identity.secret, initiator, requestedPurpose); val buffer = ByteArray(65536)
                while (!done.get() && generation == gen) {
                    raw(NativeCore.handshakeOutput(handle))
                    if (NativeCore.established(handle) && !sentHello) {
                        sentHello = true
                        val hello = envelope("HELLO").put("device_id", identity.id).put("process_nonce", localNonce).put("purpose", if (purpose() == 1) "control" else "data")
                        if (purpose() == 1) hello.put("durable_ack_v1", 1).put("notify_v1", 1).put("long_text_v1", 1)
                        raw(NativeCore.encrypt(handle, NativeCore.encode(hello.toString().toByteArray())))
                    }
                    while (true) {
                        // Queued writes stay in the queue until acceptFrame sets peer; peer is
                        // volatile, so that assignment is seen here.
                        val job = peer?.let { synchronized(queueLock) { writeQueue.poll()?.also { queuedBytes -= it.size } } } ?: break
                        stage = "queued-write"; job.frames.forEach { raw(NativeCore.encrypt(handle, it)) }
                        job.onFlushed?.let { if (!events.isShutdown) events.execute(it) }
                    }
                    stage = "source-write"
                    // At most four producer frames are written per round, between socket reads.
                    if (peer != null) repeat(4) { if (!done.get() && producer?.hasNext() == true) { val frame = producer.next(); raw(NativeCore.encrypt(handle, NativeCore.encodePayload(frame.header, frame.payload ?: ByteArray(0)))) } }
                    // A handshake must complete within 10 seconds. A data session also ends after
                    // 30 seconds without input.
                    if (peer == null && SystemClock.elapsedRealtime() - created > 10_000) throw SocketTimeoutException()
                    if (peer != null && purpose() == 2 && SystemClock.elapsedRealtime() - lastInput > 30_000) throw SocketTimeoutException()
                    // A read timeout only starts the next round, which is how queued writes go out
                    // while the peer is silent.
                    val count = try { stage = "socket-read"; socket.getInputStream().read(buffer) } catch (_: SocketTimeoutException) { continue }
                    if (count < 0) break
                    stage = "record-decode"
                    val frames = NativeCore.receiveFrames(handle, buffer.copyOf(count)); lastInput = SystemClock.elapsedRealtime()
                    // Each pair waits up to 5 seconds. A false answer or a timeout makes check
                    // throw and ends the session.
                    for (i in frames.indices step 2) {
                        stage = "frame-dispatch"
                        // Frames arrive as header/payload pairs; each pair is accepted on the event thread.
                        check(events.submit(Callable {
                            gen == generation && !done.get() && acceptFrame(this, frames[i], frames[i + 1])
                        }).get(5, TimeUnit.SECONDS))
                    }
                }
            } catch (exception: Exception) {
                // Logs the stage and the first stack frame that belongs to this class.
                Log.w("LanSenderTransfer", "Session ended at $stage/${exception.stackTrace.firstOrNull { it.className.startsWith(AppRuntime::class.java.name) }.let { "${it?.methodName}:${it?.lineNumber}" }} requested-purpose=$requestedPurpose (${exception.javaClass.simpleName})")
            } finally {
                teardown()
            }
        }
        // Called from tick. It closes after 60 seconds without input and pings every 15 seconds; a
        // failed enqueue closes the session.
        fun maintenance(now: Long) {
            if (now - lastInput > 60_000) { close(); return }
            if (now - lastPing < 15_000) return
            lastPing = now; runCatching {
                val ping = JSONObject().put("major", 2).put("type", "PING").put("ping_id", ++pingSequence)
                send(ping)
            }.onFailure { close() }
        }

        fun sessionCode(id: String): String = NativeCore.safetyCode(identity.id, identity.publicKey, id, NativeCore.remoteKey(handle), NativeCore.transcript(handle))

        // Only the first call acts, through done; run then leaves its loop and teardown does the
        // rest.
        fun close() {
            if (!done.compareAndSet(false, true)) return
            runCatching { socket.close() }
            allSessions.remove(this)
            synchronized(queueLock) {
                writeQueue.clear()
                queuedBytes = 0
            }
        }
    }

    /**
     * Runs on the event thread for each header and payload pair and returns false to end the
     * session. The first frame must be a HELLO from a known, unblocked peer that matches any
     * expected peer, carries no payload, passes native validation against the announced nonce and
     * proves the announced key. The key is then pinned, and a conflict marks the peer
     * identityChanged.
     */
    private fun acceptFrame(session: Session, bytes: ByteArray, v2Bytes: ByteArray): Boolean {
        return try {
            val message = JSONObject(bytes.toString(Charsets.UTF_8))
            val type = message.getString("type")
            if (session.peer == null) {
                if (type != "HELLO") return false
                val id = message.getString("sender")
                val known = state.value.peers.firstOrNull { it.id == id } ?: return false
                if (known.blocked || known.identityChanged) return false
                val expected = session.expected
                if (expected != null && expected.id != id) return false
                if (v2Bytes.isNotEmpty()) return false
                if (!NativeCore.validateHello(bytes, id, known.nonce, session.purpose())) return false
                if (session.authenticatedFingerprint() != known.fingerprint) return false
                if (!store.trust(id, known.fingerprint)) {
                    update { s -> s.copy(peers = s.peers.map { if (it.id == id) it.copy(connected = false, identityChanged = true) else it }, errorCode = "identity_changed") }
                    return false
                }
                // A data session attaches only to a peer that already has a control session, and
                // is bound to its transfer with a 20 ms read timeout.
                if (session.purpose() == 2) {
                    if (sessions[id] == null || known.identityChanged) return false
                    session.peer = known
                    session.socket.soTimeout = 20
                    session.transferId?.let { transferEngine.bindOutgoing(it, session) }
                    return true
                }
                val existing = sessions[id]
                // Both sides pick the same surviving connection by comparing identity ids.
                val localWins = identity.id < id
                if (existing != null && existing !== session) {
                    // Example: local id a, remote id b, so localWins is true and the survivor is
                    // the session a dialed. A second session accepted from b is refused, while a
                    // session dialed by a replaces an accepted one.
                    if (existing.initiator == localWins || session.initiator != localWins) return false
                    interruptOutbox(id)
                    existing.close()
                }
                session.peer = known
                sessions[id] = session
                connecting.remove(id)
                codes[id] = session.sessionCode(id)
                session.durableAcknowledgments = message.optInt("durable_ack_v1", 0) == 1
                session.longText = message.optInt("long_text_v1", 0) == 1
                // notify_v1 must be absent, 0 or 1; any other value rejects the HELLO.
                if (message.has("notify_v1") && message.opt("notify_v1") !in listOf(0, 1)) return false
                session.notifyRoutes = message.optInt("notify_v1", 0) == 1
                update { s -> s.copy(peers = s.peers.map { if (it.id == id) it.copy(connected = true) else it }, errorCode = null) }
                advertiseReminder(session)
                serviceOutbox()
                return true
            }
            val active = session.peer ?: return false
            if (session.purpose() == 2) {
                return transferEngine.data(session, bytes, v2Bytes, message)
            }
            // Only CHAT may carry a binary payload, and frames from a session that is no longer
            // the peer's current one are refused.
            if (v2Bytes.isNotEmpty() && type != "CHAT") return false
            if (sessions[active.id] !== session) return false
            when (type) {
                "CHAT" -> {
                    if (v2Bytes.isNotEmpty() && !session.longText) return false
                    if (!try { NativeCore.validateLongChat(bytes, v2Bytes, active.id) } catch (_: Exception) { return false }) return false
                    val messageId = message.getString("message_id")
                    val contentVersion = message.optInt("text_payload_v1", 0)
                    val body = if (contentVersion == 1) v2Bytes.toString(Charsets.UTF_8) else message.getString("text")
                    val created = Instant.parse(message.getString("timestamp")).toEpochMilli()
                    val chat = ChatMessage(messageId, active.id, body, false, created, DeliveryState.RECEIVED)
                    // recordIncoming returns whether the row was new and its storage position.
                    // Duplicates are not shown again but are still acknowledged below.
                    val inserted = try {
                        history.recordIncoming(chat, state.value, session.authenticatedFingerprint())
                    } catch (_: Exception) {
                        update { it.copy(errorCode = "storage") }
                        return false
                    }
                    if (inserted.first) {
                        loadingHistory = true
                        try {
                            update { s -> boundDisplay(s.copy(messages = s.messages.filterNot { it.peerId == active.id && it.id == messageId } + chat,
                                historyOrder = s.historyOrder + (messageKey(chat) to inserted.second))) }
                        } finally { loadingHistory = false }
                    }
                    session.send(envelope("CHAT_ACK").put("correlation_id", message.getString("id")).put("message_id", messageId))
                }
                "CHAT_ACK" -> {
                    if (!NativeCore.validateChat(bytes, active.id, true)) return false
                    val messageId = message.getString("message_id")
                    // An ack with no pending entry is accepted and ignored.
                    val awaiting = pending[messageId] ?: return true
                    // correlation_id must equal the frame id the send used.
                    if (awaiting.peer != active.id || awaiting.frame != message.getString("correlation_id")) return false
                    // Outbox messages become DELIVERED through history; others change only in the
                    // state.
                    val row = history.outbox(active.id, messageId).firstOrNull()
                    if (row != null) {
                        if (row.fingerprint != session.authenticatedFingerprint() || !transitionOutbox(row, OutboxState.DELIVERED)) return false
                    } else {
                        pending.remove(messageId)
                        update { s -> s.copy(messages = s.messages.map { if (it.id == messageId && it.peerId == active.id && it.delivery != DeliveryState.CANCELLED) it.copy(delivery = DeliveryState.DELIVERED) else it }) }
                        return true
                    }
                    pending.remove(messageId)
                    serviceOutbox()
                }
                "NOTIFY_ROUTE" -> {
                    if (!session.notifyRoutes) return false
                    // At most 8 route notices are accepted per minute.
                    val now = SystemClock.elapsedRealtime()
                    // Example: the ninth notice within 60 seconds returns false and ends the
                    // session.
                    if (now - session.routeWindow >= 60_000) { session.routeWindow = now; session.routeCount = 0 }
                    if (++session.routeCount > 8) return false
                    reminders.receive(active.id, active.fingerprint, ReminderProtocol.decode(bytes))
                }
                "PING" -> {
                    val rawPing = bytes.toString(Charsets.UTF_8)
                    // The ping id is taken from the raw text, so it is echoed digit for digit. It
                    // must parse as an unsigned 64-bit value, and the object must have exactly the
                    // keys major, type and ping_id.
                    val id = Regex("\\\"ping_id\\\"\\s*:\\s*([0-9]+)").find(rawPing)?.groupValues?.get(1)?.takeIf { it.toULongOrNull() != null } ?: return false
                    if (message.opt("major") != 2 || message.keys().asSequence().toSet() != setOf("major", "type", "ping_id")) return false
                    session.enqueue(("{\"major\":2,\"type\":\"PONG\",\"ping_id\":$id}").toByteArray(Charsets.UTF_8))
                }
                "PONG" -> {
                    val rawPing = bytes.toString(Charsets.UTF_8)
                    // A PONG is only checked for shape; nothing is recorded from it.
                    if (Regex("\\\"ping_id\\\"\\s*:\\s*([0-9]+)").find(rawPing)?.groupValues?.get(1)?.takeIf { it.toULongOrNull() != null } == null || message.opt("major") != 2 || message.keys().asSequence().toSet() != setOf("major", "type", "ping_id")) return false
                }
                else -> return transferEngine.control(active.id, bytes, message)
            }
            true
        } catch (_: Exception) { false }
    }
}
