package com.belrilin.lansender

import java.io.IOException
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class AppRuntime {
    // Frames outgoing messages, queues them and writes them to the socket.
    private inner class Session(
        val socket: Socket,
        val initiator: Boolean,
        private val expected: Peer?,
        val gen: Long,
        val localNonce: String,
        val requestedPurpose: Int,
        val transferId: String?,
        val producer: Iterator<WireFrame>?,
        override val linkId: String
    ) : DataLink {
        // Native transport/handshake engine for this socket.
        private var handle: Long = 0
        var durableAcknowledgments = false
        var longText = false
        var notifyRoutes = false
        var routeWindow = 0L
        var routeCount = 0
        private val done = AtomicBoolean(false)
        @Volatile
        var peer: Peer? = null
        private val writeQueue = ArrayBlockingQueue<QueuedWrite>(256)
        private val queueLock = Any()
        private var queuedBytes = 0

        /**
         * Before the handshake sets peer, this falls back to the expected peer.
         */
        override val peerId: String
            get() = peer?.id ?: expected?.id ?: ""

        override fun terminate() {
            close()
        }

        override fun sendFrame(frame: WireFrame, onFlushed: (() -> Unit)?) {
            enqueueFramed(NativeCore.encodePayload(frame.header, frame.payload), onFlushed)
        }

        fun purpose(): Int = NativeCore.purpose(handle)

        fun transcriptId(): String = hex(NativeCore.transcript(handle))

        private inner class QueuedWrite(val frames: List<ByteArray>, val onFlushed: (() -> Unit)?) {
            val size: Int = frames.sumOf { it.size }
        }

        @Throws(IOException::class)
        private fun raw(bytes: ByteArray) {
            // Empty writes are skipped, so no flush happens for them.
            if (bytes.isNotEmpty()) {
                socket.getOutputStream().write(bytes)
                socket.getOutputStream().flush()
            }
        }

        fun send(header: JSONObject) {
            enqueue(header.toString().toByteArray(Charsets.UTF_8))
        }

        fun send(header: JSONObject, payload: ByteArray) {
            check(!done.get() && peer != null)
            enqueueFramed(NativeCore.encodePayload(header.toString().toByteArray(Charsets.UTF_8), payload))
        }

        fun enqueue(header: ByteArray) {
            check(!done.get() && peer != null)
            enqueueFramed(NativeCore.encode(header))
        }

        // Pending writes are capped at 16 MiB in total.
        private fun enqueueFramed(framed: ByteArray, onFlushed: (() -> Unit)? = null) {
            synchronized(queueLock) {
                // Throws IllegalStateException when closed, when the 16 MiB byte cap would be
                // exceeded, or when all 256 slots are taken. Unlike send and enqueue, it does not
                // require peer, so sendFrame can queue before the handshake sets it.
                check(!done.get() && queuedBytes + framed.size <= 16 * 1024 * 1024 && writeQueue.remainingCapacity() > 0)
                // Capacity was checked under the same lock, so this offer is expected to succeed.
                check(writeQueue.offer(QueuedWrite(listOf(framed), onFlushed)))
                queuedBytes += framed.size
            }
        }

        // Encodes the headers into batches of up to 512 KiB; only the last batch carries onFlushed.
        // Either all batches are queued or none.
        fun sendMany(headers: List<ByteArray>, onFlushed: (() -> Unit)? = null) {
            val batches = ArrayList<List<ByteArray>>()
            var batch = ArrayList<ByteArray>()
            var batchBytes = 0
            for (header in headers) {
                val framed = NativeCore.encode(header)
                // A frame bigger than 512 KiB still gets a batch of its own. For example, frames
                // of 300, 300 and 600 KiB make three batches.
                if (framed.size + batchBytes > 512 * 1024 && batch.isNotEmpty()) {
                    batches.add(batch)
                    batch = ArrayList()
                    batchBytes = 0
                }
                batch.add(framed)
                batchBytes += framed.size
            }
            if (batch.isNotEmpty()) {
                batches.add(batch)
            }
            // An empty header list makes no writes, so onFlushed is never queued.
            val writes = batches.mapIndexed { index, frames ->
                QueuedWrite(frames, if (index == batches.lastIndex) onFlushed else null)
            }
            synchronized(queueLock) {
                // Every limit is checked before any offer. A failure therefore leaves the queue
                // and queuedBytes unchanged.
                check(
                    !done.get() && peer != null && writeQueue.remainingCapacity() >= writes.size &&
                        queuedBytes + writes.sumOf { it.size } <= 16 * 1024 * 1024
                )
                for (write in writes) {
                    check(writeQueue.offer(write))
                    queuedBytes += write.size
                }
            }
        }
    }
}
