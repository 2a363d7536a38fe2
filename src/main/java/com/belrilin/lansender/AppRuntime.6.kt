package com.belrilin.lansender

import java.net.ServerSocket
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part 6 of 15 of the AppRuntime class. It handles the outbox: re-sending
// queued messages and attachments, moving them between states, and handling reminders.
// Members used here and declared in other parts:
// val state: StateFlow<AppState>
// fun messageKey(m: ChatMessage): String
// fun transferKey(t: TransferRecord): String
// private fun boundDisplay(s: AppState): AppState
// private fun update(block: (AppState) -> AppState): Boolean
// private fun dial(peer: Peer)
// private fun serviceAttachmentOutbox()
// private fun envelope(type: String, id: String): JSONObject
// private fun reminderCheck(entry: OutboxEntry, s: String): Boolean
// private fun clearReminder(s: String)
// private class Awaiting
// private inner class Session
class AppRuntime {
    private lateinit var history: ConversationHistoryStore
    private var historyClosed = false
    private var loadingHistory = false
    private var server: ServerSocket? = null
    private lateinit var store: IdentityStore
    private val reminders: AndroidReminders
    private val reminding = mutableSetOf<String>()
    private val events: ScheduledExecutorService
    private val mutable: MutableStateFlow<AppState>
    private val sessions = mutableMapOf<String, Session>()
    private val connecting = mutableSetOf<String>()
    private val dirtyMessages = linkedMapOf<String, ChatMessage>()
    private val pending = mutableMapOf<String, Awaiting>()
    private val timestamp: DateTimeFormatter

    private fun withTextTooLarge(state: AppState) = state.copy(error = "text_too_large")
    private fun withStorageError(state: AppState) = state.copy(error = "storage")
    private fun withConnectionError(state: AppState) = state.copy(error = "connection")
    private fun withIdentityChanged(state: AppState) = state.copy(error = "identity_changed")
    private fun withSendError(state: AppState) = state.copy(error = "send")

    private fun publishOutboxMessage(entry: OutboxEntry, to: OutboxState, base: AppState = state.value) {
        val previous = loadingHistory
        // update runs with loadingHistory set; the previous value is restored rather than cleared,
        // so nested calls keep the outer flag.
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
                // Ids are matched together with peerId, so a stored row replaces only the same
                // peer's message.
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
                    eligiblePeerIds = eligible))
            }
        } finally { loadingHistory = previous }
    }

    private fun transitionOutbox(entry: OutboxEntry, to: OutboxState,
                                 retryAt: Long = 0L, reason: String? = null): Boolean {
        // If the store rejects the transition, displayed state is left untouched.
        if (!history.transition(entry, to, retryAt, reason)) return false
        // A null reason clears any earlier error on the message.
        val revised = entry.copy(message = entry.message.copy(error = reason))
        publishOutboxMessage(revised, to)
        return true
    }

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

    private fun serviceOutbox() {
        if (server == null || !::history.isInitialized || historyClosed) return
        try {
            refreshOutbox()
            val trusted = store.trustedFingerprints()
            for (entry in history.outbox(dueOnly = true)) {
                val peer = state.value.peers.firstOrNull { it.id == entry.message.peerId } ?: continue
                if (peer.blocked || peer.identityChanged) continue
                // Both the stored trust and the peer's current fingerprint must equal the
                // fingerprint recorded when queued; a mismatch parks the entry in ATTENTION once.
                if (trusted[peer.id] != entry.fingerprint || peer.fingerprint != entry.fingerprint) {
                    if (entry.state != OutboxState.ATTENTION) transitionOutbox(entry, OutboxState.ATTENTION)
                    continue
                }
                // SENDING is already in flight and ATTENTION waits for the user.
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
                if (TextPolicy.requiresLongText(entry.message.text) && !live.longText) {
                    transitionOutbox(entry, OutboxState.ATTENTION, reason = "legacy_text")
                    update { it.copy(error = "legacy_text") }
                    continue
                }
                // An UNCERTAIN entry may already have arrived, so it is resent only over a session
                // with durable acknowledgments; otherwise it waits in ATTENTION.
                if (entry.state == OutboxState.UNCERTAIN && !live.durableAcknowledgments) {
                    transitionOutbox(entry, OutboxState.ATTENTION)
                    continue
                }
                // At most 128 sends await acknowledgment, and nothing is sent unless the store
                // accepted the SENDING transition.
                if (pending.size >= 128 || !transitionOutbox(entry, OutboxState.SENDING)) continue
                val frame = entry.message.frameId!!
                // The acknowledgment deadline is 10 s on the monotonic clock.
                pending[entry.message.id] = Awaiting(peer.id, frame, android.os.SystemClock.elapsedRealtime() + 10_000)
                // A failed send moves every SENDING entry of this peer to UNCERTAIN and drops the
                // session.
                try { sendChat(live, entry.message, frame) } catch (_: Exception) {
                    interruptOutbox(peer.id); live.close()
                }
            }
            serviceAttachmentOutbox()
        } catch (_: Exception) { mutable.value = withStorageError(mutable.value) }
    }

    private fun sendChat(session: Session, message: ChatMessage, frame: String) {
        val envelope = envelope("CHAT", frame).put("message_id", message.id)
            .put("timestamp", timestamp.format(Instant.ofEpochMilli(message.timestamp)))
        if (TextPolicy.requiresLongText(message.text)) {
            // Callers reject long text when the session lacks longText, so this only guards that
            // rule.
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
        // one reminder until clearReminder.
        if (!reminding.add(id)) return
        reminders.remind(entry.message.peerId, entry.fingerprint, id, entry.epoch,
            kind = "message",
            check = {
                try {
                    // Runs the check on the events executor and waits at most 2 s; a timeout or
                    // any failure counts as false.
                    events.submit<Boolean> { reminderCheck(entry, id) }
                        .get(2, TimeUnit.SECONDS)
                } catch (_: Exception) { false }
            },
            onDone = { clearReminder(id) })
    }
}
