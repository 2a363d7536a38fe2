package com.belrilin.lansender

import android.content.Context
import android.os.SystemClock
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class AppRuntime(context: Context) {
    private var closing = false
    private lateinit var history: ConversationHistoryStore
    private var historyClosed = false
    private var server: ServerSocket? = null
    private lateinit var store: IdentityStore
    private var visible = false
    private val reminders: AndroidReminders
    private val reminding = mutableSetOf<String>()
    private val events: ScheduledExecutorService
    private val state: StateFlow<AppState>
    private val sessions = mutableMapOf<String, Session>()
    private val connecting = mutableSetOf<String>()

    private val pending = mutableMapOf<String, Awaiting>()
    private val preparations = mutableMapOf<String, AtomicBoolean>()

    companion object {
        @Volatile private var current: AppRuntime? = null

        // Reuses the live runtime unless it is shutting down; every caller counts as a new owner.
        fun obtain(context: Context): AppRuntime =
            synchronized(AppRuntime::class.java) {
                var runtime = current
                if (runtime == null || runtime.closing) {
                    runtime = AppRuntime(context)
                    current = runtime
                }
                runtime.ownerGeneration++
                runtime
            }

        // A reminder is allowed only while the runtime is open, the peer is known, unblocked, has
        // an unchanged identity and the same fingerprint, and has no live session. Its entry must
        // also still be queued with the same epoch and not in ATTENTION.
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
            return runtime.history.outbox(peer.id, namespace).any {
                it.epoch == entry.epoch && it.fingerprint == entry.fingerprint &&
                    it.state != OutboxState.ATTENTION
            }
        }

        // The set is changed only on the events thread, and the change is skipped once that
        // executor is shut down.
        private fun clearReminding(runtime: AppRuntime, id: String) {
            if (!runtime.events.isShutdown) {
                runtime.events.execute { runtime.reminding.remove(id) }
            }
        }
    }
    fun refreshReminders() {
        // The listener is registered before refresh so the first availability result also reaches
        // the state.
        reminders.setChanged {
            if (!events.isShutdown) events.execute {
                update {
                    it.copy(
                        remindersAvailable = reminders.availability.ordinal,
                        remindersEnabled = reminders.enabled()
                    )
                }
                sessions.values.toList().forEach(::advertiseReminder)
            }
        }
        reminders.refresh()
    }

    fun setRemindersEnabled(value: Boolean) = reminders.setEnabled(value)

    private fun advertiseReminder(session: Session) {
        val peer = session.peer ?: return
        if (!session.notifyRoutes) return
        // The grant may arrive later, so the session and peer checks are repeated on the events
        // thread before sending.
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

    fun openReminder(route: String) {
        reminders.resolve(route) { peerId ->
            if (peerId != null && !events.isShutdown) events.execute {
                if (!restoreLocalState()) {
                    return@execute
                }
                val peer = state.value.peers.firstOrNull { it.id == peerId && !it.blocked && !it.identityChanged }
                    ?: return@execute
                update { it.copy(launchPeerId = peer.id) }
                // Dials only while visible with the server running, and never when a connection is
                // already pending or open.
                if (visible && server != null && peerId !in connecting && peerId !in sessions) {
                    dial(peer)
                }
            }
        }
    }

    fun reminderOpened() {
        if (!events.isShutdown) events.execute { update { it.copy(launchPeerId = null) } }
    }
    fun cancelQueuedMessage(messageId: String) {
        if (events.isShutdown) return
        events.execute {
            try {
                val result = history.outbox(null, messageId).firstOrNull()
                // The pending entry is dropped only when the state change actually happened.
                if (result != null && transitionOutbox(result, OutboxState.CANCELLED)) {
                    pending.remove(messageId)
                    serviceOutbox()
                }
            } catch (_: Exception) {
                update { it.copy(error = "storage") }
            }
        }
    }
    fun retryMessage(messageId: String) = events.execute {
        try {
            val result = history.outbox(null, messageId).firstOrNull()
            if (result != null) {
                // Queued entries are retried only from ATTENTION, and only while the stored
                // trusted fingerprint still matches.
                if (result.state != OutboxState.ATTENTION || store.trustedFingerprint(result.message.peerId) != result.fingerprint) return@execute
                if (transitionOutbox(result, OutboxState.WAITING)) serviceOutbox()
                // A queued entry never falls through to the direct resend below, even when the
                // transition fails.
                return@execute
            }
        } catch (_: Exception) {
            update { it.copy(error = "storage") }
            return@execute
        }
        val message = state.value.messages.firstOrNull { it.id == messageId && it.outgoing && it.delivery == DeliveryState.FAILED } ?: return@execute
        val peer = state.value.peers.firstOrNull { it.id == message.peerId && !it.blocked && !it.identityChanged } ?: return@execute
        val session = sessions[peer.id] ?: run {
            if (peer.id !in connecting) dial(peer)
            update { it.copy(error = "connection") }
            return@execute
        }
        // The existing frame id is reused so the peer sees a retry as the same frame.
        val frame = message.frameId ?: UUID.randomUUID().toString()
        // No more than 128 sends may await acknowledgement at once.
        if (pending.size >= 128) {
            update { it.copy(error = "send") }
            return@execute
        }
        // If the SENDING state cannot be stored, the row goes back to FAILED and nothing is sent.
        if (!update { current -> current.copy(messages = current.messages.map { row -> if (row.id == message.id && row.peerId == peer.id) row.copy(delivery = DeliveryState.SENDING, frameId = frame) else row }, error = null) }) {
            update {
                it.copy(
                    error = "storage",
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
            // The wait is recorded only after the send succeeds. The deadline uses monotonic time,
            // for example 5000 ms gives 15000.
            pending[message.id] = Awaiting(peer.id, frame, SystemClock.elapsedRealtime() + 10_000)
        } catch (_: Exception) {
            update {
                it.copy(
                    error = "send",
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
        // Existing items come first, duplicate ids keep the first copy, and the list is capped at
        // 128. For example, 120 existing plus 10 new keeps 8 of the new ones.
        val merged = ((state.value.pendingAttachments[peerId].orEmpty() + items)
            .distinctBy { it.id }).take(128)
        // Previews of new items cut by the cap are deleted.
        items.filter { candidate -> merged.none { it.id == candidate.id } }
            .mapNotNull { it.previewPath }
            .forEach(::deletePreview)
        update { it.copy(pendingAttachments = it.pendingAttachments + (peerId to merged)) }
    }

}
