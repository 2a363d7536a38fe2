/*
 * Click handler that passes its one transfer record to the export callback.
 */
package com.belrilin.lansender

internal class ExportTransferAction(
    private val onExport: (TransferRecord) -> Unit,
    private val transfer: TransferRecord
) : () -> Unit {
    override fun invoke() {
        onExport(transfer)
    }
}
