/*
 * Hosts the app shell. A bottom bar switches among Devices, Chats and Settings, and an open peer
 * shows its conversation or, when details is set, its device details. The destination, the open
 * peer id and the details flag are saveable state, so they survive recreation; a selection, the
 * back handler and a notification reminder all change them. The shell owns the clock now and
 * passes it down, so every screen judges peer statuses at the same moment. Below 840 dp one pane
 * shows at a time; at 840 dp or more the list and the open pane sit side by side.
 */
package com.belrilin.lansender

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Keyed by each destination's glyph name; getValue throws if a destination names a glyph that is
 * missing here.
 */
private val destinationIcons = mapOf("devices" to Icons.Default.Phone, "chat" to Icons.Default.Email, "settings" to Icons.Default.Settings)

/**
 * The three destinations with a bottom bar, and the open conversation or its device details in
 * place of them; a wide window shows the list and the conversation side by side.
 */
@Composable
fun LanSenderApp(state: AppState, runtime: AppRuntime, onRequestNetwork: () -> Unit, onOpenSettings: () -> Unit) {
    // Rebuilt only when the language changes, not on every recomposition.
    val strings = remember(state.language) { UiStrings.forLanguage(state.language) }
    var destination by rememberSaveable { mutableStateOf(Destination.DEVICES) }
    var openPeer by rememberSaveable { mutableStateOf<String?>(null) }
    var details by rememberSaveable { mutableStateOf(false) }
    // The clock that peer statuses follow: it moves on every few seconds, so a peer that goes quiet
    // turns Offline although nothing else changes.
    val now by produceState(SystemClock.elapsedRealtime()) {
        while (true) {
            // With isOnline's 35 s window, a peer last heard at 100 000 ms reads Online up to now
            // 135 000 ms and Offline from the first tick after that, at most 5 s later.
            delay(5_000)
            value = SystemClock.elapsedRealtime()
        }
    }
    // A reminder's peer opens its conversation once, then the runtime forgets it.
    LaunchedEffect(state.notificationPeer) {
        // The effect reruns only when notificationPeer changes; null leaves the shell as it is.
        val peerId = state.notificationPeer ?: return@LaunchedEffect
        openPeer = peerId
        // A reminder always lands on the conversation, even if the details were open.
        details = false
        runtime.reminderOpened()
    }
    // Back closes the details first, then the conversation; with no peer open the handler is off
    // and back goes to the system.
    BackHandler(openPeer != null) { if (details) details = false else openPeer = null }
    // Picking a peer always opens its conversation, never its details.
    val onSelect: (String) -> Unit = { openPeer = it; details = false }
    BoxWithConstraints {
        // At 840 dp or more both panes show; below that width an open peer replaces the list and
        // the bottom bar.
        val wide = maxWidth >= 840.dp
        // Read once into a local so the branches below can test it and pass it on as a non-null
        // String.
        val peerId = openPeer
        Scaffold(
            bottomBar = {
                if (wide || peerId == null) NavigationBar {
                    Destination.entries.forEach { item ->
                        NavigationBarItem(
                            selected = destination == item,
                            onClick = { destination = item },
                            icon = { Icon(destinationIcons.getValue(item.glyph), contentDescription = null) },
                            label = { Text(strings[item.label]) }
                        )
                    }
                }
            }
        ) { padding ->
            Row(Modifier.padding(padding).consumeWindowInsets(padding).fillMaxSize()) {
                // Weights 1 and 1.5 split a wide row 2:3, so at 1000 dp the list gets 400 dp and
                // the open pane 600 dp; on a narrow window the one shown pane takes the whole row.
                if (wide || peerId == null) Box(Modifier.weight(1f)) {
                    when (destination) {
                        // The empty trailing lambda is the start-conversation action, which the
                        // Devices list never offers.
                        Destination.DEVICES -> PeerListScreen(state, strings, now, false, peerId, onSelect, onRequestNetwork, onOpenSettings) {}
                        // In Chats, starting a conversation switches to Devices so a peer can be
                        // picked.
                        Destination.CHATS -> PeerListScreen(state, strings, now, true, peerId, onSelect, onRequestNetwork, onOpenSettings) {
                            destination = Destination.DEVICES
                        }
                        Destination.SETTINGS -> SettingsScreen(state, runtime, strings)
                    }
                }
                if (wide || peerId != null) Box(Modifier.weight(if (wide) 1.5f else 1f)) {
                    when {
                        // Reachable only on a wide window: a placeholder until a peer is chosen.
                        peerId == null -> EmptyState(strings[UiText.CHOOSE_DEVICE], strings[UiText.SELECT_DEVICE_TO_BEGIN])
                        // Closing the details returns to the conversation with the same peer.
                        details -> DeviceDetailsScreen(state, runtime, peerId, strings, now) { details = false }
                        else -> ConversationScreen(state, runtime, peerId, strings, now, { openPeer = null }, { details = true })
                    }
                }
            }
        }
    }
}

