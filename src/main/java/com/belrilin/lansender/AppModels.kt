/*
 * Reports whether a peer has anything to show: a history entry, a message, a transfer, a non-empty
 * draft or pending attachments.
 */
package com.belrilin.lansender

fun AppState.hasConversation(peerId: String): Boolean {
    if (peerId in historyPeerIds) return true
    if (messages.any { it.peerId == peerId }) return true
    if (transfers.any { it.peerId == peerId }) return true
    if (drafts[peerId]?.isNotEmpty() == true) return true
    if (pendingAttachments[peerId]?.isNotEmpty() == true) return true
    return false
}
