/*
 * Click handler that asks the runtime to cancel one transfer by its id.
 */
package com.belrilin.lansender

internal class CancelTransferAction(
    private val runtime: AppRuntime,
    private val transfer: TransferRecord
) : () -> Unit {
    override fun invoke() {
        runtime.cancelTransfer(transfer.id)
    }
}
