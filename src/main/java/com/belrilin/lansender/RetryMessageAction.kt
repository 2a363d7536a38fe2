/*
 * Click handler that asks the runtime to resend one chat message by id.
 */
package com.belrilin.lansender

internal class RetryMessageAction(
    private val runtime: AppRuntime,
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() {
        runtime.retryMessage(message.id)
    }
}
