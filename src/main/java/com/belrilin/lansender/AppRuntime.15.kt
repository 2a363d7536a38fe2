package com.belrilin.lansender

import android.content.Context
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class AppRuntime(context: Context) {
    private lateinit var identity: LocalIdentity
    private val allSessions = ConcurrentHashMap.newKeySet<Session>()

    private inner class Session(
        private val socket: Socket,
        private var handle: Long,
    ) : DataLink {
        private val done = AtomicBoolean(false)
        // Capacity is MAX_QUEUED_FILES plus three, but never below six: a value of 1 gives 6, and
        // 10 gives 13.
        private val writeQueue = ArrayBlockingQueue<QueuedWrite>((MAX_QUEUED_FILES + 3).coerceAtLeast(6))
        private val queueLock = Any()
        private var queuedBytes = 0

        fun sessionCode(id: String): String = NativeCore.safetyCode(identity.id, identity.publicKey, id, NativeCore.remoteKey(handle), NativeCore.transcript(handle))

        fun close() {
            // Only the first caller gets past this check, so repeated or concurrent closes tear
            // the session down once.
            if (!done.compareAndSet(false, true)) return
            runCatching { socket.close() }
            allSessions.remove(this)
            // The queue and its byte total are reset under the same lock so they stay consistent.
            synchronized(queueLock) {
                writeQueue.clear()
                queuedBytes = 0
            }
        }

        private inner class QueuedWrite(val frames: List<ByteArray>, val onFlushed: (() -> Unit)?) {
            val size: Int = frames.sumOf { it.size }
        }
    }

    private var ownerGeneration = 0L
    private var closing = false

    companion object {
        @Volatile private var current: AppRuntime? = null

        // Reuses the current runtime unless it is shutting down, and counts each caller that obtains it.
        fun obtain(context: Context): AppRuntime {
            synchronized(AppRuntime::class.java) {
                // A runtime that is closing is never handed out; a fresh one replaces it.
                var runtime = current?.takeUnless { it.closing }
                if (runtime == null) { runtime = AppRuntime(context); current = runtime }
                runtime!!.ownerGeneration++
                return runtime!!
            }
        }
    }
}
