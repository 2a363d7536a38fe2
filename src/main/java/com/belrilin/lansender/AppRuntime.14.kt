package com.belrilin.lansender

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// This file is an excerpt of AppRuntime. It holds the companion's obtain method, the runtime
// state that sessions share and the Session inner class, which runs one transfer connection:
// handshake, write queue, frame dispatch, keep-alive pings and the authenticated fingerprint.
// Members that this part calls but that other parts declare:
//   @Volatile private var current: AppRuntime?  (companion)
//   private var closing: Boolean
//   private var ownerGeneration: Long
//   private fun getTransferEngine(): TransferEngine
//   private fun update(block: (AppState) -> AppState): Boolean
//   private fun interruptOutbox(peerId: String)
//   private fun envelope(type: String, extra: String? = null): JSONObject
//   private fun acceptFrame(session: Session, bytes: ByteArray, payload: ByteArray): Boolean
//   private class Awaiting
//   val linkId: String
//   fun purpose(): Int
//   private fun raw(bytes: ByteArray)
//   fun send(header: JSONObject)
//   fun close()
class AppRuntime(context: Context) {

    companion object {
        fun obtain(context: Context): AppRuntime = synchronized(AppRuntime::class.java) {
            // A closing runtime is replaced rather than reused; every caller increments
            // ownerGeneration.
            val existing = current?.takeIf { !it.closing } ?: AppRuntime(context).also { current = it }
            existing.ownerGeneration++
            existing
        }
    }

    @Volatile private var generation = 0L
    private lateinit var identity: LocalIdentity
    private val events: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val sessions = mutableMapOf<String, Session>()
    private val connecting = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    private val pending = mutableMapOf<String, Awaiting>()
    private val codes = ConcurrentHashMap<String, String>()

