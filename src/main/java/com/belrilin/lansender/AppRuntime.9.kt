package com.belrilin.lansender

import android.content.Context
import android.os.SystemClock
import java.net.ServerSocket
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppRuntime(context: Context) {
  companion object {
    @Volatile
    private var current: AppRuntime? = null

    /**
     * A closing instance is never handed out again; a new one replaces it. Every call counts one
     * more owner through ownerGeneration, on reuse too.
     */
    fun obtain(context: Context): AppRuntime = synchronized(AppRuntime::class.java) {
      val existing = current?.takeUnless { it.closing }
      val next = existing ?: AppRuntime(context).also { current = it }
      next.ownerGeneration += 1
      next
    }
  }

  private lateinit var history: ConversationHistoryStore
  private var historyClosed = false
  private var server: ServerSocket? = null
  private lateinit var store: IdentityStore
  private val app = context.applicationContext
  private val reminders = AndroidReminders(app)
  private val reminding = mutableSetOf<String>()
  private val events = Executors.newSingleThreadScheduledExecutor { task ->
    Thread(task, "LANShareEvents").apply { isDaemon = true }
  }
  private val io = ThreadPoolExecutor(
    1,
    Tunables.IO_WORKERS,
    30L,
    TimeUnit.SECONDS,
    LinkedBlockingQueue(),
    ThreadFactory { task -> Thread(task, "LANShareIO").apply { isDaemon = true } },
  )

  val state: StateFlow<AppState> = MutableStateFlow(AppState())

  @Volatile private var generation = 0L
  private val sessions = mutableMapOf<String, Session>()
  private val connecting = mutableSetOf<String>()
  private val clearingPeers = mutableSetOf<String>()
  private val preparations = mutableMapOf<String, AtomicBoolean>()
  private val validatingAttachments = mutableSetOf<String>()

  private fun prepareAndSend(peerId: String, items: List<PendingAttachment>) {
    // Without a pinned fingerprint nothing is prepared and the error is "connection".
    val expected = runCatching { store.trustedFingerprint(peerId) }.getOrNull() ?: run {
      update { it.copy(error = "connection") }
      return
    }
    val cancellation = AtomicBoolean(false)
    // A later send to the same peer replaces this flag, so results from the older one are
    // recognised by identity and dropped.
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
      // The result is applied on the events thread, where preparations and the state checks are
      // read.
      events.execute {
        val durable = batch
        if (
          preparations[peerId] === cancellation &&
          !cancellation.get() &&
          this.generation == generation
        ) {
          if (durable != null) {
            var enqueued = false
            try {
              // The key and peer are checked again because the peer may have been blocked or
              // re-keyed while files were prepared. A failure here is reported as "storage".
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
              // The same state goes to history and to the published state, so both drop the peer's
              // pending attachments together.
              val queued = state.value.copy(pendingAttachments = state.value.pendingAttachments - peerId)
              history.enqueueAttachment(record, durable, expected, queued)
              enqueued = true
              // Previews are deleted only once the batch is in history.
              items.mapNotNull { it.previewPath }.forEach(::deletePreview)
              publishQueuedTransfer(record, queued)
              sendText(peerId)
              serviceAttachmentOutbox()
            } catch (_: Exception) {
              // Once the batch is queued in history its files stay for the outbox.
              if (!enqueued) runCatching { DurableAttachments.remove(app, durable) }
              error = "storage"
            }
          }
        } else {
          // A cancelled, superseded or stale batch leaves no durable files behind.
          durable?.let { runCatching { DurableAttachments.remove(app, it) } }
        }
        // Only the newest preparation for this peer clears its preparing flag and sets the error.
        if (preparations[peerId] === cancellation) {
          preparations.remove(peerId)
          update { it.copy(
            error = error,
            preparingPeers = it.preparingPeers - peerId,
          ) }
        }
      }
    }
    } catch (_: RejectedExecutionException) {
      // The task never ran, so its marker is undone here.
      preparations.remove(peerId)
      update { it.copy(error = "send", preparingPeers = it.preparingPeers - peerId) }
    }
  }

  private fun publishQueuedTransfer(
    record: TransferRecord,
    base: AppState = state.value,
  ) {
    // The result is built from base, so the caller's pending changes are published together with the transfer.
    if (!update {
      // A record with the same id and peer is replaced, not duplicated, and the list stays ordered
      // by creation time.
      base.copy(transfers = (base.transfers.filterNot { it.id == record.id && it.peerId == record.peerId } + record).sortedBy { it.createdAt })
    }) {
      throw LocalHistoryWriteFailure()
    }
  }

  private fun queuedTransferUpdate(transfer: TransferRecord): TransferRecord {
    // Incoming transfers and peers being cleared have no outbox entry to move.
    if (!transfer.outgoing || transfer.peerId in clearingPeers) return transfer
    val durable = history.attachmentOutbox(transfer.peerId, transfer.id).firstOrNull() ?: return transfer
    val replacement = when (transfer.status) {
      TransferStatus.COMPLETED -> OutboxState.DELIVERED to transfer
      TransferStatus.CANCELLED, TransferStatus.REJECTED -> OutboxState.CANCELLED to transfer
      TransferStatus.FAILED -> if (transfer.errorCode == "connection") {
        // A dropped connection leaves delivery unknown, so the transfer goes back to the queue.
        OutboxState.UNCERTAIN to transfer.copy(status = TransferStatus.QUEUED, errorCode = null)
      } else {
        // Any other failure needs the user's attention instead of a retry.
        OutboxState.ATTENTION to transfer.copy(status = TransferStatus.UNCONFIRMED)
      }
      else -> return transfer
    }
    if (!history.transitionAttachment(durable, replacement.first, replacement.second)) {
      throw LocalHistoryWriteFailure()
    }
    return replacement.second
  }

  private fun serviceAttachmentOutbox() {
    if (server == null || !::history.isInitialized || historyClosed) return
    val durable = history.attachmentOutbox()
    // At most one batch per peer is in flight. Peers with an entry sending or being validated
    // count as busy from the start.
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
        // Adding the id first keeps one reminder per entry. Its removal runs on the events thread
        // like the other set updates.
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
      if (entry.state == OutboxState.UNCERTAIN) {
        // An interrupted send is not resent automatically.
        if (history.transitionAttachment(entry, OutboxState.ATTENTION)) {
          publishQueuedTransfer(entry.transfer.copy(status = TransferStatus.UNCONFIRMED))
        }
        return@forEach
      }
      // Adding the id marks it as being validated, so a later pass cannot dispatch the same entry
      // twice.
      if (session.peer?.fingerprint != entry.fingerprint || !busy.add(peer.id) || !validatingAttachments.add(id)) return@forEach
      val epoch = generation
      try {
        io.execute { sendAttachmentBatch(entry, epoch, id, peer, session) }
      } catch (_: RejectedExecutionException) {
        // The entry is released so a later pass can retry it.
        validatingAttachments.remove(id)
        update { it.copy(error = "send") }
      }
    }
  }
}
