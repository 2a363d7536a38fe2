/*
 * Runs the transfer state machine for both directions, with every public entry point reading and
 * changing one map of transfers keyed by transfer id. An outgoing batch is sent by offer as an
 * offer, hashed manifest entries and a manifest end on the control channel. It then waits for a
 * TRANSFER_RESPONSE in control and streams frames from producer over a data link until both sides
 * exchange TRANSFER_COMPLETE. An incoming transfer is built from control records, accepted with a
 * random token, bound to a link by DATA_HELLO in data, written file by file into a staging
 * directory and atomically moved by complete. Failures, cancels, stalls and shutdown all end in
 * terminal, which releases streams, links and directories and publishes the final record.
 */
package com.belrilin.lansender

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

/**
 * Collaborators come in as functions. controlId returns null when the peer has no control session,
 * which makes offer throw "Disconnected". The default schedulePreviews runs the work inline and
 * then hands its result to done. The default retainOutgoing returns false, so by default terminal
 * always cleans up an outgoing batch's owned directory.
 */
internal class TransferEngine(
    private val context: Context,
    private val localId: () -> String,
    private val controlId: (String) -> String?,
    private val enqueueControl: (String, List<ByteArray>, (() -> Unit)?) -> Unit,
    private val startData: (String, String, Iterator<WireFrame>) -> Unit,
    private val publish: (TransferRecord) -> Unit,
    private val schedulePreviews: ((() -> Map<String, String>), ((Map<String, String>) -> Unit)) -> Unit = { work, done -> done(work()) },
    private val retainOutgoing: (String, String) -> Boolean = { _, _ -> false }
) {
    // Entries stay here after reaching a final status until clear removes them, so an incoming
    // offer that reuses a finished id is still refused.
    private val transfers = mutableMapOf<String, Transfer>()
    // Only these statuses count toward the limit of 8 concurrent transfers checked in offer and in
    // TRANSFER_OFFER, and most handlers ignore transfers outside this set.
    private val active = setOf(
        TransferStatus.PREPARING,
        TransferStatus.OFFERED,
        TransferStatus.RECEIVING,
        TransferStatus.SENDING
    )

    // The constructor fields are the values announced in the offer. Incoming manifests are checked
    // against count, roots and bytes. batch is only set for outgoing transfers.
    private class Transfer(
        val peer: String,
        val id: String,
        val offerId: String,
        val control: String,
        val count: Int,
        val roots: Int,
        val bytes: Long,
        val title: String,
        val outgoing: Boolean,
        val batch: PreparedBatch? = null
    ) {
        val entries = mutableListOf<PreparedAttachment>()
        // Hashes the exact encoded bytes of every MANIFEST_ENTRY header in index order on both
        // sides, so manifest_sha256 only matches when the header bytes are identical.
        val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
        // Holds AttachmentPathPolicy collision keys; a failed add marks a duplicate path and
        // rejects the entry.
        val paths = mutableSetOf<String>()
        var manifestComplete = false
        var status = TransferStatus.OFFERED
        var total = 0L
        // An outgoing transfer keeps the token the peer sent in its response and echoes it in
        // DATA_HELLO. An incoming one keeps the locally generated token until DATA_HELLO consumes
        // and clears it.
        var token: String? = null
        var link: DataLink? = null
        // nextFile is where the next FILE_BEGIN search starts; activeIndex is -1 while no file is
        // open; offset counts bytes written to the open file.
        var nextFile = 0
        var activeIndex = -1
        var offset = 0L
        var output: FileOutputStream? = null
        var fileDigest: MessageDigest? = null
        // stage is filesDir/receiving/<id> while receiving. committed is filesDir/received/<id>
        // after the move, and from then on terminal only ever reports COMPLETED.
        var stage: File? = null
        var committed: File? = null
        // Read by tick for the 30-second stall rule and reset on accept and on throttled chunk
        // progress.
        var lastProgress = SystemClock.elapsedRealtime()
        val timestamp = System.currentTimeMillis()
        var previews: Map<String, String> = emptyMap()
        // Set by producer when it emits sender_done; complete requires it before accepting
        // receiver_committed.
        @Volatile var senderFinished = false
        // True only after dataDisconnected failed the transfer while its control session stayed
        // the same; it lets a later CANCEL replace FAILED, and terminal clears it.
        var dataConnectionFailed = false
    }

    private fun sendControl(peer: String, headers: List<ByteArray>, onFlushed: (() -> Unit)? = null) =
        enqueueControl(peer, headers, onFlushed)

    // Each call puts a fresh UUID in "id". offer keeps its offer's id as offerId so that a
    // TRANSFER_RESPONSE correlation_id can be matched to it.
    private fun envelope(type: String, id: String) = JSONObject()
        .put("major", 2)
        .put("minor", 0)
        .put("type", type)
        .put("id", UUID.randomUUID().toString())
        .put("sender", localId())
        .put("transfer_id", id)

    // JSONObject escapes slashes; the wire format carries them unescaped.
    private fun encode(header: JSONObject): ByteArray = header.toString().replace("\\/", "/").toByteArray()
    // An item gets a local path only after commit, e.g. committed dir files/received/abc with path
    // a/b.txt gives files/received/abc/a/b.txt. Previews are looked up by the same relative path.
    private fun record(t: Transfer, error: String? = null) = TransferRecord(
        t.id,
        t.peer,
        t.outgoing,
        t.timestamp,
        t.title,
        t.entries.map { TransferItem(it.path, it.size, it.directory, t.committed?.let { dir -> File(dir, it.path).path }, t.previews[it.path]) },
        t.bytes,
        t.status,
        t.total,
        error
    )

    private fun update(t: Transfer, error: String? = null) = publish(record(t, error))

    // Registers the transfer before anything is sent, so a quick response can find it. Example
    // top_level_count: entries docs, docs/a.txt and pic.jpg have roots docs and pic.jpg, giving 2.
    fun offer(peer: String, batch: PreparedBatch) {
        require(batch.entries.isNotEmpty() && batch.entries.size <= MAX_ENTRIES && batch.totalBytes in 0..MAX_BYTES)
        // With fewer than 8 already active, this transfer brings the count to at most 8.
        check(transfers.values.count { it.status in active } < 8)
        val control = checkNotNull(controlId(peer)) { "Disconnected" }
        val offer = envelope("TRANSFER_OFFER", batch.id)
            .put("display_name", batch.displayName)
            .put("entry_count", batch.entries.size)
            .put("top_level_count", batch.entries.map { it.path.substringBefore('/') }.toSet().size)
            .put("total_bytes", batch.totalBytes.toString())
        val transfer = Transfer(
            peer,
            batch.id,
            offer.getString("id"),
            control,
            batch.entries.size,
            offer.getInt("top_level_count"),
            batch.totalBytes,
            batch.displayName,
            true,
            batch
        )
        transfer.entries.addAll(batch.entries)
        transfer.manifestComplete = true
        // All headers go out in one enqueue call, in the order offer, entries by index, end.
        val wire = mutableListOf(encode(offer))
        batch.entries.forEachIndexed { index, entry ->
            val header = envelope("MANIFEST_ENTRY", batch.id)
                .put("index", index)
                .put("kind", if (entry.directory) "directory" else "file")
                .put("path", entry.path)
                .put("size", entry.size.toString())
                .put("modified_utc", entry.modifiedUtc)
            entry.sha256?.let { header.put("sha256", it) }
            val bytes = encode(header)
            // Each entry header must pass NativeCore.validateTransfer with an empty payload before
            // sending. A failure throws before the transfer is registered or anything is queued.
            check(NativeCore.validateTransfer(bytes, ByteArray(0), localId()))
            // The digest covers the same bytes that are placed on the wire, matching what the
            // receiver hashes.
            transfer.digest.update(bytes)
            wire += bytes
        }
        val end = envelope("MANIFEST_END", batch.id)
            .put("entry_count", batch.entries.size)
            .put("manifest_sha256", hex(transfer.digest.digest()))
        wire += encode(end)
        transfers[transfer.id] = transfer
        // Any exception from publishing or queueing removes the transfer and publishes FAILED best
        // effort, with "storage" for LocalHistoryWriteFailure. The error is then rethrown to the
        // caller.
        try {
            update(transfer)
            sendControl(peer, wire)
        } catch (error: Exception) {
            transfers.remove(transfer.id)
            transfer.status = TransferStatus.FAILED
            runCatching { update(transfer, if (error is LocalHistoryWriteFailure) "storage" else "transfer") }
            throw error
        }
    }

    // Returns false for refused records, unknown types and unknown ids, and true for handled or
    // stale ones. An exception in any branch fails the transfer if it belongs to this peer.
    fun control(peer: String, header: ByteArray, json: JSONObject): Boolean {
        if (!NativeCore.validateTransfer(header, ByteArray(0), peer)) return false
        val id = json.getString("transfer_id")
        val type = json.getString("type")
        try {
            when (type) {
                "TRANSFER_OFFER" -> {
                    // Refusing here returns false without reaching the catch, so an existing
                    // transfer with the same id is left untouched.
                    if (transfers.containsKey(id) || transfers.values.count { it.status in active } >= 8) return false
                    val count = json.getInt("entry_count")
                    val roots = json.getInt("top_level_count")
                    val bytes = json.getString("total_bytes").toLong()
                    // A failed require is caught below, but no entry exists yet, so nothing is
                    // marked failed.
                    require(count in 1..4096 && roots in 1..count && bytes in 0..MAX_BYTES)
                    val control = controlId(peer) ?: return false
                    // The transfer starts OFFERED with an incomplete manifest, and accept refuses
                    // it until MANIFEST_END succeeds.
                    transfers[id] = Transfer(peer, id, json.getString("id"), control, count, roots, bytes, json.getString("display_name"), false)
                }
                "MANIFEST_ENTRY" -> {
                    val t = transfers[id] ?: return false
                    check(t.peer == peer && !t.outgoing && !t.manifestComplete && t.entries.size < t.count)
                    // Entries must arrive strictly as 0, 1, 2…, because each index has to equal
                    // the number stored so far.
                    check(json.getInt("index") == t.entries.size)
                    val path = json.getString("path")
                    // The path must come back unchanged from validateRelativePath, and its
                    // collision key must be new.
                    check(validPath(path) && t.paths.add(AttachmentPathPolicy.collisionKey(path)))
                    val directory = json.getString("kind") == "directory"
                    val size = json.getString("size").toLong()
                    // The subtraction form checks that earlier sizes plus this size stay within
                    // the declared total, e.g. bytes 100, existing 60, size 50 gives 60 <= 50,
                    // which fails.
                    check(size in 0..MAX_BYTES && t.entries.sumOf { it.size } <= t.bytes - size)
                    t.entries += PreparedAttachment(
                        path,
                        size,
                        if (directory) null else json.getString("sha256"),
                        directory,
                        null,
                        json.getString("modified_utc")
                    )
                    // The raw header bytes as received are hashed, not the parsed JSON.
                    t.digest.update(header)
                }
                "MANIFEST_END" -> {
                    val t = transfers[id] ?: return false
                    check(t.peer == peer && !t.outgoing && !t.manifestComplete)
                    // Count, byte total, root count and manifest digest must all match the offer
                    // and the end record. manifestComplete then blocks any second MANIFEST_END.
                    check(
                        t.entries.size == t.count && json.getInt("entry_count") == t.count &&
                            t.entries.sumOf { it.size } == t.bytes &&
                            t.entries.map { it.path.substringBefore('/') }.toSet().size == t.roots &&
                            hex(t.digest.digest()) == json.getString("manifest_sha256")
                    )
                    // Every ancestor of an entry must itself be a directory entry.
                    val byPath = t.entries.associateBy { it.path }
                    // For a/b/c.txt the loop checks a/b and then a; a top-level entry exits on the
                    // first pass.
                    t.entries.forEach {
                        var parent = it.path
                        while (true) {
                            parent = parent.substringBeforeLast('/', "")
                            if (parent.isEmpty()) break
                            check(byPath[parent]?.directory == true)
                        }
                    }
                    t.manifestComplete = true
                    update(t)
                }
                "TRANSFER_RESPONSE" -> {
                    val t = transfers[id] ?: return false
                    check(t.peer == peer && t.outgoing)
                    // A response that arrives after the transfer ended is acknowledged as handled
                    // but changes nothing.
                    if (t.status !in active) return true
                    check(t.status == TransferStatus.OFFERED)
                    // The response must answer our own offer message and arrive over the same
                    // control session the offer used.
                    check(
                        json.getString("correlation_id") == t.offerId &&
                            controlId(peer) == t.control
                    )
                    if (json.getString("decision") == "reject") {
                        terminal(t, TransferStatus.REJECTED)
                    } else {
                        // The peer's token is kept for producer to send in DATA_HELLO.
                        t.token = json.getString("transfer_token")
                        t.status = TransferStatus.SENDING
                        update(t)
                        // SENDING is published before the stream starts, and producer reads t as
                        // it goes.
                        startData(peer, id, producer(t))
                    }
                }
                "TRANSFER_PROGRESS" -> {
                    val t = transfers[id] ?: return false
                    check(t.peer == peer && t.outgoing)
                    if (t.status !in active) return true
                    val total = json.getString("acknowledged_bytes").toLong()
                    // Acknowledged bytes may only grow and never pass the declared total.
                    check(total <= t.bytes && total >= t.total)
                    t.total = total
                    update(t)
                }
                "TRANSFER_COMPLETE" -> {
                    val t = transfers[id] ?: return false
                    check(t.peer == peer)
                    complete(t, json)
                }
                "CANCEL" -> {
                    // An unknown id has nothing to cancel and counts as handled.
                    val t = transfers[id] ?: return true
                    if (t.peer != peer || controlId(peer) != t.control) return false
                    // A transfer that failed only on its data connection can still be cancelled.
                    if (t.status !in active && (t.status != TransferStatus.FAILED || !t.dataConnectionFailed)) return true
                    terminal(t, TransferStatus.CANCELLED)
                }
                else -> return false
            }
        } catch (_: Exception) {
            // Only the peer that owns the transfer can fail it through a bad record.
            transfers[id]?.takeIf { it.peer == peer }?.let { terminal(it, TransferStatus.FAILED, "transfer") }
            return false
        }
        return true
    }

    // Only an incoming, fully described, still-offered transfer whose control session is unchanged
    // can be accepted. Any failed check marks it FAILED with "transfer".
    fun accept(id: String) {
        val t = transfers[id] ?: return
        try {
            check(!t.outgoing && t.manifestComplete && t.status == TransferStatus.OFFERED)
            check(controlId(t.peer) == t.control)
            // Requires 16 MiB of headroom, e.g. a 100 MiB transfer needs more than 116 MiB free.
            check(context.filesDir.usableSpace > t.bytes + 16L * 1_048_576)
            val bytes = ByteArray(32)
            // 32 random bytes become a 64-character hex token, which DATA_HELLO must present.
            SecureRandom().nextBytes(bytes)
            t.token = hex(bytes)
            t.status = TransferStatus.RECEIVING
            // Restarts the stall timer, so the sender has 30 seconds to open the data link before
            // tick fails the transfer.
            t.lastProgress = SystemClock.elapsedRealtime()
            val response = envelope("TRANSFER_RESPONSE", t.id)
                .put("correlation_id", t.offerId)
                .put("decision", "accept")
                .put("transfer_token", t.token!!)
            update(t)
            sendControl(t.peer, listOf(encode(response)))
        } catch (_: Exception) {
            terminal(t, TransferStatus.FAILED, "transfer")
        }
    }

    // Works only on incoming offers. The reject message is best effort, and the local REJECTED
    // state is set either way.
    fun reject(id: String) {
        val t = transfers[id] ?: return
        if (t.outgoing || t.status != TransferStatus.OFFERED) return
        runCatching {
            sendControl(
                t.peer,
                listOf(
                    encode(
                        envelope("TRANSFER_RESPONSE", id)
                            .put("correlation_id", t.offerId)
                            .put("decision", "reject")
                            .put("reason", "Declined")
                    )
                )
            )
        }
        terminal(t, TransferStatus.REJECTED)
    }

    // Sends CANCEL best effort, then ends the transfer locally whether or not that send worked.
    fun cancel(id: String) {
        val t = transfers[id] ?: return
        if (t.status !in active) return
        runCatching { sendControl(t.peer, listOf(encode(envelope("CANCEL", id).put("reason", "Cancelled")))) }
        terminal(t, TransferStatus.CANCELLED)
    }

    // Handles one record from a data link. The transfer must exist, belong to the link's peer and
    // be active. Any exception is logged and fails the transfer.
    fun data(link: DataLink, header: ByteArray, payload: ByteArray, json: JSONObject): Boolean {
        if (!NativeCore.validateTransfer(header, payload, link.peerId)) {
            Log.w(TAG, "Strict data-record validation failed")
            return false
        }
        val id = json.getString("transfer_id")
        val t = transfers[id] ?: return false
        try {
            check(t.peer == link.peerId && t.status in active)
            when (json.getString("type")) {
                "DATA_HELLO" -> {
                    // DATA_HELLO is accepted once, only by the receiver and only before a link is
                    // bound.
                    check(
                        !t.outgoing && t.status == TransferStatus.RECEIVING &&
                            t.link == null && t.token != null
                    )
                    check(
                        json.getString("recipient") == localId() &&
                            json.getString("control_session_id") == t.control &&
                            controlId(t.peer) == t.control &&
                            MessageDigest.isEqual(
                                json.getString("transfer_token").toByteArray(),
                                t.token!!.toByteArray()
                            )
                    )
                    // Clearing the token means a repeated hello fails the check above.
                    t.token = null
                    t.link = link
                    t.stage = File(File(context.filesDir, "receiving"), t.id).apply {
                        parentFile!!.mkdirs()
                        // mkdir fails if the stage already exists, so a leftover directory stops
                        // the transfer.
                        check(!exists() && mkdir())
                    }
                    // Parents are created before their children.
                    t.entries.filter { it.directory }
                        .sortedBy { it.path.count { c -> c == '/' } }
                        .forEach { check(File(t.stage!!, it.path).mkdirs()) }
                    update(t)
                }
                "FILE_BEGIN" -> {
                    check(!t.outgoing && t.link?.linkId == link.linkId && t.output == null)
                    // Files must arrive in manifest order with none skipped, e.g. for entries [dir
                    // a, file a/x, file b] with nextFile 0, the expected index is 1.
                    val index = t.entries.indices.firstOrNull { it >= t.nextFile && !t.entries[it].directory }
                        ?: error("Unexpected file")
                    check(json.getInt("index") == index)
                    val entry = t.entries[index]
                    checkBoundary(json, entry)
                    val output = File(t.stage!!, entry.path)
                    // Each file is created fresh; an existing file at that path fails the record.
                    check(!output.exists() && output.createNewFile())
                    t.output = FileOutputStream(output)
                    t.fileDigest = MessageDigest.getInstance("SHA-256")
                    t.activeIndex = index
                    t.offset = 0
                }
                "FILE_CHUNK" -> {
                    check(!t.outgoing && t.link?.linkId == link.linkId && t.output != null)
                    check(json.getInt("index") == t.activeIndex)
                    val entry = t.entries[t.activeIndex]
                    // A chunk must start exactly where the last one ended and must not run past
                    // the entry's size.
                    check(
                        json.getString("offset").toLong() == t.offset &&
                            payload.size <= entry.size - t.offset
                    )
                    t.output!!.write(payload)
                    t.fileDigest!!.update(payload)
                    t.offset += payload.size
                    t.total += payload.size
                    // Progress is published and acknowledged back over the same link at most about
                    // every 250 ms.
                    if (SystemClock.elapsedRealtime() - t.lastProgress > 250) {
                        t.lastProgress = SystemClock.elapsedRealtime()
                        update(t)
                        link.sendFrame(
                            WireFrame(
                                encode(
                                    envelope("TRANSFER_PROGRESS", id)
                                        .put("acknowledged_bytes", t.total.toString())
                                ),
                                null
                            ),
                            null
                        )
                    }
                }
                "FILE_END" -> {
                    check(!t.outgoing && t.link?.linkId == link.linkId && t.output != null)
                    check(json.getInt("index") == t.activeIndex)
                    val entry = t.entries[t.activeIndex]
                    checkBoundary(json, entry)
                    // Length and SHA-256 must match the manifest. The sync then flushes the file
                    // to disk before it can be committed.
                    check(t.offset == entry.size && hex(t.fileDigest!!.digest()) == entry.sha256)
                    t.output!!.fd.sync()
                    t.output!!.close()
                    t.output = null
                    t.fileDigest = null
                    // The next FILE_BEGIN search starts after this file.
                    t.nextFile = t.activeIndex + 1
                    t.activeIndex = -1
                    update(t)
                }
                "TRANSFER_COMPLETE" -> {
                    // A receiver only accepts completion from its bound link.
                    check(t.outgoing || t.link?.linkId == link.linkId)
                    complete(t, json, link)
                }
                "TRANSFER_PROGRESS" -> {
                    check(t.outgoing)
                    val total = json.getString("acknowledged_bytes").toLong()
                    check(total <= t.bytes && total >= t.total)
                    t.total = total
                    update(t)
                }
                else -> return false
            }
            return true
        } catch (error: Exception) {
            // Logs the first stack frame inside this class, so the failing check can be found by
            // method name and line.
            val location = error.stackTrace.firstOrNull { it.className == TransferEngine::class.java.name }
            Log.w(TAG, "Rejected data record ${json.optString("type")} at ${location?.methodName}:${location?.lineNumber} (${error.javaClass.simpleName})")
            if (t.peer == link.peerId) terminal(t, TransferStatus.FAILED, "transfer")
            return false
        }
    }

    // Boundary records must repeat the manifest's path, size and hash exactly.
    private fun checkBoundary(json: JSONObject, entry: PreparedAttachment) {
        check(
            json.getString("path") == entry.path &&
                json.getString("size").toLong() == entry.size &&
                json.getString("sha256") == entry.sha256
        )
    }

    // Shared by control and data. Repeats after the transfer ends or commits return quietly.
    private fun complete(t: Transfer, json: JSONObject, link: DataLink? = null) {
        if (t.status !in active || t.committed != null) return
        check(json.getString("acknowledged_bytes").toLong() == t.bytes)
        if (t.outgoing) {
            // The sender finishes only after producer has emitted sender_done and the receiver
            // reports it has committed.
            check(t.senderFinished && json.getString("status") == "receiver_committed")
            t.total = t.bytes
            terminal(t, TransferStatus.COMPLETED)
            return
        }
        // The receiver commits only after sender_done, with no open file, every byte counted, and
        // every file index below nextFile.
        check(
            json.getString("status") == "sender_done" && t.output == null &&
                t.total == t.bytes &&
                t.entries.indices.all { it < t.nextFile || t.entries[it].directory }
        )
        val stage = checkNotNull(t.stage) { "Missing stage" }
        val final = File(File(context.filesDir, "received"), t.id).apply {
            parentFile!!.mkdirs()
            check(!exists())
        }
        // ATOMIC_MOVE makes the move fail rather than fall back to a copy. After committed is set,
        // terminal turns any later outcome into COMPLETED.
        Files.move(stage.toPath(), final.toPath(), StandardCopyOption.ATOMIC_MOVE)
        t.committed = final
        t.stage = null
        update(t)
        val response = envelope("TRANSFER_COMPLETE", t.id)
            .put("status", "receiver_committed")
            .put("acknowledged_bytes", t.bytes.toString())
        val frame = WireFrame(encode(response), null)
        // Runs once the commit acknowledgement has been flushed to the sender.
        val finalize = {
            if (transfers[t.id] === t && t.committed != null) {
                t.status = TransferStatus.COMPLETED
                runCatching { update(t) }
                preview(t, t.entries.filter { !it.directory }.map { it.path to File(final, it.path) })
            }
        }
        // The reply goes back on the link that delivered the completion, or on the control channel
        // when it came through control.
        link?.sendFrame(frame, finalize) ?: sendControl(t.peer, listOf(frame.header), finalize)
    }

    // Yields frames in phases: 0 sends DATA_HELLO; 1 opens the next file or ends with sender_done;
    // 2 streams chunks until end of file and then FILE_END. A 600 KiB file gives BEGIN, chunks of
    // at most 256 KiB, END, then COMPLETE.
    private fun producer(t: Transfer) = object : Iterator<WireFrame>, AutoCloseable {
        var phase = 0
        var finished = false
        var index = -1
        var input: FileInputStream? = null
        var offset = 0L
        override fun hasNext() = !finished
        override fun next(): WireFrame {
            check(!finished)
            if (phase == 0) {
                phase = 1
                return WireFrame(
                    encode(
                        envelope("DATA_HELLO", t.id)
                            .put("recipient", t.peer)
                            .put("control_session_id", t.control)
                            .put("transfer_token", t.token)
                    ),
                    null
                )
            }
            if (phase == 1) {
                // Searches strictly after the previous index and skips directories; when none is
                // left, entries.size signals the end.
                index = t.entries.indices.firstOrNull { it > index && !t.entries[it].directory }
                    ?: t.entries.size
                if (index == t.entries.size) {
                    finished = true
                    // The flag is set when the final frame is produced, before it is transmitted.
                    t.senderFinished = true
                    return WireFrame(
                        encode(
                            envelope("TRANSFER_COMPLETE", t.id)
                                .put("status", "sender_done")
                                .put("acknowledged_bytes", t.bytes.toString())
                        ),
                        null
                    )
                }
                val entry = t.entries[index]
                // Outgoing file entries need a localPath, and a null one throws here.
                input = FileInputStream(entry.localPath!!)
                offset = 0
                phase = 2
                return boundary("FILE_BEGIN", entry)
            }
            val entry = t.entries[index]
            // Each chunk gets its own buffer, which copyOf trims to the bytes read.
            val buffer = ByteArray(256 * 1024)
            val read = input!!.read(buffer)
            if (read < 0) {
                // End of file must coincide with the manifest size, so a file that changed length
                // since preparation fails.
                check(offset == entry.size)
                input!!.close()
                input = null
                phase = 1
                return boundary("FILE_END", entry)
            }
            check(read > 0 && read <= entry.size - offset)
            val header = envelope("FILE_CHUNK", t.id)
                .put("index", index)
                .put("offset", offset.toString())
                .put("length", read)
            offset += read
            return WireFrame(encode(header), buffer.copyOf(read))
        }

        private fun boundary(type: String, entry: PreparedAttachment) = WireFrame(
            encode(
                envelope(type, t.id)
                    .put("index", index)
                    .put("path", entry.path)
                    .put("size", entry.size.toString())
                    .put("sha256", entry.sha256)
            ),
            null
        )

        // Closes any open file and makes hasNext false.
        override fun close() {
            input?.close()
            input = null
            finished = true
        }
    }

    // Binds the data link once, so terminal and dataDisconnected can reach an outgoing transfer.
    fun bindOutgoing(id: String, link: DataLink) {
        val t = checkNotNull(transfers[id]) { "Missing transfer" }
        check(t.outgoing && t.peer == link.peerId && t.link == null)
        t.link = link
    }

    fun outgoingConnectionFailed(peer: String, id: String) {
        transfers[id]?.takeIf { it.peer == peer && it.outgoing && it.status in active }
            ?.let { terminal(it, TransferStatus.FAILED, "connection") }
    }

    // Losing the control session fails every active transfer with that peer.
    fun disconnected(peer: String) {
        transfers.values.filter { it.peer == peer && it.status in active }
            .forEach { terminal(it, TransferStatus.FAILED, "connection") }
    }

    // controlSurvived is computed before terminal and stored after it, because terminal clears
    // dataConnectionFailed. Committed transfers are excluded, since terminal reports them as
    // COMPLETED anyway.
    fun dataDisconnected(linkId: String) {
        transfers.values.filter { it.link?.linkId == linkId && it.status in active }.forEach {
            val controlSurvived = it.committed == null && controlId(it.peer) == it.control
            terminal(it, TransferStatus.FAILED, "connection")
            it.dataConnectionFailed = controlSurvived
        }
    }

    fun clear(peer: String) {
        // filter copies the matching values first, so removing from transfers during forEach is
        // fine. After removal the ids can be offered again.
        transfers.values.filter { it.peer == peer }.forEach { transfer ->
            if (transfer.status in active) cancel(transfer.id)
            transfer.previews.values.forEach { runCatching { File(it).delete() } }
            transfers.remove(transfer.id)
        }
    }

    // An active transfer fails after more than 30,000 ms without progress only if its manifest is
    // incomplete or it is RECEIVING with no data link, e.g. an offer that never sent MANIFEST_END
    // fails 31 s after creation.
    fun tick(now: Long) {
        transfers.values.filter {
            it.status in active && !((it.manifestComplete && (it.status != TransferStatus.RECEIVING || it.link != null)) ||
                (now - it.lastProgress) <= 30_000)
        }.forEach { terminal(it, TransferStatus.FAILED, "connection") }
    }

    // No CANCEL is sent here. Retained outgoing transfers end FAILED and keep their owned
    // directory; all others end CANCELLED.
    fun stop() {
        transfers.values.filter { it.status in active }.forEach {
            if (it.outgoing && retainOutgoing(it.peer, it.id)) {
                terminal(it, TransferStatus.FAILED, "connection")
            } else {
                terminal(it, TransferStatus.CANCELLED)
            }
        }
    }

    // Order matters: the flag is reset, a committed transfer reports COMPLETED and stops.
    // Otherwise it closes output, deletes stage, terminates the link and publishes. An outgoing
    // batch then gets previews or has its owned directory deleted.
    private fun terminal(t: Transfer, status: TransferStatus, error: String? = null) {
        t.dataConnectionFailed = false
        if (t.committed != null) {
            t.status = TransferStatus.COMPLETED
            runCatching { update(t) }
            return
        }
        t.status = status
        t.token = null
        runCatching { t.output?.close() }
        t.output = null
        t.stage?.deleteRecursively()
        t.stage = null
        t.link?.terminate()
        t.link = null
        // Publish failures are captured, and a failed record leaves the batch directory in place.
        val recorded = runCatching { update(t, error) }
        val batch = t.batch ?: return
        if (recorded.isFailure || retainOutgoing(t.peer, t.id)) return
        // On success the owned directory is deleted only after preview work has read its files.
        if (status == TransferStatus.COMPLETED) {
            preview(
                t,
                batch.entries.filter { !it.directory && it.localPath != null }
                    .map { it.path to File(it.localPath!!) },
                File(batch.ownedDirectory)
            )
        } else {
            File(batch.ownedDirectory).deleteRecursively()
        }
    }

    // Builds previews for up to 128 files, skipping files attachmentPreview returns null for. The
    // finally deletes the owned directory even if preview work throws. Previews are kept only if
    // the same transfer instance is still stored and COMPLETED; otherwise the generated files are
    // deleted.
    private fun preview(
        t: Transfer,
        files: List<Pair<String, File>>,
        owned: File? = null
    ) {
        schedulePreviews({
            try {
                files.take(128).mapNotNull { (path, file) ->
                    attachmentPreview(context, file)?.let { path to it }
                }.toMap()
            } finally {
                owned?.deleteRecursively()
            }
        }) { previews ->
            if (transfers[t.id] === t && t.status == TransferStatus.COMPLETED) {
                t.previews = previews
                runCatching { update(t) }
            } else {
                previews.values.forEach { File(it).delete() }
            }
        }
    }

    // True only when validateRelativePath returns the path unchanged; any exception counts as
    // invalid.
    private fun validPath(path: String) = runCatching {
        AttachmentPathPolicy.validateRelativePath(path) == path
    }.getOrDefault(false)

    companion object {
        private const val TAG = "LanSenderTransfer"
        // Matches the 4096 entry limit checked for incoming offers.
        const val MAX_ENTRIES = 4096
        // 8 GiB, which is 8,589,934,592 bytes.
        const val MAX_BYTES = 8L * 1024 * 1024 * 1024
    }
}
