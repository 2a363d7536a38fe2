/*
 * Click handler that first signals the transfer start, then has the runtime accept that transfer's
 * id.
 */
package com.belrilin.lansender

internal class AcceptTransferAction(
    private val onTransferStarted: () -> Unit,
    private val runtime: AppRuntime,
    private val transfer: TransferRecord
) : () -> Unit {
    override fun invoke() {
        onTransferStarted()
        runtime.acceptTransfer(transfer.id)
    }
}
