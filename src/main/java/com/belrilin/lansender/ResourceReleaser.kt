/*
 * Frees a resource by choosing the cleanup call that fits its type. Executor services are shut
 * down and waited on until they end, and null or any other type throws IllegalArgumentException.
 */
package com.belrilin.lansender

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

internal object ResourceReleaser {
    /** Releases all supported resources through their matching framework APIs. */
    fun release(value: Any?): Unit = when (value) {
        is AutoCloseable -> value.close()
        is ExecutorService -> release(value)
        is MediaMetadataRetriever -> value.release()
        is MediaDrm -> value.release()
        is TypedArray -> value.recycle()
        else -> unsupportedResource(value)
    }

    /** Waits for tasks to finish and restores the interrupt flag when needed. */
    fun release(service: ExecutorService) {
        // The common pool is skipped because shutting it down has no effect, and a terminated
        // service needs nothing more.
        if (service === ForkJoinPool.commonPool() || service.isTerminated) return

        service.shutdown()
        var terminated = false
        var interrupted = false
        while (!terminated) {
            try {
                // Waits in one-day slices inside the loop, so the call blocks for as long as tasks
                // keep running.
                terminated = service.awaitTermination(1, TimeUnit.DAYS)
            } catch (e: InterruptedException) {
                if (!interrupted) {
                    interrupted = true
                    // Running tasks are cancelled only on the first interrupt, and later
                    // interrupts just resume waiting.
                    service.shutdownNow()
                }
            }
        }
        // Restores the swallowed interrupt so the caller can still see it.
        if (interrupted) Thread.currentThread().interrupt()
    }

    private fun unsupportedResource(value: Any?): Nothing {
        throw IllegalArgumentException()
    }
}
