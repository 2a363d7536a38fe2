package com.belrilin.lansender

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

// The authority of the FileProvider that the manifest declares for files/received.
private const val FILES_AUTHORITY = "com.belrilin.lansender.files"

/**
 * Shows a received file in another app through a content URI with read access; pickerError
 * becomes "open_file" when no app can open it.
 */
internal fun openReceived(context: Context, pickerError: MutableState<String?>, item: TransferItem) {
    val file = File(item.localPath ?: return)
    val uri = FileProvider.getUriForFile(context, FILES_AUTHORITY, file)
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT)) ?: "*/*"
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        pickerError.value = "open_file"
    }
}

/**
 * Remembers the transfer, clears the last outcome and opens the folder picker, whose result runs
 * exportPickerJob; without a picker the outcome is NO_FILE_PICKER.
 */
internal fun beginExport(
    exportTransferId: MutableState<String?>,
    exportPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    exportOutcome: MutableState<UiText?>,
    transfer: TransferRecord,
) {
    exportTransferId.value = transfer.id
    exportOutcome.value = null
    try {
        exportPicker.launch(null)
    } catch (_: ActivityNotFoundException) {
        exportTransferId.value = null
        exportOutcome.value = UiText.NO_FILE_PICKER
    }
}
