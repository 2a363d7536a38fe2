/*
 * Shows one peer, looked up by id in the app state. The header has the peer's avatar, name and
 * status, followed by its address, platform and safety code, and then buttons to accept a changed
 * identity, to block or unblock, and to clear the conversation. A button only stores its
 * confirmation text in asking. While asking is set, that text picks the confirm label and the
 * runtime call, and ConfirmDialog shows them. Dismissing or confirming sets asking back to null.
 */
package com.belrilin.lansender

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Address, platform and safety code of one peer, and the actions on it; each action asks with its
 * confirmation line first.
 */
@Composable
internal fun DeviceDetailsScreen(state: AppState, runtime: AppRuntime, peerId: String, strings: UiStrings, now: Long, onBack: () -> Unit) {
    // When no peer in the state has this id, the screen returns before drawing anything, not even
    // the back row.
    val peer = state.peers.firstOrNull { it.id == peerId } ?: return
    var asking by remember { mutableStateOf<UiText?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(PhosphorIcons.ArrowLeft, contentDescription = strings[UiText.BACK]) }
            Text(strings[UiText.DEVICE_DETAILS], style = MaterialTheme.typography.titleLarge)
        }
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                DeviceAvatar(peer.platform, 56.dp)
                Column {
                    // A blank name falls back to the unknown-device text.
                    Text(peer.name.ifBlank { strings[UiText.UNKNOWN_DEVICE] }, style = MaterialTheme.typography.titleLarge)
                    Text(strings[peerStatus(peer, now)], color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
            }
            Field(strings[UiText.NETWORK_ADDRESS], peer.address)
            Field(strings[UiText.PLATFORM], peer.platform)
            // When the runtime gives no safety code, the unavailable text stands in the value
            // line; the explanation shows either way.
            Field(strings[UiText.SAFETY_CODE], runtime.safetyCode(peer.id) ?: strings[UiText.SAFETY_CODE_UNAVAILABLE], strings[UiText.SAFETY_CODE_EXPLANATION])
            // A blocked peer never offers to accept a changed identity, and its status line reads
            // blocked ahead of the identity warning.
            if (peer.identityChanged && !peer.blocked) {
                Text(strings[UiText.IDENTITY_CHANGED], color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleSmall)
                OutlinedButton(onClick = { asking = UiText.ACCEPT_IDENTITY_CONFIRMATION }) { Text(strings[UiText.ACCEPT_CHANGED_IDENTITY]) }
            }
            // The label and the confirmation both follow the current blocked flag, so the same
            // button blocks or unblocks.
            OutlinedButton(onClick = { asking = if (peer.blocked) UiText.UNBLOCK_CONFIRMATION else UiText.BLOCK_CONFIRMATION }) {
                Text(strings[if (peer.blocked) UiText.UNBLOCK_DEVICE else UiText.BLOCK_DEVICE])
            }
            OutlinedButton(onClick = { asking = UiText.CLEAR_CONVERSATION_EXPLANATION }) { Text(strings[UiText.CLEAR_CONVERSATION]) }
        }
    }
    // Nothing more is drawn until a button has set asking.
    val line = asking ?: return
    val (confirm, action) = when (line) {
        UiText.ACCEPT_IDENTITY_CONFIRMATION -> UiText.ACCEPT_CHANGED_IDENTITY to { runtime.resolveIdentityChange(peer.id) }
        UiText.BLOCK_CONFIRMATION -> UiText.BLOCK_DEVICE to { runtime.setBlocked(peer.id, true) }
        UiText.UNBLOCK_CONFIRMATION -> UiText.UNBLOCK_DEVICE to { runtime.setBlocked(peer.id, false) }
        else -> UiText.CLEAR to { runtime.clearConversation(peer.id) }
    }
    // Only clearing gets a title; the other dialogs pass null and show the text alone.
    ConfirmDialog(
        strings, strings[line], strings[confirm],
        title = if (line == UiText.CLEAR_CONVERSATION_EXPLANATION) strings[UiText.CLEAR_CONVERSATION_TITLE] else null,
        onDismiss = { asking = null },
        onConfirm = { action() }
    )
}
