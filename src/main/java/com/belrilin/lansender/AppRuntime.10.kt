package com.belrilin.lansender

import android.content.Context
import android.content.SharedPreferences
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppRuntime(context: Context) {
    private val app = context.applicationContext
    private val prefs: SharedPreferences = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * A single core thread runs all mutations of sessions, reminding, validatingAttachments,
     * preparations and blockedPeers, which are plain collections.
     */
    private val events: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        thread(name = "lan-sender-core", start = false, block = { task.run() })
    }
    /**
     * Core 0 with a SynchronousQueue means every task gets its own thread right away. A 65th
     * concurrent task makes execute throw RejectedExecutionException. Idle threads exit after 30
     * s.
     */
    private val io: ThreadPoolExecutor = ThreadPoolExecutor(
        0,
        64,
        30L,
        TimeUnit.SECONDS,
        SynchronousQueue(false),
        { task -> thread(name = "lan-sender-io", isDaemon = true, start = false, block = { task.run() }) },
        ThreadPoolExecutor.AbortPolicy()
    )
    private lateinit var history: ConversationHistoryStore
    private val reminders = AndroidReminders(app)
    private var historyClosed = false
    private var closing = false
    private val reminding = mutableSetOf<String>()

    private val _state = MutableStateFlow(
        AppState(
            themePreference = runCatching {
                // An unknown or renamed stored value falls back to SYSTEM instead of throwing.
                ThemePreference.valueOf(prefs.getString("theme", ThemePreference.SYSTEM.name)!!)
            }.getOrDefault(ThemePreference.SYSTEM),
            language = prefs.getString("language", "system")!!.takeIf {
                // Must match the list in setLanguage.
                it in listOf("system", "zh-CN", "en", "ja", "ko", "ru")
            } ?: "system"
        )
    )
    val state: StateFlow<AppState> = _state.asStateFlow()
    private lateinit var store: IdentityStore
    @Volatile private var generation = 0L
    private var nonce: String? = null
    private val sessions = mutableMapOf<String, Session>()
    private val allSessions = java.util.concurrent.ConcurrentHashMap.newKeySet<Session>()
    private val codes = java.util.concurrent.ConcurrentHashMap<String, String>()
    private val validatingAttachments = mutableSetOf<String>()

    private val blockedPeers = prefs.getStringSet("blocked-peers", emptySet())!!.toMutableSet()
    private val preparations = mutableMapOf<String, AtomicBoolean>()

    companion object {
        @Volatile
        private var current: AppRuntime? = null

        fun obtain(context: Context): AppRuntime = synchronized(AppRuntime::class.java) {
            // A runtime that is shutting down is replaced instead of reused.
            val runtime = current?.takeUnless { it.closing } ?: AppRuntime(context).also { current = it }
            runtime.ownerGeneration++
            runtime
        }
    }

    /** Waits up to two seconds on the core thread for the pending-attachment check. */
    private fun attachmentStillPending(transferId: String, peer: Peer, entry: AttachmentOutboxEntry): Boolean =
        try {
            // Any failure, including the 2 s timeout or a shut-down executor, counts as not
            // pending. Calling this from the core thread blocks that thread until the timeout and
            // then returns false.
            events.submit(Callable { isAttachmentPending(transferId, peer, entry) }).get(2L, TimeUnit.SECONDS)!!
        } catch (e: Exception) {
            false
        }

    private fun isAttachmentPending(transferId: String, peer: Peer, entry: AttachmentOutboxEntry): Boolean {
        val known = state.value.peers.firstOrNull { it.id == peer.id }
        // A peer with a live session is not treated as pending.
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

    private fun verifyAttachment(
        entry: AttachmentOutboxEntry,
        generation: Long,
        transferId: String,
        peer: Peer,
        session: Session
    ) {
        val verified = runCatching {
            // Runs off the core thread, and verification can stop early once the runtime
            // generation moves on. Any exception counts as a failed check.
            DurableAttachments.verify(app, entry.batch) { this.generation != generation }
        }.isSuccess
        // The result is dropped if the core thread is already shut down.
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
        // Removed before the early returns so the transfer can be validated again later.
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
            // The stored trust must still match the fingerprint the entry was queued with.
            if (store.trustedFingerprint(peer.id) != entry.fingerprint) return
            if (!verified) {
                if (history.transitionAttachment(latest, OutboxState.ATTENTION)) {
                    publishQueuedTransfer(
                        latest.transfer.copy(status = TransferStatus.UNCONFIRMED, reason = "attachment_changed")
                    )
                }
            } else if (history.transitionAttachment(latest, OutboxState.SENDING)) {
                try {
                    transferEngine.offer(peer.id, latest.batch)
                } catch (e: Exception) {
                    // The outbox is re-read because the failed offer may already have moved the
                    // entry out of SENDING.
                    val sending = history.attachmentOutbox(peer.id, transferId).firstOrNull()
                    if (sending != null && sending.state == OutboxState.SENDING &&
                        history.transitionAttachment(sending, OutboxState.UNCERTAIN)
                    ) {
                        publishQueuedTransfer(sending.transfer.copy(status = TransferStatus.QUEUED, reason = null))
                    }
                }
            }
        } catch (e: Exception) {
            update { it.copy(errorText = "storage") }
        }
    }

    private fun reportSendFailure() {
        update { it.copy(errorText = "send") }
    }

    private fun openData(peerId: String, id: String, producer: Iterator<WireFrame>) {
        val peer = state.value.peers.firstOrNull { it.id == peerId } ?: error("Missing peer")
        // Captured before connecting so a stop during the up-to-3 s connect is caught by the check
        // below.
        val generation = this.generation
        io.execute {
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(peer.address, peer.port), 3000)
                socket.soTimeout = 1000
                socket.tcpNoDelay = true
                // At most 16 sessions at once. The limit or a changed generation lands in the
                // catch, which closes the socket and producer and reports the failure on the core
                // thread.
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
            update { it.copy(themePreference = theme) }
        }
    }

    fun setLanguage(tag: String) {
        if (tag !in listOf("system", "zh-CN", "en", "ja", "ko", "ru")) return
        events.execute {
            prefs.edit().putString("language", tag).apply()
            update { it.copy(language = tag) }
        }
    }

    fun setLocalName(name: String) {
        // "  Bob  " becomes "Bob". Names are cut to 64 characters, and blank input is ignored.
        val clean = name.trim().take(64)
        if (clean.isEmpty()) return
        events.execute {
            prefs.edit().putString("name", clean).apply()
            update { it.copy(localName = clean) }
        }
    }

    fun setBlocked(peerId: String, blocked: Boolean) = events.execute {
        // Unknown peers are ignored, so no block entry is stored for them.
        if (state.value.peers.none { it.id == peerId }) return@execute
        if (blocked) {
            reminders.forgetPeer(peerId)
            blockedPeers.add(peerId)
            // Sets the pending preparation's flag so its holder can see the block.
            preparations.remove(peerId)?.set(true)
            sessions.remove(peerId)?.close()
            codes.remove(peerId)
            transferEngine.disconnected(peerId)
        } else blockedPeers.remove(peerId)
        // The whole set is rewritten each time. A copy is stored, not the live mutable set.
        prefs.edit().putStringSet("blocked-peers", blockedPeers.toSet()).apply()
        update { snapshot -> snapshot.copy(peers = snapshot.peers.map {
            if (it.id == peerId) it.copy(connected = false, blocked = blocked)
            else it
        }) }
    }

    fun resolveIdentityChange(peerId: String) = events.execute {
        val peer = state.value.peers.firstOrNull { it.id == peerId } ?: return@execute
        // Acts only on an unblocked peer flagged as changed, once the identity store exists.
        if (!peer.identityChanged || peer.blocked || !this::store.isInitialized) return@execute
        try {
            store.forgetTrust(peerId)
            reminders.forgetPeer(peerId)
            update { snapshot -> snapshot.copy(peers = snapshot.peers.map {
                if (it.id == peerId) it.copy(connected = false, identityChanged = false) else it
            }, errorText = null) }
            // Redials with the flag cleared. Any failure leaves errorText set to "identity".
            dial(peer.copy(identityChanged = false))
        } catch (error: Exception) {
            update { it.copy(errorText = "identity") }
        }
    }

    fun clearConversation(peerId: String) = events.execute { clearConversationAction(peerId) }
}