/**
 * Devices lists the peers of the directory, Chats those with a conversation and their latest
 * message; now is the shell's clock for the peers' statuses.
 */
@Composable
private fun PeerListScreen(
    state: AppState,
    strings: UiStrings,
    now: Long,
    chats: Boolean,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onRequestNetwork: () -> Unit,
    onOpenSettings: () -> Unit,
    onStartConversation: () -> Unit,
) {
    // Chats keeps the peers that have a conversation and Devices those visible in the directory;
    // both keep the order of state.peers.
    val peers = state.peers.filter { if (chats) state.hasConversation(it.id) else it.directoryVisible }
    // associateBy keeps the last message for each peer id, so latest relies on state.messages
    // ending with the newest; Devices needs none.
    val latest = if (chats) state.messages.associateBy { it.peerId } else emptyMap()
    LazyColumn(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp), modifier = Modifier.fillMaxSize()) {
        // The header is the first item, so it scrolls with the list and the banner still shows
        // when the list is empty.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(4.dp, 8.dp)) {
                Text(strings[if (chats) UiText.CONVERSATIONS else UiText.NEARBY_DEVICES], style = MaterialTheme.typography.headlineSmall)
                if (!chats) Text(strings[UiText.OPEN_ON_ANOTHER_DEVICE], color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                NetworkBanner(state.network, strings, onRequestNetwork, onOpenSettings)
            }
        }
        // Chats offers a button to start a conversation; Devices only tells the user how to make
        // peers appear.
        if (peers.isEmpty()) item {
            if (chats) {
                EmptyState(strings[UiText.NO_CONVERSATIONS], strings[UiText.CHOOSE_NEARBY_DEVICE]) {
                    Button(onClick = onStartConversation) { Text(strings[UiText.START_CONVERSATION]) }
                }
            } else {
                EmptyState(strings[UiText.NO_NEARBY_DEVICES], strings[UiText.CONNECT_SAME_NETWORK])
            }
        }
        // Called through its own type: the compiled class lacks the plain Function4 bridge that
        // items would call.
        val row = PeerListItem(peers, now, selectedId, onSelect, chats, latest, strings)
        // The row count is the filtered list's size, and the key and content-type objects get the
        // same list, so their indexes line up; the key lambda reads each peer's id.
        items(peers.size, PeerListItemKey({ (it as Peer).id }, peers), PeerListItemContentType(PeerListNullItem, peers)) { row(this, it) }
    }
}

/**
 * The state of the local network in words, with the two ways to grant access while it is needed.
 */
@Composable
private fun NetworkBanner(network: NetworkState, strings: UiStrings, onRequestNetwork: () -> Unit, onOpenSettings: () -> Unit) {
    // Only a missing permission or a failure takes the error colours; paused, connecting and
    // discovering use the secondary ones.
    val trouble = network == NetworkState.PERMISSION_REQUIRED || network == NetworkState.FAILED
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = if (trouble) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer,
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(14.dp)) {
            // The when names every NetworkState and has no else, so a new state will not compile
            // until it gets a line here.
            val line = when (network) {
                NetworkState.STOPPED -> UiText.NETWORK_PAUSED
                NetworkState.STARTING -> UiText.NETWORK_CONNECTING
                NetworkState.DISCOVERING -> UiText.NETWORK_DISCOVERING
                NetworkState.PERMISSION_REQUIRED -> UiText.NETWORK_ACCESS_NEEDED
                NetworkState.FAILED -> UiText.NETWORK_FAILED
            }
            Text(strings[line], style = MaterialTheme.typography.titleSmall)
            // Only a missing permission gets the two grant buttons; a failure shows its line with
            // no actions.
            if (network == NetworkState.PERMISSION_REQUIRED) {
                Text(strings[UiText.NETWORK_ACCESS_EXPLANATION], style = MaterialTheme.typography.bodyMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onRequestNetwork) { Text(strings[UiText.ALLOW_LOCAL_NETWORK]) }
                    TextButton(onClick = onOpenSettings) { Text(strings[UiText.OPEN_SYSTEM_SETTINGS]) }
                }
            }
            // Shown in every state.
            Text(strings[UiText.KEEP_OPEN], color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A centred title and text, with an optional action below; the default action draws nothing.
 */
@Composable
private fun EmptyState(title: String, text: String, action: @Composable () -> Unit = {}) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth().padding(24.dp)
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        action()
    }
}

/**
 * Asks before an action; confirming closes the dialog and runs it.
 */
@Composable
internal fun ConfirmDialog(strings: UiStrings, text: String, confirm: String, title: String? = null, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Callers that keep the dialog in state see it cleared before their action runs:
    // DeviceDetailsScreen's asking is null again before the runtime call. A null title gives
    // AlertDialog no title slot.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title?.let { { Text(it) } },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(strings[UiText.CANCEL]) } }
    )
}
