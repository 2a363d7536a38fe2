package com.belrilin.lansender

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.ServerSocket
import java.net.SocketAddress
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.StateFlow

class AppRuntime(context: Context) {
    companion object {
        // Reuses the live runtime unless it is shutting down, and hands out a new owner token.
        fun obtain(context: Context): AppRuntime = synchronized(AppRuntime::class.java) {
            val runtime = current?.takeUnless { it.closing } ?: AppRuntime(context).also { current = it }
            // Each obtain makes earlier tokens stale, so a stop or close from an older owner is
            // ignored.
            runtime.ownerGeneration++
            runtime
        }
    }

    private val app = context.applicationContext
    private val events: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Above 2 threads, more start only once 64 tasks are queued; past 32 threads and a full queue,
     * execute throws.
     */
    private val io = ThreadPoolExecutor(2, 32, 15L, TimeUnit.SECONDS, LinkedBlockingQueue(64), ThreadPoolExecutor.AbortPolicy())
    private val discoveryBudget = Semaphore(128)
    private lateinit var store: IdentityStore
    private lateinit var history: ConversationHistoryStore
    private var loadingHistory = false
    @Volatile private var generation = 0L
    private var ownerGeneration = 0L
    private var closing = false
    private var identity: LocalIdentity? = null
    private var server: ServerSocket? = null
    private var discovery: MulticastSocket? = null
    private var ticker: ScheduledFuture<*>? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var networkRefresh: ScheduledFuture<*>? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var interfaceSignature: String? = null
    private var nonce: String? = null
    private var visible = false
    private var recoveredStorage = false
    private lateinit var state: StateFlow<AppState>
    private lateinit var blockedPeers: Set<String>

    private fun restoreLocalState(): Boolean {
        if (identity == null) {
            var localIdentity: LocalIdentity? = null
            var createdHistory: ConversationHistoryStore? = null
            try {
                val created = IdentityStore(app)
                localIdentity = created.loadIdentity()
                loadingHistory = true
                try {
                    createdHistory = ConversationHistoryStore(app, created)
                    createdHistory.migrateLegacy(created.loadHistory(), state.value)
                    createdHistory.recoverOutbox()
                    createdHistory.recoverInterrupted()
                    val settings = createdHistory.loadSettings(state.value)
                    val page = createdHistory.page(limit = 200)
                    val persisted = settings.copy(
                        identityId = localIdentity.id,
                        messages = page.messages,
                        peerIds = createdHistory.peerIds(),
                        transfers = page.transfers,
                        conversationOrder = page.order,
                    )
                    // Fields are set only after every load step succeeded, so a failure leaves
                    // identity null and the next call retries.
                    store = created
                    history = createdHistory
                    identity = localIdentity
                    update { it.copy(
                        localLabel = persisted.localLabel,
                        localDeviceId = persisted.localDeviceId,
                        localDeviceType = persisted.localDeviceType,
                        identityId = persisted.identityId,
                        conversationOrder = persisted.conversationOrder,
                        lastViewedAtByPeer = persisted.lastViewedAtByPeer,
                        messages = persisted.messages,
                        peerIds = persisted.peerIds,
                        transfers = persisted.transfers,
                        storageError = null,
                    ) }
                    refreshOutbox()
                } finally {
                    loadingHistory = false
                }
                // Apply the user's block list to the peers already known.
                update { it.copy(peers = it.peers.map { peer -> peer.copy(blocked = peer.id in blockedPeers) }) }
            } catch (_: Exception) {
                // Releases the partly opened history and zeroes the loaded secret before reporting
                // failure.
                createdHistory?.close()
                localIdentity?.secret?.fill(0)
                // "identity" means loadIdentity itself failed; any later failure reports
                // "storage".
                update { it.copy(network = NetworkState.FAILED, storageError = if (localIdentity == null) "identity" else "storage") }
                return false
            }
        }
        // Runs once per runtime; files of batches still in the outbox are kept.
        if (!recoveredStorage) try {
            DurableAttachments.reclaim(app, history.attachmentOutbox().map { it.batch.id }.toSet())
            reclaimInterruptedStaging(app)
            recoveredStorage = true
        } catch (_: Exception) {
            update { it.copy(network = NetworkState.FAILED, storageError = "storage") }
            return false
        }
        return true
    }

