package com.belrilin.lansender

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * The runtime's error codes (state.errorCode, a transfer's errorCode, the screen's picker codes)
 * and the line that tells each; a user's own cancel has none.
 */
internal fun errorLine(code: String?): UiText? = when (code) {
    "connection" -> UiText.PEER_UNREACHABLE
    "send", "too_many_pending" -> UiText.MESSAGE_NOT_SENT
    "text_too_large", "legacy_text" -> UiText.MESSAGE_TOO_LARGE
    "peer_key_changed", "identity" -> UiText.CONNECTION_NOT_VERIFIED
    "identity_changed" -> UiText.IDENTITY_CHANGED
    "storage" -> UiText.HISTORY_NOT_SAVED
    "network" -> UiText.NETWORK_FAILED
    "background", "transfer" -> UiText.TRANSFER_FAILED
    "attachment_name" -> UiText.ATTACHMENT_NAME
    "attachment_depth", "attachment_count", "attachment_space" -> UiText.ATTACHMENT_LIMITS
    "attachment_access", "attachment_timeout" -> UiText.ATTACHMENT_ACCESS
    "attachment_changed" -> UiText.ATTACHMENT_CHANGED
    "open_file" -> UiText.NO_APP_FOR_FILE
    "file_picker" -> UiText.NO_FILE_PICKER
    else -> null
}

/**
 * One conversation: the peer's messages and transfers in history order, earlier pages on demand,
 * and the composer with its attachments.
 */
