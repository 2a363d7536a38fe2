/*
 * Bounds content-provider reads by a cancellation callback and an idle timeout. Each scope runs a
 * check every 50 ms on a shared watchdog. When the callback reports cancellation, or no progress
 * came within idleTimeoutMillis, abort stores a reason and cancels the signal given to
 * openAssetFileDescriptor. withStream wraps the descriptor in a stream that polls before each
 * read, and registers both so close can release them from any thread. check turns the stored
 * reason into an exception, and close must be called to stop the scheduled task.
 */
package com.belrilin.lansender

import android.content.ContentResolver
import android.net.Uri
import android.os.CancellationSignal
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import java.io.Closeable
import java.io.FileDescriptor
import java.io.FilterInputStream
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class ProviderReadScope(
    private val cancelled: () -> Boolean,
    private val idleTimeoutMillis: Long = 30_000L,
) : Closeable {
    val signal = CancellationSignal()
    private val lock = Any()
    /**
     * Descriptors and streams still open, guarded by lock; close closes whatever remains.
     */
    private val resources = mutableSetOf<Closeable>()

    /**
     * First abort reason; set once and never cleared, so every later check keeps throwing.
     */
    @Volatile private var failure: String? = null
    @Volatile private var closed = false
    /**
     * Refreshed by progress; with the default 30_000 ms, a read idle for 30 s is aborted on the
     * next 50 ms tick.
     */
    @Volatile private var lastProgress = SystemClock.elapsedRealtime()

    // Periodically aborts the read when the caller cancels or no progress was made within the idle timeout.
    private val task = watchdog.scheduleWithFixedDelay(
        {
            if (closed) return@scheduleWithFixedDelay
            val reason = if (cancelled()) {
                "cancelled"
            } else if (SystemClock.elapsedRealtime() - lastProgress >= idleTimeoutMillis) {
                "attachment_timeout"
            } else {
                null
            }
            reason?.let(::abort)
        },
        50,
        50,
        TimeUnit.MILLISECONDS,
    )

    /**
     * Only the first reason is kept; setting it under lock stops register from adding a resource
     * after the abort.
     */
    private fun abort(reason: String) {
        synchronized(lock) {
            if (closed || failure != null) return
            failure = reason
        }
        runCatching { signal.cancel() }
    }

    fun check() {
        if (cancelled() || Thread.currentThread().isInterrupted) abort("cancelled")
        when (val reason = failure) {
            "cancelled" -> throw CancellationException("attachment_cancelled")
            null -> Unit
            else -> throw AttachmentPreparationException(reason)
        }
    }

    fun progress() {
        check()
        lastProgress = SystemClock.elapsedRealtime()
    }

    // Polls in short intervals so a blocked provider read still observes cancellation.
    fun awaitReadable(descriptor: FileDescriptor) {
        val request = StructPollfd().apply {
            fd = descriptor
            events = (OsConstants.POLLIN or OsConstants.POLLHUP).toShort()
        }
        while (true) {
            check()
            // A 100 ms timeout returns 0 and loops back to check, so an abort is seen within about
            // that time.
            val ready = Os.poll(arrayOf(request), 100)
            if (ready > 0) return
        }
    }

    private fun register(resource: Closeable) {
        synchronized(lock) {
            // A scope already aborted or closed closes the new resource at once; check throws the
            // stored reason, otherwise a plain CancellationException is thrown.
            if (failure != null || closed) {
                runCatching { resource.close() }
                check()
                throw CancellationException()
            }
            resources.add(resource)
        }
    }

    fun <T> withStream(resolver: ContentResolver, uri: Uri, read: (InputStream) -> T): T {
        check()
        val descriptor = resolver.openAssetFileDescriptor(uri, "r", signal)
            ?: throw AttachmentPreparationException("attachment_access")
        register(descriptor)
        try {
            val input = descriptor.createInputStream()
            val stream = object : FilterInputStream(input) {
                override fun read(): Int = ByteArray(1).let { value ->
                    if (read(value, 0, 1) < 0) -1 else value[0].toInt() and 0xff
                }

                override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                    // A zero-length request returns at once instead of polling for data it does
                    // not need.
                    if (length == 0) return 0
                    awaitReadable(descriptor.parcelFileDescriptor.fileDescriptor)
                    val value = input.read(buffer, offset, length)
                    // End of stream or an empty read leaves the idle timer alone but still checks
                    // for an abort.
                    if (value > 0) progress() else check()
                    return value
                }

                override fun read(buffer: ByteArray): Int = read(buffer, 0, buffer.size)

                // Skips by reading, so skipped bytes also poll and count progress; skipping 20000
                // bytes reads 8192, 8192, then 3616, stopping early at end of stream.
                override fun skip(amount: Long): Long {
                    var total = 0L
                    val scratch = ByteArray(8192)
                    while (total < amount) {
                        val value = read(scratch, 0, minOf(scratch.size.toLong(), amount - total).toInt())
                        if (value < 0) break
                        total += value
                    }
                    return total
                }
            }
            register(stream)
            progress()
            val result = try {
                try {
                    // Checking after the callback surfaces an abort that happened during its final
                    // read.
                    read(stream).also { check() }
                } catch (error: Exception) {
                    // Report an abort reason in preference to the read error it caused.
                    check()
                    throw error
                }
            } catch (error: Throwable) {
                // Removed from the set before closing so close on another thread skips it; the
                // outer catch closes the descriptor.
                synchronized(lock) { resources.remove(stream) }
                runCatching { stream.close() }
                throw error
            }
            synchronized(lock) { resources.remove(stream) }
            runCatching { stream.close() }
            synchronized(lock) { resources.remove(descriptor) }
            runCatching { descriptor.close() }
            return result
        } catch (error: Throwable) {
            synchronized(lock) { resources.remove(descriptor) }
            runCatching { descriptor.close() }
            throw error
        }
    }

    override fun close() {
        // Set first so the watchdog stops aborting and register rejects new resources.
        closed = true
        task.cancel(false)
        val owned = synchronized(lock) {
            resources.toList().also { resources.clear() }
        }
        owned.forEach { runCatching { it.close() } }
    }

    companion object {
        /**
         * Shared by all scopes: two daemon threads, cancelled tasks dropped from the queue.
         */
        private val watchdog: ScheduledThreadPoolExecutor =
            ScheduledThreadPoolExecutor(2) { command ->
                Thread(command, "lansender-provider-cancellation").apply { isDaemon = true }
            }.apply { removeOnCancelPolicy = true }
    }
}
