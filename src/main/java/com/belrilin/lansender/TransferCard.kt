/*
 * Renders one transfer as a chat bubble placed by direction, with up to three file rows, a
 * progress bar while bytes move, a status line, an optional error detail and the buttons that the
 * status allows. The full list opens in a dialog whose LazyColumn takes its keys, content types
 * and rows from the TransferFileListItemKey, TransferFileListItemContentType and
 * TransferFileListItem objects. transferLine turns each status into its label, and
 * AttachmentThumbnail decodes previews off the main thread with an icon as fallback. The card
 * keeps no state of its own except whether the dialog is open; every action goes out through the
 * callbacks.
 */
package com.belrilin.lansender

import android.text.format.Formatter
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One transfer of the conversation: its first files, the status and the controls that the status
 * allows. "View all files" lists every file in a dialog.
 */
@Composable
internal fun TransferCard(
    item: TransferRecord,
    strings: UiStrings,
    accept: () -> Unit,
    reject: () -> Unit,
    cancel: () -> Unit,
    open: (TransferItem) -> Unit,
    export: () -> Unit,
    retry: () -> Unit,
) {
    val context = LocalContext.current
    val completed = item.status == TransferStatus.COMPLETED
    val incoming = !item.outgoing
    // Kept with remember, so the dialog flag lives only while this card stays in composition and
    // starts closed again if it leaves.
    var allFiles by remember { mutableStateOf(false) }
    // Outgoing transfers sit at the end edge and incoming ones at the start, like sent and
    // received chat messages.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (item.outgoing) Alignment.End else Alignment.Start,
    ) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            modifier = Modifier.widthIn(max = 340.dp),
        ) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(item.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                Text(
                    Formatter.formatShortFileSize(context, item.totalBytes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                item.items.take(3).forEach {
                    // A file gets Open only when the transfer is completed and incoming, the entry
                    // is not a folder and it has a localPath; TransferFileListItem applies the
                    // same rule to the dialog rows.
                    TransferFileRow(it, strings, completed && incoming && !it.directory && it.localPath != null, open)
                }
                // With four files, for example, three rows show and this button reveals the fourth
                // in the dialog; with three or fewer it is absent.
                if (item.items.size > 3) {
                    TextButton(onClick = { allFiles = true }) { Text(strings[UiText.VIEW_ALL_FILES]) }
                }
                if (item.status == TransferStatus.RECEIVING || item.status == TransferStatus.SENDING) {
                    // The fraction is completedBytes over totalBytes, e.g. 250 of 1000 gives 0.25;
                    // a zero total shows an empty bar instead of dividing by zero.
                    val done = if (item.totalBytes > 0) item.completedBytes.toFloat() / item.totalBytes else 0f
                    // coerceIn keeps the bar within 0 to 1, so 1200 of 1000 bytes draws a full
                    // bar.
                    LinearProgressIndicator(progress = { done.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                }
                // UNCONFIRMED counts as failed here only for colouring; it still offers Try again
                // below.
                val failed = item.status == TransferStatus.FAILED || item.status == TransferStatus.UNCONFIRMED
                Text(
                    strings[transferLine(item)],
                    color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The extra line appears only for a failed transfer whose errorLine result differs
                // from TRANSFER_FAILED, because that text would repeat the FAILED status line.
                errorLine(item.errorCode)?.takeIf { failed && it != UiText.TRANSFER_FAILED }?.let {
                    Text(strings[it], color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                if (completed && incoming) {
                    Text(strings[UiText.FILES_SAVED_IN_APP], style = MaterialTheme.typography.bodySmall)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // REJECTED, CANCELLED and FAILED fall to else and show no buttons, as does a
                    // completed outgoing transfer.
                    when (item.status) {
                        // An incoming offer can be received or declined; the sender of the same
                        // offer can only cancel it.
                        TransferStatus.OFFERED -> if (incoming) {
                            Button(onClick = accept) { Text(strings[UiText.RECEIVE]) }
                            TextButton(onClick = reject) { Text(strings[UiText.DECLINE]) }
                        } else {
                            TextButton(onClick = cancel) { Text(strings[UiText.CANCEL_TRANSFER]) }
                        }
                        TransferStatus.UNCONFIRMED -> {
                            TextButton(onClick = retry) { Text(strings[UiText.TRY_AGAIN]) }
                            TextButton(onClick = cancel) { Text(strings[UiText.CANCEL_TRANSFER]) }
                        }
                        TransferStatus.PREPARING, TransferStatus.RECEIVING, TransferStatus.SENDING, TransferStatus.QUEUED ->
                            TextButton(onClick = cancel) { Text(strings[UiText.CANCEL_TRANSFER]) }
                        TransferStatus.COMPLETED -> if (incoming) {
                            TextButton(onClick = export) { Text(strings[UiText.SAVE_FILES]) }
                        }
                        else -> Unit
                    }
                }
            }
        }
    }
    // Built outside the bubble Column, so the dialog does not depend on the card's layout or width
    // limit.
    if (allFiles) {
        val files = item.items
        AlertDialog(
            onDismissRequest = { allFiles = false },
            confirmButton = { TextButton(onClick = { allFiles = false }) { Text(strings[UiText.DONE]) } },
            title = { Text(item.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    // Each row is keyed by its file path, which Compose requires to be unique
                    // within the list, and every row gets the null content type from
                    // TransferFileListNullItem, so all rows count as one type.
                    items(
                        count = files.size,
                        key = TransferFileListItemKey({ (it as TransferItem).path }, files),
                        contentType = TransferFileListItemContentType(
                            TransferFileListNullItem, files,
                        ),
                    ) { TransferFileListItem(files, strings, completed, item, open)(this, it) }
                }
            },
        )
    }
}

/**
 * The when covers every TransferStatus without else, so adding a status fails to compile until it
 * gets a label; only OFFERED depends on direction.
 */
private fun transferLine(transfer: TransferRecord): UiText = when (transfer.status) {
    TransferStatus.PREPARING -> UiText.PREPARING_ATTACHMENTS
    TransferStatus.OFFERED -> if (transfer.outgoing) UiText.WAITING_FOR_RECIPIENT else UiText.INCOMING_FILES
    TransferStatus.RECEIVING -> UiText.RECEIVING
    TransferStatus.SENDING -> UiText.SENDING_FILES
    TransferStatus.QUEUED -> UiText.WAITING_FOR_CONNECTION
    TransferStatus.UNCONFIRMED -> UiText.DELIVERY_UNCONFIRMED
    TransferStatus.COMPLETED -> UiText.COMPLETED
    TransferStatus.REJECTED -> UiText.DECLINED
    TransferStatus.CANCELLED -> UiText.CANCELLED
    TransferStatus.FAILED -> UiText.TRANSFER_FAILED
}

/**
 * One file or folder of a transfer; Open shows only when canOpen.
 */
@Composable
internal fun TransferFileRow(item: TransferItem, strings: UiStrings, canOpen: Boolean, onOpen: (TransferItem) -> Unit) {
    val context = LocalContext.current
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The file path doubles as the thumbnail's content description.
        AttachmentThumbnail(item.previewPath, item.directory, item.path, strings, Modifier.size(40.dp))
        // weight(1f) lets the text take the remaining width, keeping the Open button at the end of
        // the row.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(item.path, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            // Folders show the folder label instead of a size.
            Text(
                if (item.directory) strings[UiText.FOLDER] else Formatter.formatShortFileSize(context, item.size),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (canOpen) TextButton(onClick = { onOpen(item) }) { Text(strings[UiText.OPEN]) }
    }
}

/**
 * The image at path when it decodes, else a placeholder shape for a folder or a file.
 */
@Composable
internal fun AttachmentThumbnail(
    path: String?,
    directory: Boolean,
    contentDescription: String,
    s: UiStrings,
    modifier: Modifier = Modifier,
) {
    // Starts at null and restarts whenever path changes; the decode runs on the IO dispatcher, and
    // a null path or a null result from loadBitmap leaves the icon showing.
    val bitmap by produceState<ImageBitmap?>(null, path) {
        value = path?.let { withContext(Dispatchers.IO) { loadBitmap(it) } }
    }
    Box(
        modifier = modifier.clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // Copying the delegated state into a local val allows the smart cast to non-null below.
        val image = bitmap
        if (image != null) {
            Image(
                image,
                contentDescription = "${s[UiText.IMAGE_PREVIEW]}: $contentDescription",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // The folder icon is announced as a folder; the file icon has no content description.
            Icon(
                if (directory) PhosphorIcons.Folder else PhosphorIcons.File,
                contentDescription = if (directory) s[UiText.FOLDER] else null,
                tint = if (directory) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary,
            )
        }
    }
}
