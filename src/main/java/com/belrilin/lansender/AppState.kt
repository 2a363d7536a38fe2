/*
 * Holds one immutable snapshot of the app's state: network status, peers, messages, drafts,
 * settings, pending attachments, transfers and history paging, each defaulting to a stopped or
 * empty value.
 */
package com.belrilin.lansender

/**
 * As a data class, it changes only through copy() into a new instance, and equality compares every
 * field, so any changed field makes the states unequal; errorCode defaults to null.
 */
data class AppState(
    val network: NetworkState = NetworkState.STOPPED,
    val peers: List<Peer> = emptyList(),
    val messages: List<ChatMessage> = emptyList(),
    val drafts: Map<String, String> = emptyMap(),
    val localName: String = "LanSender Android",
    val theme: ThemePreference = ThemePreference.SYSTEM,
    val language: String = "system",
    val errorCode: String? = null,
    val localId: String = "",
    val pendingAttachments: Map<String, List<PendingAttachment>> = emptyMap(),
    val preparingPeers: Set<String> = emptySet(),
    val transfers: List<TransferRecord> = emptyList(),
    val draftRevision: Long = 0,
    val historyOrder: Map<String, Long> = emptyMap(),
    val historyCursors: Map<String, Long> = emptyMap(),
    val historyEarlier: Set<String> = emptySet(),
    val historyBrowsing: Set<String> = emptySet(),
    val historyPeerIds: Set<String> = emptySet(),
    val queuedMessageIds: Set<String> = emptySet(),
    val outboxPeers: Set<String> = emptySet(),
    val reminderStatus: Int = 5,
    val remindersEnabled: Boolean = true,
    val notificationPeer: String? = null
)
