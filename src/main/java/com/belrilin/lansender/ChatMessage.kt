/*
 * One chat message exchanged with a peer, with its direction and delivery state.
 */
package com.belrilin.lansender

data class ChatMessage(
    val id: String,
    val peerId: String,
    val text: String,
    val outgoing: Boolean,
    val timestamp: Long,
    val delivery: DeliveryState,
    val frameId: String? = null,
)
