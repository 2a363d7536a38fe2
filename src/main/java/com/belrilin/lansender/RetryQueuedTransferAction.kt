/*
 * Click handler that asks the runtime to retry one queued transfer by id.
 */
package com.belrilin.lansender

internal class RetryQueuedTransferAction(
    private val runtime: AppRuntime,
    private val transfer: TransferRecord
) : () -> Unit {
    override fun invoke() {
        runtime.retryQueuedTransfer(transfer.id)
    }
}
