/*
 * Click handler that asks the runtime to cancel one queued message by id.
 */
package com.belrilin.lansender

internal class CancelQueuedMessageAction(
    private val runtime: AppRuntime,
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() {
        runtime.cancelQueuedMessage(message.id)
    }
}
