/*
 * Binds one peer to a no-argument click callback that passes the peer's id to onSelect.
 */
package com.belrilin.lansender

internal class PeerSelectAction(
    private val onSelect: (String) -> Unit,
    private val peer: Peer,
) : () -> Unit {
    override fun invoke() {
        onSelect(peer.id)
    }
}