    private fun openNetwork(): Unit {
        try {
            watchNetwork()
            // Workers started below stop once the generation moves on.
            val gen = ++generation
            val bytes = ByteArray(32); SecureRandom().nextBytes(bytes); nonce = bytes.hex()
            val tcp = ServerSocket().also { it.reuseAddress = true; it.bind(InetSocketAddress("0.0.0.0", 0), 16) }
            server = tcp
            // Created unbound so reuseAddress is set before bind; TTL 1 keeps multicast on the
            // local link.
            val udp = MulticastSocket(null as SocketAddress?).also { it.reuseAddress = true; it.broadcast = true; it.bind(InetSocketAddress(53317)); it.timeToLive = 1 }
            discovery = udp
            // No usable interface throws here and ends in the FAILED state.
            val selected = interfaces().also { check(it.isNotEmpty()) }
            // A join failing on one interface does not stop discovery on the others.
            selected.forEach { runCatching { udp.joinGroup(InetSocketAddress("239.255.53.17", 53317), it) } }
            val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Not reference-counted, so one release frees it however often it was acquired.
            multicastLock = wifi.createMulticastLock("LanSender discovery").apply { setReferenceCounted(false); acquire() }
            // Accept errors after the socket is closed or the generation changes are expected and
            // not reported.
            io.execute { while (generation == gen && !tcp.isClosed) try { tcp.accept().also { it.soTimeout = 1000; it.tcpNoDelay = true }.let { s -> launch(s, false, null, gen) } } catch (_: Exception) { if (generation == gen && !tcp.isClosed) events.execute { update { it.copy(storageError = "network") } } } }
            io.execute { val bytes = ByteArray(8193); while (generation == gen && !udp.isClosed) try {
                // The buffer is one byte over the 8192 limit, so a longer datagram is truncated to
                // 8193 bytes and dropped here.
                val packet = DatagramPacket(bytes, bytes.size); udp.receive(packet); if (packet.length > 8192 || packet.address !is Inet4Address) continue
                // The buffer is reused by the next receive, so the payload is copied before it
                // leaves this thread.
                val copied = packet.data.copyOfRange(0, packet.length); val source = packet.address.hostAddress ?: continue
                // Bounds the number of datagrams waiting for the event thread.
                if (!discoveryBudget.tryAcquire()) continue
                // The permit is returned even if observe throws or the generation has moved on.
                events.execute { try { if (generation == gen) observe(copied, source) } finally { discoveryBudget.release() } }
            } catch (_: Exception) { if (generation != gen || udp.isClosed) return@execute } }
            ticker = events.scheduleAtFixedRate({ if (generation == gen) tick() }, 0, 3, TimeUnit.SECONDS)
            update { it.copy(network = NetworkState.DISCOVERING) }
        } catch (_: SecurityException) { stopInternal(); update { it.copy(network = NetworkState.PERMISSION_REQUIRED) } }
           catch (_: Exception) { stopInternal(keepNetworkWatch = true); update { it.copy(network = NetworkState.FAILED, storageError = "network") } }
    }

    /**
     * Sorted, so a change in interface order alone does not look like a new network; any error
     * yields an empty signature.
     */
    private fun currentInterfaceSignature(): String = runCatching {
        interfaces().flatMap { network ->
            network.inetAddresses.toList().filterIsInstance<java.net.Inet4Address>()
                .map { "${network.name}:${it.hostAddress}" }
        }.sorted().joinToString("|")
    }.getOrDefault("")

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

    private fun scheduleNetworkRefresh() {
        // runCatching absorbs the rejection if the executor shuts down between this check and
        // execute.
        if (events.isShutdown) return
        runCatching {
            events.execute {
                // Each new event restarts the 500 ms window, so a burst causes one check.
                networkRefresh?.cancel(false)
                // Debounced: restart only when the IPv4 interface set really changed.
                networkRefresh = events.schedule({
                    // Skipped when closing, unwatched, or hidden with no active transfers.
                    if (closing || networkCallback == null || !visible && !hasActiveTransfers()) return@schedule
                    val signature = currentInterfaceSignature()
                    if (signature == interfaceSignature) return@schedule
                    interfaceSignature = signature
                    stopInternal(keepNetworkWatch = true)
                    if (visible) startInternal() else stopWatchingNetwork()
                }, 500, TimeUnit.MILLISECONDS)
            }
        }
    }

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
     * Runs under the class lock on the event thread; with transfers active, only visibility is
     * cleared and the network stays up.
     */
    fun stop(owner: Long? = null) { if (!events.isShutdown) events.execute { synchronized(AppRuntime::class.java) { if (owner != null && owner != ownerGeneration) return@execute; visible = false; if (!hasActiveTransfers()) stopInternal() } } }
    fun close(activityOwner: Long? = null) {
        // Without a token, the generation at call time is captured, so an obtain that runs before
        // this task cancels the close.
        val token = activityOwner ?: synchronized(AppRuntime::class.java) { ownerGeneration }
        if (!events.isShutdown) events.execute {
            synchronized(AppRuntime::class.java) {
                if (token != ownerGeneration) return@execute
                closing = true
                stopInternal(keepNetworkWatch = false); io.shutdown()
                // History is closed only if the io workers finish within 5 s, since a running
                // worker may still use it.
                if (io.awaitTermination(5, TimeUnit.SECONDS)) history.close()
                identity?.secret?.fill(0)
                identity = null
                // Queued event tasks are dropped, but this task runs to the end.
                events.shutdownNow()
                // Clears the shared instance only if no newer runtime replaced it; closing already
                // stops obtain from reusing this one.
                if (current === this) current = null
            }
        }
    }
}
