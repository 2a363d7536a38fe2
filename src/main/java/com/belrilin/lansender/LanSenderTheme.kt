package com.belrilin.lansender

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Plain Material 3 light and dark schemes around one teal accent.
 */
@Composable
fun LanSenderTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) {
            darkColorScheme(primary = Color(0xFF7FD6C8), secondary = Color(0xFF8FD694))
        } else {
            lightColorScheme(primary = Color(0xFF00695C), secondary = Color(0xFF2E7D32))
        },
        content = content
    )
}

/**
 * A peer is online while it has a session, or while it was heard within the 35 seconds after
 * which tick expires it. now is on the same clock as lastSeen (SystemClock.elapsedRealtime).
 */
internal fun isOnline(peer: Peer, now: Long): Boolean = peer.connected || now - peer.lastSeen <= 35_000L

/** The status line of a conversation's or device details' header, at now (the shell's clock). */
internal fun peerStatus(peer: Peer, now: Long): UiText = when {
    peer.blocked -> UiText.BLOCKED
    peer.identityChanged -> UiText.CHECK_IDENTITY
    peer.connected -> UiText.CONNECTED
    isOnline(peer, now) -> UiText.ONLINE
    else -> UiText.OFFLINE
}

/**
 * Placeholder art: a filled circle with the platform's initial, phones in the primary colours and
 * other systems in the tertiary ones.
 */
@Composable
internal fun DeviceAvatar(platform: String, size: Dp = 44.dp) {
    val phone = platform.lowercase() in setOf("android", "ios", "ipados")
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (phone) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.tertiaryContainer)
    ) {
        Text(
            text = platform.take(1).uppercase().ifEmpty { "?" },
            color = if (phone) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onTertiaryContainer,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
