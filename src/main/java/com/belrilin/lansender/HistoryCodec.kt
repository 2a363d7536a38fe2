/*
 * Converts AppState to and from a version-1 JSON snapshot of peers, messages, drafts, pending
 * attachments and transfers. encode keeps the last 500 messages and the last 64 transfers, then
 * drops the oldest transfers while the UTF-8 text is over 16777216 bytes. decode checks the same
 * caps plus limits on drafts, pending entries and transfer items, and requires every id to be a
 * UUID. It keeps file paths only when they resolve inside the app's received or preview
 * directories. With recoverInterrupted, unfinished messages and transfers become FAILED, except
 * incoming transfers whose files are verified on disk, which become COMPLETED.
 */
package com.belrilin.lansender

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object HistoryCodec {
    fun encode(state: AppState): JSONObject {
        val root = JSONObject().put("version", 1)
        val peers = JSONArray()
        state.peers.forEach { peer ->
            peers.put(
                JSONObject()
                    .put("id", peer.id).put("name", peer.name).put("platform", peer.platform)
                    .put("address", peer.address).put("port", peer.port)
                    .put("fingerprint", peer.fingerprint).put("nonce", peer.nonce)
                    .put("changed", peer.identityChanged).put("directoryVisible", peer.directoryVisible)
            )
        }
        root.put("peers", peers)

        val messages = JSONArray()
        // takeLast keeps the newest entries by list order, matching the 500 limit that decode
        // enforces.
        state.messages.takeLast(500).forEach { message ->
            messages.put(
                JSONObject()
                    .put("id", message.id).put("peer", message.peerId).put("text", message.text)
                    .put("out", message.outgoing).put("time", message.timestamp)
                    .put("status", message.delivery.name).put("frame", message.frameId)
            )
        }
        root.put("messages", messages)

        val drafts = JSONObject()
        // Keys are peer ids, and decode rejects any key that does not parse as a UUID.
        state.drafts.forEach { (peer, text) -> drafts.put(peer, text) }
        root.put("drafts", drafts)

        val pending = JSONArray()
        // Attachments from all peers go into one flat array, each tagged with its peer, and decode
        // regroups them by that tag.
        state.pendingAttachments.forEach { (peer, attachments) ->
            attachments.forEach { attachment ->
                pending.put(
                    JSONObject().put("peer", peer).put("id", attachment.id)
                        .put("name", attachment.name).put("uri", attachment.sourceUri.toString())
                        .put("directory", attachment.directory).put("preview", attachment.previewPath)
                )
            }
        }
        root.put("pending", pending)

        val transfers = JSONArray()
        // The 64 cap matches the length check in decode.
        state.transfers.takeLast(64).forEach { record ->
            val items = JSONArray()
            record.items.forEach { item ->
                items.put(
                    JSONObject().put("path", item.path).put("size", item.size)
                        .put("directory", item.directory).put("local", item.localPath)
                        .put("preview", item.previewPath)
                )
            }
            transfers.put(
                JSONObject()
                    .put("id", record.id).put("peer", record.peerId).put("out", record.outgoing)
                    .put("time", record.timestamp).put("title", record.title).put("total", record.totalBytes)
                    .put("status", record.status.name).put("done", record.completedBytes).put("items", items)
            )
        }
        root.put("transfers", transfers)
        // Drop the oldest transfers until the encoded history fits the size budget
        while (root.toString().toByteArray(Charsets.UTF_8).size > 16777216 &&
            transfers.length() > 1) transfers.remove(0)
        // Peers and messages are never trimmed, so the encoded text can still exceed 33554432
        // bytes; in that case check throws IllegalStateException.
        check(root.toString().toByteArray(Charsets.UTF_8).size <= 33554432)
        return root
    }

    fun decode(context: Context, base: AppState, root: JSONObject, recoverInterrupted: Boolean = true): AppState {
        // Any other version, and any missing required field read with getX, throws, so nothing
        // partial is returned.
        check(root.getInt("version") == 1)
        // Names are cut to 64 characters; entries without "changed" or "directoryVisible" default
        // to false and true.
        val peers = root.getJSONArray("peers").iterable().map { item ->
            Peer(uuid(item, "id"), item.getString("name").take(64),
                item.getString("platform"), item.getString("address"), item.getInt("port"), item.getString("fingerprint"),
                item.getString("nonce"), 0L, false, item.optBoolean("changed"),
                directoryVisible = item.optBoolean("directoryVisible", true))
        }
        val messagesArray = root.getJSONArray("messages")
        check(messagesArray.length() <= 500)
        val messages = messagesArray.iterable().map { item ->
            val text = item.getString("text")
            check(TextPolicy.valid(text))
            // valueOf throws IllegalArgumentException on an unknown status name.
            val delivery = DeliveryState.valueOf(item.getString("status"))
            // A message still SENDING when saved never finished, so recovery turns it into FAILED;
            // frame is null when absent or JSON null.
            ChatMessage(uuid(item, "id"), uuid(item, "peer"), text, item.getBoolean("out"), item.getLong("time"),
                if (recoverInterrupted && delivery == DeliveryState.SENDING) DeliveryState.FAILED else delivery,
                if (item.has("frame") && !item.isNull("frame")) uuid(item, "frame") else null)
        }
        val draftsObject = root.getJSONObject("drafts")
        check(draftsObject.length() <= 256)
        // Each key is only validated as a UUID; the original string is kept, with the draft text
        // cut to 32768 characters.
        val drafts = draftsObject.keys().asSequence().associate {
            UUID.fromString(it)
            it to draftsObject.getString(it).take(32768)
        }
        val pendingArray = root.getJSONArray("pending")
        check(pendingArray.length() <= 32768)
        val grouped = pendingArray.iterable().groupBy { uuid(it, "peer") }
        val pending = grouped.mapValues { (_, values) ->
            values.map { item ->
                val sourceUri = Uri.parse(item.getString("uri")); check(sourceUri.scheme == "content")
                PendingAttachment(uuid(item, "id"), item.getString("name"), sourceUri,
                    item.getBoolean("directory"), safePath(context, item.optString("preview"), true))
            }
        }
        val transfersArray = root.getJSONArray("transfers")
        check(transfersArray.length() <= 64)
        val transfers = transfersArray.iterable().map { item ->
            val itemsArray = item.getJSONArray("items")
            check(itemsArray.length() <= 4096)
            val items = itemsArray.iterable().map { value ->
                TransferItem(AttachmentPathPolicy.validateRelativePath(value.getString("path")), value.getLong("size"),
                    value.getBoolean("directory"),
                    safePath(context, value.optString("local"), false), safePath(context, value.optString("preview"), true))
            }
            val transferId = uuid(item, "id")
            val older = recoverInterrupted && TransferStatus.valueOf(item.getString("status")) in setOf(
                TransferStatus.OFFERED, TransferStatus.PREPARING,
                TransferStatus.RECEIVING, TransferStatus.SENDING)
            // canonicalFile resolves ".." and links, so the prefix test below compares real
            // locations.
            val received = File(context.filesDir, "received/$transferId").canonicalFile
            // An interrupted incoming transfer whose files are all on disk counts as completed
            val recoverable = !item.getBoolean("out") && older &&
                items.isNotEmpty() && received.isDirectory && items.all { value ->
                    val file = File(received, value.path).canonicalFile
                    // The separator suffix requires each file to sit strictly inside the folder.
                    // For received path /r/X, an item "../Y" resolves to /r/Y, which fails the
                    // /r/X/ prefix.
                    file.path.startsWith(received.path + File.separator) &&
                        (if (value.directory) file.isDirectory else file.isFile && file.length() == value.size)
                }
            // Recovered items point at their files in the received folder.
            val verifiedItems = if (recoverable) {
                items.map { value -> value.copy(localPath = File(received, value.path).path) }
            } else {
                items
            }
            // Recoverable transfers become COMPLETED with done set to total. Other interrupted
            // ones become FAILED with reason "connection". The rest keep their stored status with
            // no reason; for example, RECEIVING with one missing file gives FAILED.
            TransferRecord(transferId, uuid(item, "peer"), item.getBoolean("out"), item.getLong("time"),
                item.getString("title"), verifiedItems,
                item.getLong("total"), if (recoverable) TransferStatus.COMPLETED else if (older) TransferStatus.FAILED else TransferStatus.valueOf(item.getString("status")),
                item.getLong(if (recoverable) "total" else "done"), if (older && !recoverable) "connection" else null)
        }
        // Every other field of base is carried over unchanged.
        return base.copy(peers = peers, messages = messages, drafts = drafts,
            pendingAttachments = pending, transfers = transfers)
    }

    /**
     * getJSONObject throws if an element is not an object.
     */
    private fun JSONArray.iterable(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    /**
     * Round-tripping through UUID both validates the id and returns it in lowercase form.
     */
    private fun uuid(json: JSONObject, key: String): String = UUID.fromString(json.getString(key)).toString()

    private fun safePath(context: Context, path: String, preview: Boolean): String? {
        // optString returns an empty string for a missing key and "null" for a JSON null; both
        // mean there is no path.
        if (path.isEmpty() || path == "null") return null
        val file = File(path).canonicalFile
        val base = File(if (preview) context.cacheDir else context.filesDir, if (preview) "attachment-previews" else "received").canonicalFile
        // A path outside the base directory, or one that is not an existing regular file, becomes
        // null.
        return file.path.takeIf { it.startsWith(base.path + File.separator) && file.isFile }
    }
}
