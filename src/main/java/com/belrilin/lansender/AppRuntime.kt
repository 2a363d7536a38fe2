package com.belrilin.lansender

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import java.io.File
import java.net.MulticastSocket
import java.net.ServerSocket
import java.time.format.DateTimeFormatterBuilder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.Semaphore
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppRuntime(context: Context) {
    companion object {
        @Volatile
        private var current: AppRuntime? = null

        // Hands out the shared runtime; one that is shutting down is replaced by a fresh one.
        fun obtain(context: Context): AppRuntime =
            synchronized(AppRuntime::class.java) {
                // A runtime that is closing is never handed out again. Each call bumps
                // ownerGeneration on whichever runtime it returns.
                val runtime = current?.takeUnless { it.closing } ?: AppRuntime(context).also { current = it }
                runtime.ownerGeneration++
                runtime
            }
    }

    private var closing = false
    private var discovery: MulticastSocket? = null
    private var displayPeer: String? = null
    private var disposeWhenIdle = false
    @Volatile private var generation = 0L
    private lateinit var history: ConversationHistoryStore
    private var historyClosed = false
    private var historySave: ScheduledFuture<*>? = null
    private lateinit var identity: LocalIdentity
    private var loadingHistory = false
    private var multicastLock: WifiManager.MulticastLock? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var networkRefresh: ScheduledFuture<*>? = null
    private var ownerGeneration = 0L
    private var recoveredStorage = false
    private var sequence = 0L
    private var server: ServerSocket? = null
    private var serviceRunning = false
    private lateinit var store: IdentityStore
    private var ticker: ScheduledFuture<*>? = null
    private var visible = false

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    private val reminders = AndroidReminders.get(app)
    private val reminding = mutableSetOf<String>()
    /**
     * The set returned by getStringSet is copied before it is changed. The default keeps the !!
     * from throwing.
     */
    private val blockedPeers = prefs.getStringSet("blocked-peers", emptySet())!!.toMutableSet()
    private val events = Executors.newSingleThreadScheduledExecutor()
    /**
     * No queue: at most 20 tasks run at once, and one more is rejected with
     * RejectedExecutionException instead of waiting. Idle threads end after 30 seconds.
     */
    private val io = ThreadPoolExecutor(0, 20, 30L, TimeUnit.SECONDS, SynchronousQueue(), ThreadPoolExecutor.AbortPolicy())

    private val mutable = MutableStateFlow(
        AppState(
            name = prefs.getString("name", Build.MODEL)?.take(64) ?: "Android",
            theme = runCatching { ThemePreference.valueOf(prefs.getString("theme", "SYSTEM")!!) }.getOrDefault(ThemePreference.SYSTEM),
            language = prefs.getString("language", "system") ?: "system",
        ),
    )
    val state: StateFlow<AppState> = mutable
    private var interfaceSignature = ""
    private var nonce = ""
    private val sessions = mutableMapOf<String, Session>()
    private val allSessions = ConcurrentHashMap.newKeySet<Session>()
    private val connecting = mutableSetOf<String>()
    private val dirtyMessages = LinkedHashMap<String, ChatMessage>()
    private val dirtyTransfers = LinkedHashMap<String, TransferRecord>()
    private val clearingPeers = mutableSetOf<String>()
    private val discoveryBudget = Semaphore(64)
    private val pending = mutableMapOf<String, Awaiting>()
    private val codes = ConcurrentHashMap<String, String>()
    private val preparations = mutableMapOf<String, AtomicBoolean>()
    private val validatingAttachments = mutableSetOf<String>()
    private val transferEngine: TransferEngine by lazy {
        TransferEngine(
            app,
            { identity.id },
            { sessions[it]?.transcriptId() },
            { peer, headers, onFlushed ->
                val session = sessions[peer] ?: error("Disconnected")
                session.sendMany(headers, onFlushed)
            },
            { peer, id, producer -> openData(peer, id, producer) },
            { original ->
                val record = queuedTransferUpdate(original)
                // Records of peers being cleared are not put back into the state.
                val saved = record.peerId in clearingPeers || update { s ->
                    s.copy(
                        transfers = (s.transfers.filterNot { it.id == record.id && it.peerId == record.peerId } + record)
                            .sortedBy { it.createdAt },
                    )
                }
                syncTransferService()
                // A failed state update is raised to the engine as LocalHistoryWriteFailure, but
                // only after the transfer service has been synced.
                if (!saved) throw LocalHistoryWriteFailure()
            },
            { work, done ->
                io.execute {
                    val result = work()
                    // The result is handed back on the single events thread, so done runs in order
                    // with other state changes.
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
     * Takes the same class lock as obtain, so every claim and every obtain gets a distinct,
     * increasing number.
     */
    internal fun claimActivityOwner(): Long =
        synchronized(AppRuntime::class.java) { ++ownerGeneration }

    /**
     * The peer id is part of the key because the same message id can appear under different peers,
     * e.g. "message:p1:42" and "message:p2:42".
     */
    private fun messageKey(m: ChatMessage): String = "message:${m.peerId}:${m.id}"

    private fun transferKey(t: TransferRecord): String = "transfer:${t.peerId}:${t.id}"

    // Writes all pending message and transfer changes in one batch.
    private fun flushRecords(): Map<String, Long> {
        val saved = history.saveRecords(dirtyMessages.values.toList(), dirtyTransfers.values.toList())
        dirtyMessages.clear()
        dirtyTransfers.clear()
        return saved
    }
}
