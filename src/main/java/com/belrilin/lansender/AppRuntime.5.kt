package com.belrilin.lansender

import android.content.Context
import android.os.SystemClock
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.ServerSocket
import java.net.Socket
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class AppRuntime(context: Context) {
    companion object {
        @Volatile
        private var current: AppRuntime? = null
        private const val MAX_SESSIONS = 16

        /**
         * Reuses the live runtime unless it is closing; a closing one is replaced with a fresh
         * instance that becomes current.
         */
        fun obtain(context: Context): AppRuntime = synchronized(AppRuntime::class.java) {
            val existing = current
            val next = if (existing == null || existing.closing) {
                AppRuntime(context).also { current = it }
            } else existing
            // Every obtain starts a new owner generation.
            next.ownerGeneration += 1
            next
        }
    }

    private val mutableState = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutableState.asStateFlow()

    private lateinit var identity: LocalIdentity
    private lateinit var nonce: String
    private lateinit var store: IdentityStore
    private lateinit var history: ConversationHistoryStore

    private val events: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "lansend-events").apply { isDaemon = true }
    }
    /**
     * One core thread; extra threads up to 16 start only once the 32-slot queue is full, and
     * beyond that execute throws RejectedExecutionException, which the callers handle.
     */
    private val io = ThreadPoolExecutor(
        1, 16, 30L, TimeUnit.SECONDS, LinkedBlockingQueue(32),
        ThreadFactory { task -> Thread(task, "lansend-io").apply { isDaemon = true } }
    )
    private var discovery: MulticastSocket? = null
    private var server: ServerSocket? = null
    @Volatile private var generation = 0L
    private var sequence = 0L

    private val sessions = mutableMapOf<String, Session>()
    private val allSessions = ConcurrentHashMap.newKeySet<Session>()
    private val connecting = mutableSetOf<String>()
    private val pending = mutableMapOf<String, Awaiting>()
    private val codes = ConcurrentHashMap<String, String>()
    private val blockedPeers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val preparations = ConcurrentHashMap<String, AtomicBoolean>()

    private fun tick() {
        // Does nothing until both the discovery and server sockets are open.
        if (discovery == null || server == null) return
        announceDiscovery()
        val now = SystemClock.elapsedRealtime()
        sessions.values.toList().forEach { it.maintenance(now) }
        transferEngine.tick(now)
        // A peer not heard from for more than 35 seconds expires: its outbox is interrupted and
        // its session and code are dropped.
        val expired = state.value.peers.filter { now - it.lastSeen > 35_000L }.map { it.id }.toSet()
        expired.forEach {
            interruptOutbox(it)
            sessions.remove(it)?.close()
            codes.remove(it)
        }
        // Null means the trusted store could not be read, and in that case every expired peer is
        // kept.
        val trusted: Map<String, String>? = if (expired.isEmpty()) emptyMap() else
            runCatching { store.trustedFingerprints() }.getOrNull()
        update {
            // Expired peers stay listed (disconnected) if trusted with the same fingerprint or if
            // anything still refers to them. A history lookup that fails counts as having history.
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
        // Private sends past their deadline fail, except messages still in the queued set. Each
        // affected peer's outbox is interrupted once.
        val expiredPrivateSends = pending.filterValues { it.deadline < now }.keys.toSet()
        expiredPrivateSends.mapNotNull { pending[it]?.peer }.distinct().forEach(::interruptOutbox)
        expiredPrivateSends.forEach(pending::remove)
        if (expiredPrivateSends.isNotEmpty()) update {
            it.copy(messages = it.messages.map { m ->
                if (m.id in expiredPrivateSends && m.id !in it.queuedMessageIds)
                    m.copy(deliveryState = DeliveryState.FAILED) else m
            })
        }
        serviceOutbox()
    }

    private fun observe(bytes: ByteArray, address: String) {
        try {
            val unscoped = bytes
            // Any parse or field error is swallowed by the catch below, so a bad datagram is
            // simply ignored.
            val value = NativeCore.discovery(unscoped, identity.id) ?: return
            val json = JSONObject(String(value, Charsets.UTF_8))
            val peerId = json.getString("device_id")
            val existing = state.value.peers.firstOrNull { it.id == peerId }
            // Admit refreshes of existing neighbors, but keep only a fixed number of
            // newly accepted directory entries.
            val acceptedPeers = state.value.peers.count { it.directoryVisible }
            // Refreshes of already visible peers always pass. New peers are refused once 256 are
            // visible.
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
            // A new process nonce or key fingerprint means a different instance, so the old
            // session is torn down.
            if (existing != null && (existing.nonce != nonce || existing.fingerprint != fingerprint)) {
                interruptOutbox(peerId)
                sessions.remove(peerId)?.close()
                codes.remove(peerId)
            }
            update { state ->
                state.copy(peers = (state.peers.filterNot { it.id == peerId } +
                    peer.copy(connected = sessions[peerId] != null)).sortedBy { it.displayName })
            }
            // Only the side with the smaller id dials, so two peers never open crossing
            // connections to each other.
            if (!peer.blocked && !peer.identityChanged && sessions[peerId] == null && peerId !in connecting &&
                    identity.id < peerId) {
                dial(peer)
            }
        } catch (_: Exception) {
        }
    }

    private fun dial(peer: Peer) {
        // Captured before queuing so that launch drops the connection if the generation moved on
        // meanwhile.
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
                    // Cleared on the events thread because connecting is a plain set.
                    events.execute { connecting -= peer.id }
                }
            }
        } catch (_: RejectedExecutionException) {
            connecting -= peer.id
        }
    }

    private fun launch(socket: Socket, initiator: Boolean, expected: Peer?, generation: Long) {
        // Stale generations and the 16-session cap close the socket instead of starting a session.
        if (generation != this.generation || allSessions.size >= MAX_SESSIONS) {
            socket.close(); return
        }
        val session = Session(socket, initiator, expected, generation, nonce)
        // Registered before execution so the cap counts it. If the pool rejects it, it is closed.
        allSessions.add(session)
        try {
            io.execute { session.run() }
        } catch (_: RejectedExecutionException) {
            session.close()
        }
    }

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

    fun send(peerId: String) {
        events.execute {
            val peer = state.value.peers.firstOrNull { it.id == peerId } ?: return@execute
            if (peer.blocked || peer.identityChanged) return@execute
            // A peer whose attachments are still being prepared ignores further sends.
            if (preparations.containsKey(peerId)) return@execute
            val items = state.value.pendingAttachments[peerId].orEmpty()
            if (items.isNotEmpty()) {
                prepareAndSend(peerId, items)
            } else sendText(peerId)
        }
    }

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
        // Without a trusted key, a connection attempt is started and the send is refused.
        if (fingerprint == null) {
            val peer = state.value.peers.firstOrNull { it.id == peerId && !it.identityChanged }
            if (peer != null && peerId !in connecting) dial(peer)
            update { it.copy(errorCode = "connection") }
            return
        }
        val peer = state.value.peers.firstOrNull { it.id == peerId }
        if (peer?.fingerprint != fingerprint) { update { it.copy(errorCode = "peer_key_changed") }; return }

        val message = ChatMessage(
            UUID.randomUUID().toString(), peerId, value, isOutgoing = true,
            createdAtEpochMillis = Instant.now().toEpochMilli(), deliveryState = DeliveryState.QUEUED,
            nativeMessageId = UUID.randomUUID().toString(),
        )
        try {
            // No more than 128 messages may wait in the outbox.
            if (history.outbox().size >= 128) {
                update { it.copy(errorCode = "too_many_pending") }
                return
            }

            // The cleared draft is handed to enqueue together with the message. If enqueue throws,
            // the draft stays and "send" is reported.
            val committed = state.value.copy(drafts = state.value.drafts + (peerId to ""))
            val entry = history.enqueue(message, fingerprint, committed)
            publishOutboxMessage(entry, OutboxState.WAITING, committed)
            refreshOutbox()
            serviceOutbox()
        } catch (_: Exception) {
            update { it.copy(errorCode = "send") }
        }
    }

}