@Composable
fun ConversationScreen(
    state: AppState,
    runtime: AppRuntime,
    peerId: String,
    strings: UiStrings,
    now: Long,
    onBack: () -> Unit,
    onOpenDetails: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(peerId) { runtime.loadConversation(peerId) }
    val peer = state.peers.firstOrNull { it.id == peerId } ?: Peer(peerId, "", "", "", 0, "", "", 0L)
    val current by rememberUpdatedState(state)

    val pickerError = remember(peerId) { mutableStateOf<String?>(null) }
    val notificationAsked = rememberSaveable { mutableStateOf(false) }
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val onTransferStarted = remember(context, notifications) {
        RequestTransferNotificationsAction(context, notifications, notificationAsked)
    }
    val onOpenFile = remember(context, pickerError) { OpenReceivedAction(context, pickerError) }
    val exportTransferId = rememberSaveable { mutableStateOf<String?>(null) }
    val exportOutcome = remember { mutableStateOf<UiText?>(null) }
    val exportDirectory = remember { mutableStateOf<String?>(null) }
    val exportBusy = remember { mutableStateOf(false) }
    val exportCancelled = remember { AtomicBoolean(false) }
    val exportPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        val transfer = current.transfers.firstOrNull { it.id == exportTransferId.value }
        if (tree != null && transfer != null) {
            exportCancelled.set(false)
            exportBusy.value = true
            scope.launch {
                exportPickerJob(context, transfer, tree, exportCancelled, exportDirectory, exportOutcome, exportBusy)
            }
        }
    }
    val onExport = remember(exportPicker) { BeginExportAction(exportTransferId, exportPicker, exportOutcome) }
    // Leaving the conversation stops a running export.
    DisposableEffect(exportCancelled) { onDispose { exportCancelled.set(true) } }

    val entries = (state.messages.filter { it.peerId == peerId }.map { TimelineEntry(runtime.messageKey(it), it.timestamp, message = it) } +
        state.transfers.filter { it.peerId == peerId }.map { TimelineEntry(runtime.transferKey(it), it.timestamp, transfer = it) })
        .sortedWith(compareBy({ state.historyOrder[it.id] ?: Long.MAX_VALUE }, { it.timestamp }))
    val content = ConversationItemContent(entries, strings, peer, state, runtime, onTransferStarted, onOpenFile, onExport)
    val earlier = peerId in state.historyEarlier
    val browsing = peerId in state.historyBrowsing
    val listState = rememberLazyListState()
    // The newest entry is shown unless earlier pages are being browsed.
    LaunchedEffect(entries.lastOrNull()?.id, browsing) {
        if (!browsing && entries.isNotEmpty()) listState.scrollToItem(entries.size - 1 + if (earlier) 1 else 0)
    }

    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(4.dp)) {
            TextButton(onClick = onBack) { Icon(PhosphorIcons.ArrowLeft, contentDescription = null); Text(strings[UiText.BACK]) }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    peer.name.ifBlank { strings[UiText.UNKNOWN_DEVICE] },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(strings[peerStatus(peer, now)], color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
            TextButton(onClick = onOpenDetails) { Icon(PhosphorIcons.Info, contentDescription = null); Text(strings[UiText.DEVICE_DETAILS]) }
        }
        HorizontalDivider()
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (earlier) item(key = "earlier") {
                TextButton(onClick = { runtime.loadConversation(peerId, earlier = true) }) {
                    Text(strings[UiText.LOAD_EARLIER_MESSAGES])
                }
            }
            if (entries.isEmpty()) item(key = "empty") {
                Column(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(strings[UiText.SAY_HELLO], style = MaterialTheme.typography.titleMedium)
                    Text(strings[UiText.SEND_TO_START], color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            items(
                count = entries.size,
                key = ItemKeyLookup({ it.id }, entries),
                contentType = ItemContentTypeLookup(DefaultItemKey, entries),
            ) { index -> content(this, index) }
            if (browsing) item(key = "latest") {
                TextButton(onClick = { runtime.loadConversation(peerId) }) { Text(strings[UiText.SHOW_LATEST_MESSAGES]) }
            }
        }
        if (peer.identityChanged) {
            Notice(strings[UiText.IDENTITY_CHANGED], MaterialTheme.colorScheme.errorContainer) {
                Text(strings[UiText.IDENTITY_CHANGED_EXPLANATION], style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = onOpenDetails) { Text(strings[UiText.DEVICE_DETAILS]) }
            }
        }
        errorLine(state.errorCode)?.takeIf { it != UiText.IDENTITY_CHANGED || !peer.identityChanged }?.let {
            Notice(strings[it], MaterialTheme.colorScheme.errorContainer) {}
        }
        errorLine(pickerError.value)?.let {
            Notice(strings[it], MaterialTheme.colorScheme.errorContainer) {
                TextButton(onClick = { pickerError.value = null }) { Text(strings[UiText.DONE]) }
            }
        }
        if (exportBusy.value) {
            Notice(strings[UiText.SAVING_FILES], MaterialTheme.colorScheme.secondaryContainer) {
                TextButton(onClick = { exportCancelled.set(true) }) { Text(strings[UiText.CANCEL]) }
            }
        } else exportOutcome.value?.let { outcome ->
            val folder = exportDirectory.value?.takeIf { outcome == UiText.SAVED_FILES }
            Notice(listOfNotNull(strings[outcome], folder).joinToString(": "), MaterialTheme.colorScheme.secondaryContainer) {
                TextButton(onClick = { exportOutcome.value = null }) { Text(strings[UiText.DONE]) }
            }
        }
        Composer(state, runtime, peer, strings, pickerError, onTransferStarted)
    }
}

@Composable
private fun Notice(title: String, color: Color, content: @Composable () -> Unit) {
    Surface(color = color, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            content()
        }
    }
}

/**
 * The draft, its attachments and Send. Every edit goes to runtime.setDraft; while an edit is not yet
 * stored the field shows it, afterwards the stored draft (which send clears).
 */
