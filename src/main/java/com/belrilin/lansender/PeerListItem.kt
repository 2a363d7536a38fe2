/*
 * Draws one row of a lazy peer list as a rounded surface. It takes the peer at the given index and
 * highlights it when its id equals selectedId. Online status comes from isOnline with the peer and
 * the now timestamp. The row content is built by PeerRowContent, which gets the selection
 * callback, the chats flag, the latest-message map and the strings.
 */
package com.belrilin.lansender

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class PeerListItem(
    private val items: List<Peer>,
    private val now: Long,
    private val selectedId: String?,
    private val onSelect: (String) -> Unit,
    private val chats: Boolean,
    private val latest: Map<String, ChatMessage>,
    private val s: UiStrings,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Reading items[index] throws IndexOutOfBoundsException if index is outside items.
        val peer = items[index]
        val online = isOnline(peer, now)
        val shape = RoundedCornerShape(16.dp)
        // Only the row whose id matches selectedId gets primaryContainer, and a null selectedId
        // highlights no row.
        val color =
            if (selectedId == peer.id) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            }
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .testTag("peer-${peer.id}"),
            shape = shape,
            color = color,
        ) {
            PeerRowContent(onSelect, peer, chats, latest, s, online).invoke()
        }
    }
}
