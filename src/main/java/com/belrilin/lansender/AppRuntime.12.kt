package com.belrilin.lansender

import android.content.Context
import android.os.SystemClock
import java.net.Socket
import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class AppRuntime(context: Context) {
    private val codes = ConcurrentHashMap<String, String>()
    private val connecting = Collections.newSetFromMap(ConcurrentHashMap<String,Boolean>())

    private lateinit var history: ConversationHistoryStore
    private lateinit var identity: LocalIdentity
    private val reminders: AndroidReminders
    private val state: StateFlow<AppState>
    private lateinit var store: IdentityStore
    private val sessions: MutableMap<String, Session>
    private val pending: MutableMap<String, Awaiting>

    private var closing = false
    private var ownerGeneration = 0L
    private var loadingHistory = false

    private data class Awaiting(val peer: String, val frame: String, val deadline: Long)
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
        private inner class QueuedWrite(
            val frames: List<ByteArray>,
            val onFlushed: (() -> Unit)?
        ) {
            val size = frames.sumOf { it.size }
        }

        val linkId = UUID.randomUUID().toString()
        val done = AtomicBoolean(false)
        val created = SystemClock.elapsedRealtime()
        @Volatile
        var lastInput = created
        var lastPing = created
        var pingSequence = 0L
        var durableAcknowledgments = false
        var longText = false
        var notifyRoutes = false
        var routeWindow = 0L
        var routeCount = 0
        @Volatile
        var peer: Peer? = null
        /**
         * At most 64 queued writes are held at once.
         */
        private val writeQueue = ArrayBlockingQueue<QueuedWrite>(64)
        private val queueLock = Any()
        private var queuedBytes = 0
        var handle = 0L
        var sentHello = false
    }

    /**
     * Returns false for any frame it rejects, including when parsing or a check throws. The first
     * accepted frame on a session must be a HELLO from a known peer.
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
                // A HELLO must not carry a second payload.
                if (v2Bytes.isNotEmpty()) return false
                if (!NativeCore.validateHello(bytes, id, known.nonce, session.purpose())) return false
                if (session.authenticatedFingerprint() != known.fingerprint) return false
                // A failed trust check marks the peer disconnected and identity-changed before the
                // HELLO is rejected.
                if (!store.trust(id, known.fingerprint)) {
                    update { s -> s.copy(peers = s.peers.map { if (it.id == id) it.copy(connected = false, identityChanged = true) else it }, notice = "identity_changed") }
                    return false
                }
                // Purpose 2 sessions are transfer links. They are accepted only while a control
                // session for the same peer is registered, and they never enter sessions.
                if (session.purpose() == 2) {
                    if (sessions[id] == null || known.identityChanged) return false
                    session.peer = known
                    session.socket.soTimeout = 20
                    session.transferId?.let { getTransferEngine().bindOutgoing(it, session) }
                    return true
                }
                val existing = sessions[id]
                // Both sides pick the same surviving connection by comparing identity ids.
                val localWins = identity.id < id
                if (existing != null && existing !== session) {
                    // The connection initiated by the side with the smaller identity id survives.
                    // A new session replaces the existing one only when its initiator flag equals
                    // localWins and the existing one's does not. Example: local "a", remote "b"
                    // gives localWins true, so the session this side opened is kept.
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
                if (message.has("notify_v1") && message.opt("notify_v1") !in listOf(0, 1)) return false
                session.notifyRoutes = message.optInt("notify_v1", 0) == 1
                update { s -> s.copy(peers = s.peers.map { if (it.id == id) it.copy(connected = true) else it }, notice = null) }
                advertiseReminder(session)
                serviceOutbox()
                return true
            }
            val active = session.peer ?: return false
            if (session.purpose() == 2) {
                return getTransferEngine().data(session, bytes, v2Bytes, message)
            }
            // Only CHAT frames may carry a second payload.
            if (v2Bytes.isNotEmpty() && type != "CHAT") return false
            // Frames arriving on a session that is no longer the registered one for its peer are
            // rejected.
            if (sessions[active.id] !== session) return false
            when (type) {
                "CHAT" -> {
                    // A second payload is allowed only when the peer's HELLO advertised
                    // long_text_v1.
                    if (v2Bytes.isNotEmpty() && !session.longText) return false
                    if (!try { NativeCore.validateLongChat(bytes, v2Bytes, active.id) } catch (_: Exception) { return false }) return false
                    val messageId = message.getString("message_id")
                    val contentVersion = message.optInt("text_payload_v1", 0)
                    // With text_payload_v1 set to 1, the body comes from the second payload, not
                    // the text field.
                    val body = if (contentVersion == 1) v2Bytes.toString(Charsets.UTF_8) else message.getString("text")
                    val created = Instant.parse(message.getString("timestamp")).toEpochMilli()
                    val chat = ChatMessage(messageId, active.id, body, false, created, DeliveryState.RECEIVED)
                    val inserted = try {
                        history.recordIncoming(chat, state.value, session.authenticatedFingerprint())
                    } catch (_: Exception) {
                        update { it.copy(notice = "storage") }
                        return false
                    }
                    // The display is only updated for a newly inserted row. The flag is cleared in
                    // finally even if the update throws.
                    if (inserted.first) {
                        loadingHistory = true
                        try {
                            // Any shown message with the same peer and id is dropped first, so a
                            // message appears only once.
                            update { s -> boundDisplay(s.copy(messages = s.messages.filterNot { it.peerId == active.id && it.id == messageId } + chat,
                                historyOrder = s.historyOrder + (messageKey(chat) to inserted.second))) }
                        } finally { loadingHistory = false }
                    }
                    // The acknowledgment is sent whether or not the message was new.
                    session.send(envelope("CHAT_ACK").put("correlation_id", message.getString("id")).put("message_id", messageId))
                }
                "CHAT_ACK" -> {
                    if (!NativeCore.validateChat(bytes, active.id, true)) return false
                    val messageId = message.getString("message_id")
                    // An acknowledgment for an id that is not pending is ignored without error.
                    val awaiting = pending[messageId] ?: return true
                    // The acknowledgment must come from the pending peer and echo the id of the
                    // frame that carried the message.
                    if (awaiting.peer != active.id || awaiting.frame != message.getString("correlation_id")) return false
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
                    // This is a fixed window. The count resets 60 s after the window start, so a
                    // ninth notice within the window is rejected.
                    if (now - session.routeWindow >= 60_000) { session.routeWindow = now; session.routeCount = 0 }
                    if (++session.routeCount > 8) return false
                    reminders.receive(active.id, active.fingerprint, ReminderProtocol.decode(bytes))
                }
                "PING" -> {
                    val rawPing = bytes.toString(Charsets.UTF_8)
                    // The ping_id digits are taken from the raw text and echoed back unchanged.
                    // They must fit an unsigned 64-bit value, so 18446744073709551615 is accepted.
                    val id = Regex("\\\"ping_id\\\"\\s*:\\s*([0-9]+)").find(rawPing)?.groupValues?.get(1)?.takeIf { it.toULongOrNull() != null } ?: return false
                    // A PING must have exactly the keys major, type and ping_id, with major equal
                    // to 2.
                    if (message.opt("major") != 2 || message.keys().asSequence().toSet() != setOf("major", "type", "ping_id")) return false
                    session.enqueue(("{\"major\":2,\"type\":\"PONG\",\"ping_id\":$id}").toByteArray(Charsets.UTF_8))
                }
                "PONG" -> {
                    val rawPing = bytes.toString(Charsets.UTF_8)
                    if (Regex("\\\"ping_id\\\"\\s*:\\s*([0-9]+)").find(rawPing)?.groupValues?.get(1)?.takeIf { it.toULongOrNull() != null } == null || message.opt("major") != 2 || message.keys().asSequence().toSet() != setOf("major", "type", "ping_id")) return false
                }
                else -> return getTransferEngine().control(active.id, bytes, message)
            }
            true
        } catch (_: Exception) { false }
    }

    companion object {
        @Volatile
        private var current: AppRuntime? = null

        fun obtain(context: Context): AppRuntime = synchronized(AppRuntime::class.java) {
            // A closing runtime is replaced instead of being handed out again.
            val runtime = current?.takeUnless { it.closing } ?: AppRuntime(context).also { current = it }
            // Every obtain call advances the generation, including when it returns an existing
            // runtime.
            runtime.ownerGeneration++
            runtime
        }
    }
}