@Composable
private fun Composer(
    state: AppState,
    runtime: AppRuntime,
    peer: Peer,
    strings: UiStrings,
    pickerError: MutableState<String?>,
    onTransferStarted: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val peerId = peer.id
    val editGeneration = remember(peerId) { mutableLongStateOf(0L) }
    val pendingDraft = remember(peerId) { mutableStateOf("") }
    val pendingDraftRevision = remember(peerId) { mutableStateOf(0L) }
    val text = if (state.draftRevision >= pendingDraftRevision.value) state.drafts[peerId].orEmpty() else pendingDraft.value
    val attachments = state.pendingAttachments[peerId].orEmpty()
    val preparing = peerId in state.preparingPeers
    val usable = !peer.blocked && !peer.identityChanged

    fun import(uris: List<Uri>, directory: Boolean) {
        if (uris.isEmpty()) return
        scope.launch(Dispatchers.IO) {
            val selected = mutableListOf<PendingAttachment>()
            try {
                runtime.addAttachments(peerId, importAttachments(uris, selected, context, directory, coroutineContext.job))
            } catch (failure: Exception) {
                // What was imported before the failure stays selected.
                if (selected.isNotEmpty()) runtime.addAttachments(peerId, selected.toList())
                if (failure !is CancellationException) {
                    pickerError.value = (failure as? AttachmentPreparationException)?.reason ?: "attachment_access"
                }
            }
        }
    }
    val photos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { import(it, false) }
    val files = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { import(it, false) }
    val folder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri -> uri?.let { import(listOf(it), true) } }
    var attachMenu by remember { mutableStateOf(false) }

    if (attachments.isNotEmpty()) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(
                count = attachments.size,
                key = PendingAttachmentKey({ it.id }, attachments),
                contentType = PendingAttachmentContentType({ null }, attachments),
            ) { index ->
                PendingAttachmentItem(attachments, index, strings, preparing) { runtime.removeAttachment(peerId, it) }
            }
        }
    }
    if (preparing) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 16.dp)) {
            Text(strings[UiText.PREPARING_ATTACHMENTS], modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { runtime.cancelPreparation(peerId) }) { Text(strings[UiText.CANCEL_PREPARATION]) }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        Box {
            TextButton(onClick = { attachMenu = true }, enabled = usable && !preparing) {
                Icon(PhosphorIcons.Paperclip, contentDescription = null)
                Text(strings[UiText.ATTACH])
            }
            DropdownMenu(expanded = attachMenu, onDismissRequest = { attachMenu = false }) {
                AttachmentPickKind.entries.forEach { kind ->
                    val label = when (kind) {
                        AttachmentPickKind.PHOTOS -> UiText.PHOTOS
                        AttachmentPickKind.FILES -> UiText.FILES
                        AttachmentPickKind.FOLDER -> UiText.FOLDER
                    }
                    DropdownMenuItem(text = { Text(strings[label]) }, onClick = {
                        attachMenu = false
                        try {
                            when (kind) {
                                AttachmentPickKind.PHOTOS -> photos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                                AttachmentPickKind.FILES -> files.launch(arrayOf("*/*"))
                                AttachmentPickKind.FOLDER -> folder.launch(null)
                            }
                        } catch (_: ActivityNotFoundException) {
                            pickerError.value = "file_picker"
                        }
                    })
                }
            }
        }
        OutlinedTextField(
            value = text,
            onValueChange = { edited ->
                val edit = editGeneration.longValue + 1
                editGeneration.longValue = edit
                pendingDraft.value = edited
                pendingDraftRevision.value = Long.MAX_VALUE
                runtime.setDraft(peerId, edited) {
                    // Runs after the runtime stored the draft: its revision now includes this edit.
                    val revision = runtime.state.value.draftRevision
                    scope.launch(block = PendingDraftCheck(edit, edited, revision, editGeneration, pendingDraft, pendingDraftRevision))
                }
            },
            placeholder = { Text(strings[UiText.WRITE_MESSAGE]) },
            enabled = usable,
            maxLines = 5,
            modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
        )
        Button(
            onClick = {
                if (attachments.isNotEmpty()) onTransferStarted()
                runtime.send(peerId)
            },
            enabled = usable && !preparing && (text.isNotBlank() || attachments.isNotEmpty()),
        ) { Text(strings[UiText.SEND]) }
    }
}
