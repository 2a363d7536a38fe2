/*
 * Runs the export of a received transfer into a picked document tree and reports the result
 * through Compose state. It sets the directory and outcome on success, sets an outcome on
 * cancellation or failure, and always clears the busy flag.
 */
package com.belrilin.lansender

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportPickerJob(
    context: Context,
    transfer: TransferRecord,
    tree: Uri,
    exportCancelled: AtomicBoolean,
    exportDirectory: MutableState<String?>,
    exportOutcome: MutableState<UiText?>,
    exportBusy: MutableState<Boolean>,
) {
    try {
        // Dispatchers.IO keeps the blocking file copy off the calling dispatcher.
        val result = withContext(Dispatchers.IO) {
            exportReceivedTransfer(
                context = context.applicationContext,
                transfer = transfer,
                tree = tree,
                cancelled = { exportCancelled.get() },
            )
        }
        exportDirectory.value = result.directoryName
        exportOutcome.value = UiText.SAVED_FILES
    } catch (_: CancellationException) {
        exportOutcome.value = UiText.EXPORT_CANCELLED
    } catch (_: Exception) {
        exportOutcome.value = UiText.EXPORT_FAILED
    } finally {
        // This runs on every path.
        exportBusy.value = false
    }
}
