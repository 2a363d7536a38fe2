/*
 * Click handler that asks the runtime to reject one transfer by its id.
 */
package com.belrilin.lansender

internal class RejectTransferAction(
    private val runtime: AppRuntime,
    private val transfer: TransferRecord
) : () -> Unit {
    override fun invoke() {
        runtime.rejectTransfer(transfer.id)
    }
}
