package com.belrilin.lansender

import kotlin.comparisons.compareValues

internal class LoadConversationMessageComparator(
    private val order: Map<String, Long>,
    private val runtime: AppRuntime,
) : Comparator<ChatMessage> {
    /** Orders messages by their position in [order]; messages without one come last. */
    override fun compare(left: ChatMessage, right: ChatMessage): Int {
        // Keys absent from order become Long.MAX_VALUE, so those messages trail ordered ones and
        // tie.
        val leftOrder = order[runtime.messageKey(left)] ?: Long.MAX_VALUE
        val rightOrder = order[runtime.messageKey(right)] ?: Long.MAX_VALUE
        return compareValues(leftOrder, rightOrder)
    }
}
