/*
 * Draws one clickable peer row: a platform avatar, the peer's name, an optional latest-message
 * preview, and a status dot with a label. A click is handled by a PeerSelectAction built from
 * onSelect and peer. The dot colour and the status label both depend on peer.blocked,
 * peer.identityChanged and online. They test those flags in different orders, so the two can
 * disagree.
 */
package com.belrilin.lansender

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class PeerRowContent(
    private val onSelect: (String) -> Unit,
    private val peer: Peer,
    private val chats: Boolean,
    private val latest: Map<String, ChatMessage>,
    private val strings: UiStrings,
    private val online: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The whole row is the click target. Padding comes after clickable in the modifier chain,
        // so the padded margin also responds to taps.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier
                .clickable(role = Role.Button, onClick = PeerSelectAction(onSelect, peer))
                .padding(14.dp)
        ) {
            DeviceAvatar(peer.platform)
            // weight(1f) gives the text column the width left over after the avatar. Long names
            // and previews are therefore ellipsized rather than widening the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Fall back to a generic label when the peer has no usable name
                val value = if (peer.name.isBlank()) strings[UiText.UNKNOWN_DEVICE] else peer.name
                Text(
                    text = value,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleMedium
                )
                // The preview shows only when chats is true and latest has an entry for peer.id.
                // That null check keeps getValue below from throwing.
                if (chats && (latest[peer.id] != null)) {
                    Text(
                        text = latest.getValue(peer.id).text,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The dot's colour priority is: identityChanged gives error, otherwise online
                    // and not blocked gives secondary, otherwise outline. For example, a blocked
                    // peer that is online gets outline.
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(
                                if (peer.identityChanged) MaterialTheme.colorScheme.error else if (online && !peer.blocked) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.outline
                            )
                    )
                    // The label checks blocked first. So a blocked peer with identityChanged shows
                    // BLOCKED, while its dot is still error-coloured.
                    Text(
                        text = strings[if (peer.blocked) UiText.BLOCKED else if (peer.identityChanged) UiText.CHECK_IDENTITY else if (online) UiText.ONLINE else UiText.OFFLINE],
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}
