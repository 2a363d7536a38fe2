/*
 * Adapts beginExport into a (TransferRecord) -> Unit callback that captures the export state
 * holders and the picker launcher.
 */
package com.belrilin.lansender

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class BeginExportAction(
    private val exportTransferId: MutableState<String?>,
    private val exportPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val exportOutcome: MutableState<UiText?>,
) : (TransferRecord) -> Unit {
    /**
     * The transfer is passed straight through with the captured state, so the state holders should
     * outlive this object.
     */
    override fun invoke(transfer: TransferRecord) {
        beginExport(exportTransferId, exportPicker, exportOutcome, transfer)
    }
}
