/*
 * Describes one discovered device: its identity, network endpoint, key fingerprint and last-seen
 * time, with flags that default to not connected, identity unchanged, not blocked and visible.
 */
package com.belrilin.lansender

data class Peer(
    val id: String,
    val name: String,
    val platform: String,
    val address: String,
    val port: Int,
    val fingerprint: String,
    val nonce: String,
    val lastSeen: Long,
    val connected: Boolean = false,
    val identityChanged: Boolean = false,
    val blocked: Boolean = false,
    val directoryVisible: Boolean = true,
)
