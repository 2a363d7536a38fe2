package com.belrilin.lansender

import android.annotation.SuppressLint
import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets
import kotlinx.coroutines.flow.StateFlow

@SuppressLint("StaticFieldLeak")
class AppRuntime(context: Context) {

    @Volatile
    private var generation = 0L
    private lateinit var history: ConversationHistoryStore
    private lateinit var store: IdentityStore
    private val app = context.applicationContext
    private val events: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "LAN-Sender-Events").apply { isDaemon = true }
    }
    private val io: ThreadPoolExecutor
    val state: StateFlow<AppState>
    private val preparations: MutableMap<String, AtomicBoolean>
    private val timestamp: DateTimeFormatter

    companion object {
        @Volatile
        private var current: AppRuntime? = null

        // Reuses the live runtime unless it is closing; every caller counts as a new owner.
        fun obtain(context: Context): AppRuntime = synchronized(AppRuntime::class.java) {
            val runtime = current?.takeUnless { it.closing } ?: AppRuntime(context).also { current = it }
            runtime.ownerGeneration++
            runtime
        }
    }

    fun removeAttachment(peerId: String, id: String) = events.execute {
        // Attachments stay unchanged while a preparation for this peer is running.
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

    fun acceptTransfer(id: String) = events.execute {
        val peer = state.value.transfers.firstOrNull { it.id == id }?.peerId
            ?.let { wanted -> state.value.peers.firstOrNull { it.id == wanted } }
        // An unknown, blocked or identity-changed peer's transfer is neither accepted nor rejected
        // here.
        if (peer != null && !peer.blocked && !peer.identityChanged) {
            transferEngine.accept(id)
        }
    }

    fun rejectTransfer(id: String) = events.execute { transferEngine.reject(id) }

    fun cancelTransfer(id: String) = events.execute {
        try {
            val entry = history.attachmentOutbox(transferId = id).firstOrNull()
            if (entry != null) {
                // If the transition is refused, the entry is left as it is and the engine is not
                // told to cancel.
                if (!history.transitionAttachment(entry, OutboxState.CANCELLED)) return@execute
                transferEngine.cancel(id)
                publishQueuedTransfer(entry.transfer.copy(status = TransferStatus.CANCELLED))
                DurableAttachments.remove(app, entry.batch)
            } else {
                transferEngine.cancel(id)
            }
        } catch (_: Exception) {
            update { it.copy(storageError = "storage") }
        }
    }

    fun retryQueuedTransfer(id: String) = events.execute {
        try {
            val entry = history.attachmentOutbox(transferId = id).firstOrNull()
            if (entry == null || entry.state != OutboxState.ATTENTION) return@execute
            // A queued transfer is retried only while the peer's trusted fingerprint matches the
            // one it was queued with.
            if (store.trustedFingerprint(entry.transfer.peerId) != entry.fingerprint) return@execute
            if (history.transitionAttachment(entry, OutboxState.WAITING)) {
                publishQueuedTransfer(entry.transfer.copy(status = TransferStatus.QUEUED))
                serviceAttachmentOutbox()
            }
        } catch (_: Exception) {
            update { it.copy(storageError = "storage") }
        }
    }

    fun sendTextFile(peerId: String, text: String, replacingId: String? = null) =
        events.execute {
            val peer = state.value.peers.firstOrNull { it.id == peerId } ?: return@execute
            val fingerprint = store.trustedFingerprint(peerId) ?: return@execute
            if (text.isEmpty() || peer.blocked || peer.identityChanged ||
                peer.fingerprint != fingerprint || peerId in preparations
            ) return@execute
            val cancelled = AtomicBoolean(false)
            // While this entry exists, further sends and attachment removals for the peer are
            // refused.
            preparations[peerId] = cancelled
            val generation = this@AppRuntime.generation
            update { it.copy(preparingPeers = it.preparingPeers + peerId) }
            io.execute {
                var error: String? = null
                val batchId = UUID.randomUUID().toString()
                val root = File(app.cacheDir, "outgoing-batches/$batchId")
                val prepared = try {
                    // The batch id is a fresh UUID, so false here means the directory could not be
                    // created.
                    check(root.mkdirs())
                    val content = File(root, "content-0.bin")
                    // Size counts UTF-8 bytes, not characters: "héllo" gives 6 bytes.
                    val bytes = text.toByteArray(Charsets.UTF_8)
                    content.outputStream().use { output ->
                        output.write(bytes)
                        // Forces the bytes to disk before the batch is promoted and enqueued.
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
                    // Partial output is removed. The error is reported later from the events
                    // thread.
                    root.deleteRecursively()
                    error = "attachment_access"
                    null
                }
                // Checks and history writes go back onto the single events thread, so they are
                // ordered with the other commands. All preparations reads and writes shown here
                // run on that thread.
                events.execute {
                    if (prepared != null) {
                        var stage = 0
                        try {
                            // The preparation is dropped if it was cancelled or generation changed
                            // while the file was written on the io pool.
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
                            // The draft is cleared only for a fresh send whose text still matches
                            // the draft. If the draft was edited meanwhile, it is kept.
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
                                history.outbox(peerId = peerId, messageId = old).firstOrNull()
                                    ?.let { transitionOutbox(it, OutboxState.CANCELLED) }
                            }
                            serviceAttachmentOutbox()
                        } catch (_: Exception) {
                            // Stage 0 means a check or enqueue step failed before history held the
                            // batch, so its files are removed. Stage 3 means history already
                            // records the batch, so the files are kept for the outbox.
                            if (stage in 0..2) {
                                runCatching { DurableAttachments.remove(app, prepared) }
                            }
                            error = "storage"
                        }
                    }
                    // Identity comparison means only the preparation that still owns this peer's
                    // slot clears it and reports its result.
                    if (preparations[peerId] === cancelled) {
                        preparations.remove(peerId)
                        // On success error is still null, which clears any earlier storageError.
                        update { it.copy(storageError = error, preparingPeers = it.preparingPeers - peerId) }
                    }
                }
            }
        }

}