    private inner class Session(
        private val socket: Socket,
        private val initiator: Boolean,
        private val expected: Peer?,
        private val gen: Long,
        private val localNonce: String,
        private val requestedPurpose: Int,
        private val producer: Iterator<WireFrame>?,
        private val done: AtomicBoolean,
        private val created: Long,
        private val writeQueue: ArrayBlockingQueue<QueuedWrite>
    ) : DataLink {
        private var handle = 0L
        @Volatile private var peer: Peer? = null
        private var pingSequence = 0L
        private var queuedBytes = 0
        private var sentHello = false
        @Volatile private var lastInput = SystemClock.elapsedRealtime()
        private var lastPing = 0L
        private val queueLock = Any()

        private inner class QueuedWrite(val frames: List<ByteArray>, val onFlushed: (() -> Unit)?) {
            val size: Int = frames.sumOf { it.size }
        }

    fun authenticatedFingerprint(): String = hex(NativeCore.fingerprint(NativeCore.remoteKey(handle)))
        fun run() {
            var stage = "handshake"
            fun teardown() {
                close()
                runCatching { (producer as? AutoCloseable)?.close() }
                // Zeroing the handle keeps the native close to a single call.
                if (handle != 0L) { NativeCore.close(handle); handle = 0 }
                events.execute {
                    // Purpose-2 sessions never hold a connecting entry for the peer.
                    if (requestedPurpose != 2) expected?.let { connecting.remove(it.id) }
                    getTransferEngine().dataDisconnected(linkId)
                    val p = peer ?: return@execute
                    // Cleanup runs only if this session is still the one registered for the peer,
                    // so a newer session that replaced it keeps its state.
                    if (sessions[p.id] == this) {
                        interruptOutbox(p.id); sessions.remove(p.id); codes.remove(p.id); getTransferEngine().disconnected(p.id)
                        val failed = pending.filterValues { it.peer == p.id }.keys.toSet()
                        failed.forEach { pending.remove(it) }
                        // Messages still awaiting this peer turn FAILED unless they are listed as
                        // queued for later delivery.
                        update { st -> st.copy(peers = st.peers.map { if (it.id == p.id) it.copy(online = false) else it }, messages = st.messages.map { if (it.id in failed && it.id !in st.queuedMessageIds) it.copy(deliveryState = DeliveryState.FAILED) else it }) }
                    }
                }
            }
            try {
                handle = NativeCore.create(identity.secret, initiator, requestedPurpose); val buffer = ByteArray(65536)
                while (!done.get() && generation == gen) {
                    raw(NativeCore.handshakeOutput(handle))
                    // HELLO is sent once, as the first encrypted message after the handshake
                    // completes.
                    if (NativeCore.established(handle) && !sentHello) {
                        sentHello = true
                        val hello = envelope("HELLO").put("device_id", identity.id).put("process_nonce", localNonce).put("purpose", if (purpose() == 1) "control" else "data")
                        if (purpose() == 1) hello.put("durable_ack_v1", 1).put("notify_v1", 1).put("long_text_v1", 1)
                        raw(NativeCore.encrypt(handle, NativeCore.encode(hello.toString().toByteArray())))
                    }
                    while (true) {
                        // Queued writes wait until the peer is authenticated; queuedBytes shrinks
                        // under the same lock as the poll so it matches the queue contents.
                        val job = peer?.let { synchronized(queueLock) { writeQueue.poll()?.also { queuedBytes -= it.size } } } ?: break
                        stage = "queued-write"; job.frames.forEach { raw(NativeCore.encrypt(handle, it)) }
                        job.onFlushed?.let { if (!events.isShutdown) events.execute(it) }
                    }
                    stage = "source-write"
                    // At most four producer frames per pass, so incoming data and queued writes
                    // are not starved by a long source.
                    if (peer != null) repeat(4) { if (!done.get() && producer?.hasNext() == true) { val frame = producer.next(); raw(NativeCore.encrypt(handle, NativeCore.encodePayload(frame.header, frame.payload))) } }
                    // The handshake and peer identification must finish within 10 seconds of
                    // creation.
                    if (peer == null && SystemClock.elapsedRealtime() - created > 10_000) throw SocketTimeoutException()
                    // Only data sessions time out here after 30 seconds of silence; control
                    // sessions rely on maintenance.
                    if (peer != null && purpose() == 2 && SystemClock.elapsedRealtime() - lastInput > 30_000) throw SocketTimeoutException()
                    // A read timeout restarts the loop so the deadline checks run and the write
                    // queue drains even while the peer is silent.
                    val count = try { stage = "socket-read"; socket.getInputStream().read(buffer) } catch (_: SocketTimeoutException) { continue }
                    if (count < 0) break
                    stage = "record-decode"
                    // Only the bytes actually read are decoded, and lastInput advances after the
                    // decode succeeds.
                    val frames = NativeCore.receiveFrames(handle, buffer.copyOf(count)); lastInput = SystemClock.elapsedRealtime()
                    for (i in frames.indices step 2) {
                        stage = "frame-dispatch"
                        // Frames arrive as header/payload pairs; each pair is accepted on the event thread.
                        check(events.submit(Callable {
                            // acceptFrame returning false, a stale generation, a finished session
                            // or a 5-second stall on the event thread all make this throw, which
                            // ends the session through teardown.
                            gen == generation && !done.get() && acceptFrame(this, frames[i], frames[i + 1])
                        }).get(5, TimeUnit.SECONDS))
                    }
                }
            } catch (exception: Exception) {
                Log.w("LanSenderTransfer", "Session ended at $stage/${exception.stackTrace.firstOrNull { it.className.startsWith(AppRuntime::class.java.name) }.let { "${it?.methodName}:${it?.lineNumber}" }} requested-purpose=$requestedPurpose (${exception.javaClass.simpleName})")
            } finally {
                teardown()
            }
        }
        fun maintenance(now: Long) {
            // With pings every 15 seconds, 60 seconds without input means the link is dead.
            if (now - lastInput > 60_000) { close(); return }
            if (now - lastPing < 15_000) return
            lastPing = now; runCatching {
                val ping = JSONObject().put("major", 2).put("type", "PING").put("ping_id", ++pingSequence)
                send(ping)
            }.onFailure { close() }
        }
    }
}
