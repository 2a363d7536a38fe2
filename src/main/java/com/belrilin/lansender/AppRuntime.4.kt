package com.belrilin.lansender

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.SocketException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class AppRuntime(context: Context) {
    companion object {
        @Volatile private var current: AppRuntime? = null

        fun obtain(context: Context): AppRuntime = synchronized(AppRuntime::class.java) {
            // A runtime that is closing is never handed out again; a fresh one replaces it.
            val existing = current?.takeIf { !it.closing }
            (existing ?: AppRuntime(context).also { current = it }).also {
                // Every obtain, new or reused, bumps the owner count, so only the latest caller's
                // token can close it.
                it.ownerGeneration += 1
            }
        }

        /**
         * The token is the ownerGeneration handed out by obtain; an older owner's close is ignored
         * once a newer obtain has run.
         */
        private fun closeIfOwner(token: Long, runtime: AppRuntime) {
            synchronized(AppRuntime::class.java) {
                if (token == runtime.ownerGeneration) {
                    runtime.visible = false
                    runtime.disposeWhenIdle = true
                    // With transfers running, retirement is deferred: disposeWhenIdle lets
                    // syncTransferService or serviceStopped retire once the last transfer ends.
                    if (!runtime.hasActiveTransfers()) runtime.retire()
                }
            }
        }
    }

    private val app = context.applicationContext
    private val events: ScheduledExecutorService
    private val io: ThreadPoolExecutor
    private lateinit var history: ConversationHistoryStore
    private var historySave: ScheduledFuture<*>? = null
    private lateinit var identity: LocalIdentity
    private var nonce: String
    private val state: StateFlow<AppState>

    private var server: ServerSocket? = null
    private var discovery: MulticastSocket? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var ticker: ScheduledFuture<*>? = null
    @Volatile private var generation = 0L
    private val preparations = mutableMapOf<String, AtomicBoolean>()
    private val sessions = mutableMapOf<String, Session>()
    private val allSessions = ConcurrentHashMap.newKeySet<Session>()
    private val connecting = mutableSetOf<String>()
    private val codes = ConcurrentHashMap<String, String>()
    private val pending = mutableMapOf<String, Awaiting>()
    private var sequence = 0L
    private var serviceRunning = false
    private var visible = false
    private var disposeWhenIdle = false
    private var ownerGeneration = 0L
    private var closing = false
    private var historyClosed = false

    private fun retire() {
        // Makes retire run once even if several idle paths reach it.
        if (closing) return
        closing = true
        stopInternal()
        persistHistory(); historySave?.cancel(false)
        if (::history.isInitialized) { history.close(); historyClosed = true }
        io.shutdown()
        if (::identity.isInitialized) identity.secret.fill(0)
        // Shutdown is delayed six seconds so tasks already queued on events can still run, rather
        // than shutting down from inside its own task.
        events.schedule({ events.shutdown() }, 6, TimeUnit.SECONDS)
        // Clears the singleton only if a newer runtime has not already replaced it.
        synchronized(AppRuntime::class.java) { if (current === this) current = null }
    }

    fun setPermissionDenied() {
        // execute on a shut-down executor would throw, so late calls are dropped.
        if (events.isShutdown) return
        events.execute {
            stopInternal()
            if (!closing && restoreLocalState()) {
                update { it.copy(networkState = NetworkState.PERMISSION_REQUIRED, serviceError = null) }
            }
        }
    }

    private fun hasActiveTransfers() = state.value.transfers.any { it.status == TransferStatus.SENDING || it.status == TransferStatus.RECEIVING }

    private fun syncTransferService() {
        val active = hasActiveTransfers()
        if (active && !serviceRunning) {
            try {
                TransferService.begin(app, this); serviceRunning = true
            } catch (e: Exception) {
                // serviceRunning stays false here, so the next sync retries the service start.
                events.execute { transferEngine.stop(); update { it.copy(serviceError = "background") } }
            }
        } else if (!active && serviceRunning) {
            TransferService.end(app, this); serviceRunning = false
            // Transfers are rechecked on the events thread because one may have started after the
            // service ended.
            if (!visible) events.execute { if (!hasActiveTransfers()) { if (disposeWhenIdle) retire() else stopInternal() } }
        }
    }

    internal fun serviceStopped() {
        if (events.isShutdown) return
        events.execute { serviceRunning = false; transferEngine.stop()
            if (!visible) if (disposeWhenIdle) retire() else stopInternal() }
    }

    private fun stopInternal(keepNetworkWatch: Boolean = false) {
        if (!keepNetworkWatch) stopWatchingNetwork()
        generation += 1
        ticker?.cancel(false); ticker = null
        preparations.values.forEach { it.set(true) }; preparations.clear()
        // Only the engine stop depends on identity; interruptOutbox always runs.
        if (::identity.isInitialized) transferEngine.stop(); interruptOutbox()
        runCatching { server?.close() }; server = null
        discovery?.close(); discovery = null
        runCatching { multicastLock?.takeIf { it.isHeld }?.release() }; multicastLock = null
        allSessions.toList().forEach { it.close() }
        sessions.clear(); connecting.clear(); codes.clear(); pending.clear()
        update {
            it.copy(
                networkState = NetworkState.STOPPED,
                peers = it.peers.map { peer -> peer.copy(connected = false) },
                messages = it.messages.map { message ->
                    if (message.delivery == DeliveryState.SENDING && message.id !in it.queuedMessageIds)
                        message.copy(delivery = DeliveryState.FAILED) else message
                },
                queuedMessageIds = emptySet(),
            )
        }
    }

    @Throws(SocketException::class)
    private fun interfaces(): List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces()).filter { networkInterface ->
        networkInterface.isUp && !networkInterface.isLoopback && networkInterface.supportsMulticast() &&
            Collections.list(networkInterface.inetAddresses).any {
                // Interfaces whose name starts with "rmnet" are skipped even when they have an
                // IPv4 address.
                it is Inet4Address && !it.isLoopbackAddress && !networkInterface.name.startsWith("rmnet")
            }
    }

    fun resetDeviceList() {
        if (events.isShutdown) return
        events.execute {
            if (closing || !restoreLocalState()) return@execute
            val previous = state.value
            val cleared = previous.copy(peers = previous.peers.map { peer -> peer.copy(trusted = false) })
            try {
                // State changes only after the save succeeds, so a storage failure leaves the
                // trusted flags as they were.
                history.saveSettings(cleared)
                update { given -> given.copy(peers = cleared.peers) }
                announceDiscovery()
            } catch (e: Exception) {
                update { it.copy(serviceError = "storage") }
            }
        }
    }

    private fun announceDiscovery() {
        // Both the discovery socket and a bound server are needed, because the packet advertises
        // the TCP port.
        val socket = discovery ?: return
        val port = server?.localPort ?: return
        val packet = JSONObject()
            .put("magic", "LANSENDER_DISCOVERY").put("wire_major", 2).put("wire_minor", 0)
            .put("device_id", identity.id).put("display_name", state.value.localName)
            .put("platform", "android").put("tcp_port", port).put("secure_channel", "lansecure-v1")
            .put("public_key_fingerprint", identity.fingerprint).put("process_nonce", nonce)
            .put("capabilities", 0b1111).put("sequence", ++sequence)
            .toString().toByteArray()
        // If the interfaces cannot be listed, nothing is sent and the call still returns normally.
        runCatching { interfaces() }.getOrDefault(emptyList()).forEach { network ->
            // The multicast group plus every broadcast address of this interface
            val destinations = buildList {
                add(InetAddress.getByName("239.255.53.17"))
                network.interfaceAddresses.mapNotNull { it.broadcast }.forEach(::add)
            }.distinct()
            // Each send fails on its own, so one bad destination does not stop the rest.
            for (destination in destinations) runCatching {
                // The outgoing interface is set before each send, so each packet leaves through
                // the interface it was built for.
                socket.networkInterface = network
                socket.send(DatagramPacket(packet, packet.size, destination, 53317))
            }
        }
    }

}
