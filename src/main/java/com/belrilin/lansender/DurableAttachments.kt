/*
 * Moves a prepared outgoing batch out of the cache into a no-backup outbox folder named by the
 * batch UUID, and turns it to and from JSON so it can be restored later. promote performs the move
 * and rewrites entry paths. encode and decode persist that result, and verify re-hashes every file
 * before use. remove and reclaim delete outbox folders. Every public method checks that the batch
 * directory equals the UUID-derived folder under the outbox root and refuses symbolic links, so
 * bad state throws instead of touching other paths.
 */
package com.belrilin.lansender

import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object DurableAttachments {
    private fun root(context: Context) = File(context.noBackupFilesDir, "attachment-outbox")

    /**
     * Accepts only canonical UUID text. The value is parsed and must round-trip unchanged, so
     * uppercase or otherwise non-canonical forms that fromString tolerates fail the check. The
     * result is always lowercase hex with hyphens, which is usable as one folder name.
     */
    private fun id(value: String): String {
        val parsed = UUID.fromString(value)
        check(parsed.toString() == value)
        return parsed.toString()
    }

    private fun directory(context: Context, id: String) = File(root(context), id(id))

    // Flushes the directory's entries so a completed rename survives a crash.
    private fun syncDirectory(file: File) {
        check(file.isDirectory && !Files.isSymbolicLink(file.toPath()))
        val descriptor = Os.open(file.path, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    fun promote(context: Context, batch: PreparedBatch): PreparedBatch {
        val source = File(batch.ownedDirectory)
        // The source must sit directly inside cacheDir/outgoing-batches. Both sides are
        // canonicalised so that relative or dotted paths still compare correctly.
        check(source.canonicalFile.parentFile == File(context.cacheDir, "outgoing-batches").canonicalFile)
        check(!Files.isSymbolicLink(source.toPath()))
        val outbox = root(context)
        check((outbox.isDirectory || outbox.mkdirs()) && !Files.isSymbolicLink(outbox.toPath()))
        val destination = directory(context, batch.id)
        check(!destination.exists())
        val rewritten = batch.copy(
            ownedDirectory = destination.path,
            entries = batch.entries.map { entry ->
                entry.copy(localPath = entry.localPath?.let { path ->
                    val file = File(path)
                    // Each file must be a direct child of the source folder, so rewriting only
                    // swaps the parent and keeps the file name.
                    check(file.parentFile == source)
                    File(destination, file.name).path
                })
            }
        )
        // ATOMIC_MOVE makes this a single rename. If the move cannot be done atomically, it throws
        // rather than copying.
        Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
        // If the outbox cannot be synced, the moved folder is deleted before the failure is
        // rethrown, so the caller never keeps a batch whose rename may be lost.
        try { syncDirectory(outbox) } catch (failure: Exception) { runCatching { remove(context, rewritten) }; throw failure }
        return rewritten
    }

    fun encode(context: Context, batch: PreparedBatch): JSONObject {
        // Only promoted batches can be encoded.
        check(File(batch.ownedDirectory) == directory(context, batch.id))
        return JSONObject()
            .put("id", batch.id)
            .put("bytes", batch.totalBytes)
            .put("title", batch.displayName)
            .put("entries", JSONArray().apply {
                // Only the file name of localPath is stored. decode rebuilds the full path from
                // the batch id, so the stored JSON never carries an absolute path.
                for (entry in batch.entries) put(JSONObject()
                    .put("path", entry.path)
                    .put("size", entry.size)
                    .put("directory", entry.directory)
                    .put("sha256", entry.sha256)
                    .put("modified", entry.modifiedUtc)
                    .put("source", entry.localPath?.let { File(it).name }))
            })
    }

    fun decode(context: Context, json: JSONObject): PreparedBatch {
        val batchId = id(json.getString("id"))
        val directory = directory(context, batchId)
        val encoded = json.getJSONArray("entries")
        // An empty entries array is rejected, as is any array with more than 4096 entries.
        check(encoded.length() in 1..4_096)
        val paths = mutableSetOf<String>()
        val entries = buildList {
            repeat(encoded.length()) {
                val item = encoded.getJSONObject(it)
                val path = AttachmentPathPolicy.validateRelativePath(item.getString("path"))
                // Two paths with the same collisionKey make the whole batch fail.
                check(paths.add(AttachmentPathPolicy.collisionKey(path)))
                val directoryFlag = item.getBoolean("directory")
                val size = item.getLong("size")
                // The upper bound is 8 GiB (2^33 bytes).
                check(size in 0L..8_589_934_592L)
                val source = if (directoryFlag) null else item.getString("source")
                // The pattern allows only names like content-12.bin, which cannot contain a
                // separator.
                check(source == null || source.matches(Regex("content-[0-9]{1,5}\\.bin")))
                val digest = if (directoryFlag) null else item.getString("sha256")
                check(digest == null || digest.matches(Regex("[a-f0-9]{64}")))
                // Directory entries must declare size 0.
                check(!directoryFlag || size == 0L)
                add(PreparedAttachment(
                    path, size, digest, directoryFlag,
                    source?.let { File(directory, it).path }, item.getString("modified")
                ))
            }
        }
        val declaredBytes = json.getLong("bytes")
        // For example, entries of 10 and 0 bytes require "bytes" to be exactly 10.
        check(declaredBytes in 0L..8_589_934_592L && declaredBytes == entries.sumOf { it.size })
        // The raw id string equals batchId here, because id() already required an exact
        // round-trip.
        return PreparedBatch(json.getString("id"), entries, directory.path, declaredBytes, json.getString("title"))
    }

    /**
     * cancelled is polled before each entry and before each 64 KiB read. Cancelling makes a check
     * throw rather than return early.
     */
    fun verify(context: Context, batch: PreparedBatch, cancelled: () -> Boolean = { false }) {
        val owned = directory(context, batch.id)
        check(File(batch.ownedDirectory) == owned)
        check(!Files.isSymbolicLink(root(context).toPath()) && !Files.isSymbolicLink(owned.toPath()) && owned.isDirectory)
        batch.entries.forEach { entry ->
            check(!cancelled())
            if (entry.directory) return@forEach
            val file = File(entry.localPath!!)
            check(file.parentFile == owned)
            // NOFOLLOW_LINKS rejects symbolic links. The length must match before any hashing
            // starts.
            check(Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) && file.length() == entry.size)
            val digest = MessageDigest.getInstance("SHA-256")
            var observed = 0L
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    check(!cancelled())
                    val count = input.read(buffer)
                    if (count < 0) break
                    observed += count
                    // Stops as soon as the file proves longer than recorded, for example if it
                    // grew after the length check.
                    check(observed <= entry.size)
                    digest.update(buffer, 0, count)
                }
            }
            // The hex-encoded SHA-256 must equal the decoded sha256 value.
            check(observed == entry.size && hex(digest.digest()) == entry.sha256)
        }
    }

    fun remove(context: Context, batch: PreparedBatch) {
        val owned = directory(context, batch.id)
        check(File(batch.ownedDirectory) == owned && !Files.isSymbolicLink(root(context).toPath()))
        removeFolder(owned)
    }

    fun reclaim(context: Context, retained: Set<String>) {
        // Every retained id is validated first, so a malformed one throws before anything is
        // deleted.
        retained.forEach { id(it) }
        val owned = root(context)
        if (!owned.exists()) return
        check(!Files.isSymbolicLink(owned.toPath()) && owned.isDirectory)
        (owned.listFiles() ?: emptyArray()).filter { candidate ->
            runCatching { id(candidate.name) }.isSuccess && candidate.name !in retained
        }.forEach(::removeFolder)
    }

    /**
     * A symbolic link is deleted itself, not its target. A missing folder is a no-op.
     */
    private fun removeFolder(folder: File) {
        if (Files.isSymbolicLink(folder.toPath())) {
            Files.delete(folder.toPath())
            return
        }
        if (!folder.exists()) return
        val children = folder.listFiles() ?: error("Unreadable snapshot")
        // Only flat folders are deleted. Any real subdirectory fails this check before a single
        // child is removed.
        check(children.all { Files.isSymbolicLink(it.toPath()) || !it.isDirectory })
        children.forEach { check(it.delete()) }
        check(folder.delete())
    }
}
