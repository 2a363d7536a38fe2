/*
 * Copies the files of a completed incoming transfer from app storage under filesDir/received/<id>
 * into a new folder created through DocumentsContract inside a document tree the user picked.
 * exportReceivedTransfer checks the record, creates the top folder, then walks the items in order.
 * It creates parent folders on demand through folder(), which caches each folder's URI by relative
 * path. Files are streamed in 64 KiB chunks, and checkCancelled runs between steps. Any error or
 * cancellation tries to delete the created top folder and rethrows.
 */
package com.belrilin.lansender

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

fun exportReceivedTransfer(context: Context, transfer: TransferRecord, tree: Uri, cancelled: () -> Boolean): TransferExportResult {
    if (transfer.outgoing || transfer.status != TransferStatus.COMPLETED || transfer.items.size > 4_096) throw IOException("export_not_completed")
    // createDocument needs a document URI as its parent, so the tree URI is turned into its root
    // document.
    val root = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
    val received = File(context.filesDir, "received").canonicalFile
    // canonicalFile resolves ".." and symlinks, so the parent check compares real paths.
    val source = File(received, transfer.id).canonicalFile
    // The transfer id must name a direct child of the received directory.
    if (source.parentFile != received) throw IOException("export_source")
    // Today's date plus the first 8 characters of a random UUID gives distinct names for repeated
    // exports on the same day.
    val name = "LanSender-${LocalDate.now()}-${UUID.randomUUID().toString().take(8)}"
    // created stays null until the top folder exists, so the catch block only deletes what this
    // call made.
    var created: Uri? = null
    try {
        checkCancelled(cancelled)
        val destination = DocumentsContract.createDocument(context.contentResolver, root, DocumentsContract.Document.MIME_TYPE_DIR, name) ?: throw IOException("export_directory")
        created = destination
        // The "" key maps to the export root, so top-level entries need no folder lookup.
        val folders = mutableMapOf("" to destination)
        val paths = linkedSetOf<String>()
        transfer.items.forEach { item ->
            checkCancelled(cancelled)
            val relative = AttachmentPathPolicy.validateRelativePath(item.path)
            // Two items that share a collision key abort the whole export.
            if (!paths.add(AttachmentPathPolicy.collisionKey(relative))) throw IOException("export_duplicate")
            if (item.directory) {
                // Directory items only create or reuse their folder, so empty directories still
                // appear.
                folder(folders, destination, context.contentResolver, cancelled, relative)
                return@forEach
            }
            val file = File(item.localPath ?: throw IOException("export_source")).canonicalFile
            // The separator suffix stops a sibling such as "<id>x" from passing the prefix test;
            // the length must also match the recorded size.
            if (!file.isFile || !file.path.startsWith(source.path + File.separator) || file.length() != item.size) throw IOException("export_source")
            // "a/b/c.txt" gives parent "a/b" and name "c.txt"; "c.txt" gives "", so the file lands
            // in the root.
            val parentPath = relative.substringBeforeLast('/', "")
            val parent = if (parentPath.isEmpty()) destination else folder(folders, destination, context.contentResolver, cancelled, parentPath)
            val fileName = relative.substringAfterLast('/')
            // "Photo.JPG" looks up "jpg"; no extension or an unknown one falls back to
            // octet-stream.
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)) ?: "application/octet-stream"
            val output = DocumentsContract.createDocument(context.contentResolver, parent, mime, fileName) ?: throw IOException("export_file")
            // Both use blocks close their streams even when a read, write or cancel check throws.
            val copied = file.inputStream().use { input ->
                val stream = context.contentResolver.openOutputStream(output, "w") ?: throw IOException("export_write")
                stream.use {
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        checkCancelled(cancelled)
                        val count = input.read(buffer)
                        if (count < 0) break
                        if (count == 0) continue
                        stream.write(buffer, 0, count); total += count
                    }
                    stream.flush()
                    total
                }
            }
            // Catches a source file that changed size between the length check and the copy.
            if (copied != item.size) throw IOException("export_changed")
        }
        // A cancel that arrives after the last item still triggers the rollback.
        checkCancelled(cancelled)
        return TransferExportResult(name, destination)
    } catch (error: Throwable) {
        // runCatching keeps a failed delete from replacing the original error.
        created?.let { runCatching { DocumentsContract.deleteDocument(context.contentResolver, it) } }
        throw error
    }
}

private fun checkCancelled(cancelled: () -> Boolean) {
    // The interrupt flag is only read, not cleared, so callers still see it.
    if (cancelled() || Thread.currentThread().isInterrupted) throw CancellationException("export_cancelled")
}

/**
 * Returns the cached URI, or creates the folder after recursively making sure its parent exists;
 * getOrPut stores the result so each path is created once.
 */
private fun folder(folders: MutableMap<String, Uri>, root: Uri, resolver: ContentResolver, cancelled: () -> Boolean, path: String): Uri =
    folders.getOrPut(path) {
        val normalized = AttachmentPathPolicy.validateRelativePath(path)
        val parentPath = normalized.substringBeforeLast('/', "")
        val parent = if (parentPath.isEmpty()) root else folder(folders, root, resolver, cancelled, parentPath)
        checkCancelled(cancelled)
        DocumentsContract.createDocument(resolver, parent, DocumentsContract.Document.MIME_TYPE_DIR, normalized.substringAfterLast('/')) ?: throw IOException("export_directory")
    }
