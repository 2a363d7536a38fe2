/*
 * Keeps an encrypted, append-ordered history of chat messages and file transfers per peer in a
 * private SQLite file, together with outgoing queues for messages and attachments. Every stored
 * body is sealed through IdentityStore under a scope string built from kind, peer and id, so a
 * blob only opens for the row it was written to. The autoincrement seq of the records table orders
 * history, serves as the paging cursor and links the outbox and receipt rows to their record.
 * Outbox rows carry a small state machine guarded by conditional updates and a per-peer epoch that
 * clear advances. Public methods are synchronized, and multi-step writes run inside one
 * transaction so a failed check rolls back everything done so far.
 */
package com.belrilin.lansender

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.database.sqlite.transaction
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns one SQLiteOpenHelper; callers must close it when done, and every public method locks on
 * this instance, so calls from different threads run one at a time.
 */
internal class ConversationHistoryStore(
    private val context: Context,
    private val identity: IdentityStore,
) : AutoCloseable {
    /**
     * The file lives under noBackupFilesDir. The custom error handler throws instead of letting
     * SQLite's default corruption handling delete the file, so unreadable history stays on disk.
     */
    private val helper = HistoryDatabase(context, File(context.noBackupFilesDir, "conversation-history-v2.sqlite").path) {
        throw SQLiteDatabaseCorruptException("Local history is unreadable; preserve the database")
    }
    /**
     * Re-read on each access, but SQLiteOpenHelper caches the open database, so only the first
     * access opens it and runs onCreate or onOpen.
     */
    private val db get() = helper.writableDatabase

    /**
     * Accepts only the canonical lowercase form: a value that parses but prints differently, such
     * as "1-1-1-1-1", fails the check, and an unparsable one throws from fromString.
     */
    private fun uuid(value: String): String =
        UUID.fromString(value).toString().also { check(it == value) }

    /**
     * For a message, this gives "history-v2:message:<peer>:<id>". Both UUIDs are validated here,
     * so every seal or open of a record also validates its keys.
     */
    private fun scope(kind: String, peer: String, id: String): String =
        "history-v2:$kind:${uuid(peer)}:${uuid(id)}"

    /**
     * Android nests transactions. An inner block that throws skips setTransactionSuccessful, and
     * the outermost endTransaction then rolls back the whole unit.
     */
    private inline fun <T> transaction(block: () -> T): T {
        val database = db
        database.beginTransaction()
        return try {
            block().also { database.setTransactionSuccessful() }
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Empty state in the shape HistoryCodec.decode reads; callers add one record to it to decode
     * that record alone.
     */
    private fun emptySnapshot() = JSONObject()
        .put("version", 1)
        .put("peers", JSONArray())
        .put("messages", JSONArray())
        .put("transfers", JSONArray())
        .put("drafts", JSONObject())
        .put("pending", JSONArray())

    /**
     * Encodes a one-message state and takes its single element, so stored bodies use exactly the
     * codec's per-message JSON.
     */
    private fun body(message: ChatMessage): JSONObject =
        HistoryCodec.encode(AppState(messages = listOf(message))).getJSONArray("messages")
            .getJSONObject(0)

    /**
     * Same as the message form, using the transfers array.
     */
    private fun body(transfer: TransferRecord): JSONObject =
        HistoryCodec.encode(AppState(transfers = listOf(transfer))).getJSONArray("transfers")
            .getJSONObject(0)

    /**
     * Upsert keyed by (kind, peer, id). An existing row keeps its seq, so updating a record never
     * moves it in history order; a new row gets the next seq. Returns that seq either way.
     */
    private fun put(kind: String, peer: String, id: String, value: JSONObject): Long {
        val seq = db.rawQuery(
            "SELECT seq FROM records WHERE kind=? AND peer=? AND id=?",
            arrayOf(kind, uuid(peer), uuid(id))
        ).use { if (it.moveToFirst()) it.getLong(0) else null }
        // Records still in flight are marked so recoverInterrupted can revisit them.
        val unsettled = when (kind) {
            "message" -> value.getString("status") == "SENDING"
            else -> value.getString("status") in setOf(
                "PREPARING", "OFFERED",
                "RECEIVING", "SENDING"
            )
        }
        // The body is sealed under the row's own scope, so it cannot be opened as a different
        // record.
        val values = ContentValues().apply {
            put("body", identity.sealHistoryRecord(scope(kind, peer, id), value))
            put("unsettled", if (unsettled) 1 else 0)
        }
        // An existing row must be updated exactly once; any other count aborts the surrounding
        // transaction.
        if (seq != null) check(db.update("records", values, "seq=?", arrayOf(seq.toString())) == 1)
        else {
            // Key columns are written only on insert. The uuid calls in the lookup and in scope
            // already required these strings to be canonical.
            values.put("kind", kind)
            values.put("peer", peer)
            values.put("id", id)
            return db.insertOrThrow("records", null, values)
        }
        return seq
    }

    /**
     * Returns a map from "kind:peer:id" to seq, the same key format that page uses for origins. A
     * repeated item in the input overwrites the same row and map entry, and one bad item rolls
     * back the whole batch.
     */
    @Synchronized fun saveRecords(messages: List<ChatMessage>, transfers: List<TransferRecord>): Map<String, Long> =
        transaction {
            buildMap<String, Long> {
                for (message in messages) {
                    this["message:${message.peerId}:${message.id}"] = put("message", message.peerId, message.id, body(message))
                }
                for (transfer in transfers) {
                    this["transfer:${transfer.peerId}:${transfer.id}"] = put("transfer", transfer.peerId, transfer.id, body(transfer))
                }
            }
        }

    /**
     * True only if a stored message with this key exists and is incoming; unknown ids and outgoing
     * messages give false.
     */
    @Synchronized fun received(peer: String, id: String): Boolean =
        db.rawQuery(
            "SELECT body FROM records WHERE kind='message' AND peer=? AND id=?",
            arrayOf(uuid(peer), uuid(id))
        ).use {
            if (!it.moveToFirst()) false else {
                val value = identity.openHistoryRecord(scope("message", peer, id), it.getBlob(0))
                // The decrypted body must name the same id and peer as its row.
                check(value.getString("id") == id && value.getString("peer") == peer)
                !value.getBoolean("out")
            }
        }

    /**
     * Idempotent intake for a received message. The first call stores the message, if not already
     * present, and writes a sealed receipt holding a SHA-256 of the text and the sender
     * fingerprint. The result is (newly stored, seq): for example (true, 7) on first sight, then
     * (false, 7) on a repeat with the same text. A repeat with different text or fingerprint fails
     * the check and rolls back.
     */
    @Synchronized fun recordIncoming(message: ChatMessage, settings: AppState? = null, fingerprint: String = ""): Pair<Boolean, Long> =
        transaction {
            check(!message.outgoing && message.delivery == DeliveryState.RECEIVED)
            // An empty fingerprint is accepted and stored as is; any other value must be 64
            // lowercase hex characters.
            if (fingerprint.isNotEmpty()) check(Regex("[0-9a-f]{64}").matches(fingerprint))
            // The digest covers the UTF-8 bytes of the text, so only an exact repeat of the text
            // matches a stored receipt.
            val digest = hex(MessageDigest.getInstance("SHA-256").digest(message.text.toByteArray()))
            val receiptScope = scope("receipt", message.peerId, message.id)
            // A receipt for the same message must carry the same text digest and sender fingerprint.
            val existing = db.rawQuery(
                "SELECT body,seq FROM message_receipts WHERE peer=? AND id=?",
                arrayOf(message.peerId, message.id)
            ).use {
                // The stored seq is returned without re-reading the record row.
                if (!it.moveToFirst()) null else {
                    val value = identity.openHistoryRecord(receiptScope, it.getBlob(0))
                    check(
                        value.getString("digest") == digest &&
                            value.getString("fingerprint") == fingerprint
                    )
                    it.getLong(1)
                }
            }
            // With no receipt yet, a record saved earlier through another path is reused, but only
            // if it is incoming and has identical text.
            if (existing != null) false to existing else {
                val storedSeq = db.rawQuery(
                    "SELECT seq,body FROM records WHERE kind='message' AND peer=? AND id=?",
                    arrayOf(uuid(message.peerId), uuid(message.id))
                ).use {
                    if (!it.moveToFirst()) null else {
                        val stored = identity.openHistoryRecord(
                            scope("message", message.peerId, message.id), it.getBlob(1)
                        )
                        check(stored.getString("id") == message.id && stored.getString("peer") == message.peerId && !stored.getBoolean("out"))
                        check(stored.getString("text") == message.text)
                        it.getLong(0)
                    }
                }
                // Settings are saved below only when this call inserted the record.
                val seq = storedSeq ?: put("message", message.peerId, message.id, body(message))
                // The receipt's primary key (peer, id) makes a second insert for the same message
                // throw.
                db.insertOrThrow("message_receipts", null, ContentValues().apply {
                    put("peer", message.peerId)
                    put("id", message.id)
                    put("seq", seq)
                    put("body", identity.sealHistoryRecord(receiptScope, JSONObject().put("digest", digest).put("fingerprint", fingerprint)))
                })
                // A caller-supplied settings snapshot is stored only on a first insert, in the
                // same transaction, and without its messages and transfers.
                if (storedSeq == null && settings != null) {
                    putMetadata("settings", HistoryCodec.encode(settings.copy(messages = emptyList(), transfers = emptyList())))
                }
                (storedSeq == null) to seq
            }
        }

    /**
     * Replaces any existing row of the same name. insertWithOnConflict returns -1 on failure,
     * which fails the check.
     */
    private fun putMetadata(name: String, value: JSONObject) = check(
        db.insertWithOnConflict("metadata", null, ContentValues().apply {
            put("name", name)
            put("body", identity.sealHistoryRecord("history-v2:metadata:$name", value))
        }, SQLiteDatabase.CONFLICT_REPLACE) != -1L
    )

    /**
     * Returns null when no row of that name exists.
     */
    private fun metadata(name: String): JSONObject? = db.rawQuery(
        "SELECT body FROM metadata WHERE name=?", arrayOf(name)
    ).use {
        if (!it.moveToFirst()) null
        else identity.openHistoryRecord("history-v2:metadata:$name", it.getBlob(0))
    }

    /**
     * Messages and transfers are removed before encoding, because history lives in the records
     * table.
     */
    @Synchronized fun saveSettings(state: AppState) = transaction {
        putMetadata("settings", HistoryCodec.encode(state.copy(messages = emptyList(), transfers = emptyList())))
    }

    /**
     * Without stored settings the given base is returned unchanged; otherwise it is decoded over
     * base.
     */
    @Synchronized fun loadSettings(base: AppState): AppState =
        metadata("settings")?.let { HistoryCodec.decode(context, base, it) } ?: base

    /**
     * One-time import, guarded by the "legacy-import" marker. The marker is written even when
     * legacy is null, so the import runs at most once. A failure rolls back the marker too, so the
     * next call tries again.
     */
    @Synchronized fun migrateLegacy(legacy: JSONObject?, base: AppState) = transaction {
        if (metadata("legacy-import") == null) {
            if (legacy != null) {
                // Items are written oldest first so that new rows get seq values in timestamp
                // order. sortedBy is stable, so at equal timestamps messages come before
                // transfers.
                val state = HistoryCodec.decode(context, base, legacy)
                (state.messages.map { Triple(it.timestamp, "message", body(it)) } +
                    state.transfers.map { Triple(it.timestamp, "transfer", body(it)) })
                    .sortedBy { it.first }
                    .forEach { (_, kind, value) ->
                        put(kind, value.getString("peer"), value.getString("id"), value)
                    }
                putMetadata("settings", HistoryCodec.encode(state.copy(messages = emptyList(), transfers = emptyList())))
            }
            putMetadata("legacy-import", JSONObject().put("version", 1))
        }
    }

    /**
     * Returns up to limit records, newest first by seq, then reversed so each list runs oldest to
     * newest. before is an exclusive seq bound: pass the previous page's oldest to get the next
     * older page.
     */
    @Synchronized fun page(peer: String? = null, before: Long? = null, limit: Int = 100, recoverInterrupted: Boolean = false): HistoryPage {
        // limit must be 1..200 and before positive; anything else throws IllegalArgumentException.
        require(limit in 1..200 && (before == null || before > 0))
        val where = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (peer != null) { where += "peer=?"; args += uuid(peer) }
        if (before != null) { where += "seq<?"; args += before.toString() }
        val suffix = if (where.isEmpty()) "" else " WHERE ${where.joinToString(" AND ")}"
        val messages = mutableListOf<ChatMessage>()
        val transfers = mutableListOf<TransferRecord>()
        val origins = LinkedHashMap<String, Long>()
        var oldest: Long? = null
        // One extra row is fetched only to tell whether older records remain.
        val hasOlder = db.rawQuery(
            "SELECT seq,kind,peer,id,body FROM records$suffix ORDER BY seq DESC LIMIT ${limit + 1}",
            args.toTypedArray()
        ).use { cursor ->
            repeat(limit) {
                // Fewer rows than limit means the query is exhausted, so hasOlder is false.
                if (!cursor.moveToNext()) return@use false
                val seq = cursor.getLong(0)
                val kind = cursor.getString(1)
                val peer = cursor.getString(2)
                val id = cursor.getString(3)
                // Only these two kinds are accepted; a row of any other kind throws.
                check(kind in setOf("message", "transfer"))
                val value = identity.openHistoryRecord(scope(kind, peer, id), cursor.getBlob(4))
                check(value.getString("id") == id && value.getString("peer") == peer)
                val snapshot = emptySnapshot().apply {
                    getJSONArray(if (kind == "message") "messages" else "transfers").put(value)
                }
                // Each record is decoded alone, so the recoverInterrupted flag is applied per
                // record by the codec.
                val decoded = HistoryCodec.decode(context, AppState(), snapshot, recoverInterrupted)
                messages += decoded.messages
                transfers += decoded.transfers
                // Filled newest first, so iteration order is descending seq.
                origins["$kind:$peer:$id"] = seq
                // After the loop this holds the smallest seq on the page, or stays null when the
                // page is empty.
                oldest = seq
            }
            // This reads the limit+1 row. For example, with limit 100 and 101 matching rows, 100
            // are decoded and the extra row makes hasOlder true.
            cursor.moveToNext()
        }
        // With messages and transfers in separate lists, callers merge them by seq through
        // origins.
        return HistoryPage(messages.reversed(), transfers.reversed(), origins, oldest, hasOlder)
    }

    /**
     * The peer_order index on (peer, seq) serves this and hasEarlier.
     */
    @Synchronized fun hasHistory(peer: String): Boolean =
        db.rawQuery("SELECT 1 FROM records WHERE peer=? LIMIT 1", arrayOf(uuid(peer))).use { it.moveToFirst() }

    /**
     * Each stored peer passes through uuid again, so a non-canonical value in the table throws.
     */
    @Synchronized fun peerIds(): Set<String> =
        db.rawQuery("SELECT DISTINCT peer FROM records", null).use { c ->
            buildSet { while (c.moveToNext()) add(uuid(c.getString(0))) }
        }

    /**
     * Uses the same exclusive seq bound as page, so it reports whether a later page for this peer
     * would be non-empty.
     */
    @Synchronized fun hasEarlier(peer: String, before: Long): Boolean =
        db.rawQuery("SELECT 1 FROM records WHERE peer=? AND seq<? LIMIT 1", arrayOf(uuid(peer), before.toString())).use { it.moveToFirst() }

    /**
     * Rewrites in-flight records left over from an earlier run, in batches of 100 by seq. Rows
     * with an outbox entry are skipped because the outbox state machine owns their status. Reads
     * happen outside the write transaction, and each batch commits on its own.
     */
    @Synchronized fun recoverInterrupted() {
        while (true) {
            val changes = mutableListOf<Triple<String, String, JSONObject>>()
            db.rawQuery(
                "SELECT kind,peer,id,body FROM records WHERE unsettled=1 AND seq NOT IN (SELECT seq FROM message_outbox) AND seq NOT IN (SELECT seq FROM attachment_outbox) ORDER BY seq LIMIT 100",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val kind = cursor.getString(0)
                    val peer = cursor.getString(1)
                    val id = cursor.getString(2)
                    val value = identity.openHistoryRecord(scope(kind, peer, id), cursor.getBlob(3))
                    val snapshot = emptySnapshot().apply {
                        getJSONArray(if (kind == "message") "messages" else "transfers").put(value)
                    }
                    // The body is decoded and then re-encoded through body, so the stored status
                    // is whatever the codec yields.
                    val decoded = HistoryCodec.decode(context, AppState(), snapshot)
                    val recovered = if (kind == "message") body(decoded.messages.single())
                        else body(decoded.transfers.single())
                    changes += Triple(kind, peer, recovered)
                }
            }
            if (changes.isEmpty()) return
            // put recomputes unsettled from the new status, so rows that left an in-flight status
            // drop out of the next query.
            transaction { changes.forEach { (kind, peer, value) -> put(kind, peer, value.getString("id"), value) } }
        }
    }

    /**
     * Removes a conversation's records and outbox entries and stores new settings, all in one
     * transaction.
     */
    @Synchronized fun clear(peer: String, settings: AppState) = transaction {
        // Bumping the epoch invalidates any outbox entry still held for this peer.
        val epoch = epoch(peer) + 1
        // Outbox rows are deleted first because both deletes find their seq through the records
        // that the next statement removes.
        db.delete("message_outbox", "seq IN (SELECT seq FROM records WHERE peer=?)", arrayOf(uuid(peer)))
        db.delete("attachment_outbox", "seq IN (SELECT seq FROM records WHERE peer=?)", arrayOf(uuid(peer)))
        db.delete("records", "peer=?", arrayOf(uuid(peer)))
        // peer was validated by the uuid call inside epoch above.
        db.execSQL("INSERT OR REPLACE INTO conversation_epochs(peer,epoch) VALUES(?,?)", arrayOf(peer, epoch))
        putMetadata("settings", HistoryCodec.encode(settings.copy(messages = emptyList(), transfers = emptyList())))
    }

    /**
     * A peer with no row is at epoch 0, the same default that the COALESCE in the outbox queries
     * uses.
     */
    private fun epoch(peer: String): Long = db.rawQuery(
        "SELECT epoch FROM conversation_epochs WHERE peer=?", arrayOf(uuid(peer))
    ).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    /**
     * Stores a new queued outgoing message and its outbox row at the peer's current epoch.
     * Enqueueing fails if the current epoch already has 128 live entries or if the message id
     * already exists for this peer.
     */
    @Synchronized fun enqueue(message: ChatMessage, fingerprint: String, settings: AppState): OutboxEntry =
        transaction {
            check(message.outgoing && message.delivery == DeliveryState.QUEUED && message.frameId != null)
            check(Regex("[0-9a-f]{64}").matches(fingerprint) && outbox().size < 128)
            check(db.rawQuery("SELECT 1 FROM records WHERE kind='message' AND peer=? AND id=?", arrayOf(uuid(message.peerId), uuid(message.id))).use { it.moveToFirst() }.not())
            val seq = put("message", message.peerId, message.id, body(message))
            val epoch = epoch(message.peerId)
            db.insertOrThrow("message_outbox", null, ContentValues().apply {
                put("seq", seq); put("fingerprint", fingerprint); put("epoch", epoch); put("state", OutboxState.WAITING.ordinal)
            })
            putMetadata("settings", HistoryCodec.encode(settings.copy(messages = emptyList(), transfers = emptyList())))
            // A new entry starts with no attempts and retry time 0.
            OutboxEntry(message, seq, fingerprint, epoch, OutboxState.WAITING, 0, 0)
        }

    /**
     * Lists live entries in ascending seq order, capped at 200. It skips entries whose state
     * ordinal is 4 or more, which transition never leaves, and entries from an earlier epoch. The
     * returned message's delivery is taken from the outbox state, not from the stored body.
     */
    @Synchronized fun outbox(peer: String? = null, id: String? = null, headsOnly: Boolean = false): List<OutboxEntry> {
        val where = mutableListOf("q.state<4", "q.epoch=COALESCE((SELECT epoch FROM conversation_epochs e WHERE e.peer=r.peer),0)")
        val args = mutableListOf<String>()
        if (peer != null) { where += "r.peer=?"; args += uuid(peer) }
        if (id != null) { where += "r.id=?"; args += uuid(id) }
        // Only the oldest pending entry of each conversation.
        if (headsOnly) where += "NOT EXISTS(SELECT 1 FROM message_outbox older JOIN records old ON old.seq=older.seq WHERE old.peer=r.peer AND older.state<4 AND older.epoch=q.epoch AND older.seq<q.seq)"
        return db.rawQuery(
            "SELECT r.seq,r.peer,r.id,r.body,q.fingerprint,q.epoch,q.state,q.attempts,q.retry_at FROM records r JOIN message_outbox q ON r.seq=q.seq WHERE ${where.joinToString(" AND ")} ORDER BY r.seq LIMIT 200",
            args.toTypedArray()
        ).use {
            buildList {
                while (it.moveToNext()) {
                    val value = identity.openHistoryRecord(scope("message", it.getString(1), it.getString(2)), it.getBlob(3))
                    check(value.getString("peer") == it.getString(1) && value.getString("id") == it.getString(2) && value.getBoolean("out"))
                    val snapshot = emptySnapshot().apply { getJSONArray("messages").put(value) }
                    // States are stored as enum ordinals, so reordering OutboxState would change
                    // the meaning of stored rows, and an out-of-range value throws.
                    val state = OutboxState.entries[it.getInt(6)]
                    add(OutboxEntry(
                        HistoryCodec.decode(context, AppState(), snapshot, false).messages.single().copy(delivery = state.delivery),
                        it.getLong(0), it.getString(4), it.getLong(5), state, it.getInt(7), it.getLong(8)
                    ))
                }
            }
        }
    }

    /**
     * Moves an entry to a new state only when the guards allow it. The state cannot be final, the
     * epoch must be current, SENDING must come from WAITING or UNCERTAIN, WAITING must come from
     * ATTENTION, and DELIVERED needs at least one attempt. Returns false instead of throwing when
     * a guard fails.
     */
    @Synchronized fun transition(entry: OutboxEntry, to: OutboxState, retryAt: Long = 0): Boolean =
        transaction {
            if (entry.state.ordinal >= 4 || entry.epoch != epoch(entry.message.peerId) ||
                (to == OutboxState.SENDING && entry.state !in setOf(OutboxState.WAITING, OutboxState.UNCERTAIN)) ||
                (to == OutboxState.WAITING && entry.state != OutboxState.ATTENTION) ||
                (to == OutboxState.DELIVERED && entry.attempts == 0)) return@transaction false
            // Only SENDING adds an attempt. For example, WAITING with 0 attempts moves to SENDING
            // with 1, after which DELIVERED is allowed.
            val values = ContentValues().apply {
                put("state", to.ordinal); put("retry_at", retryAt)
                put("attempts", entry.attempts + if (to == OutboxState.SENDING) 1 else 0)
            }
            // The update matches the state, epoch and fingerprint the caller read. An entry
            // changed or cleared since then matches no row, and false is returned without touching
            // the record.
            if (db.update("message_outbox", values, "seq=? AND epoch=? AND state=? AND fingerprint=?", arrayOf(entry.sequence.toString(), entry.epoch.toString(), entry.state.ordinal.toString(), entry.fingerprint)) != 1) return@transaction false
            // The message body takes the delivery of the new state, so history shows the same
            // progress as the queue.
            put("message", entry.message.peerId, entry.message.id, body(entry.message.copy(delivery = to.delivery)))
            true
        }

    /**
     * Any entry still in SENDING is marked UNCERTAIN, from which SENDING may be tried again. The
     * nested transitions share this transaction, so one failed check undoes every change.
     */
    @Synchronized fun recoverOutbox() = transaction {
        outbox().filter { it.state == OutboxState.SENDING }.forEach {
            check(transition(it, OutboxState.UNCERTAIN))
        }
        attachmentOutbox().filter { it.state == OutboxState.SENDING }.forEach {
            check(transitionAttachment(it, OutboxState.UNCERTAIN))
        }
    }

    /**
     * Like enqueue, but also stores the prepared batch, encoded by DurableAttachments and sealed
     * under its own "attachment-outbox" scope. The batch and record ids must match, the record
     * must be an outgoing QUEUED transfer, and the current epoch must have fewer than 128 live
     * entries.
     */
    @Synchronized fun enqueueAttachment(record: TransferRecord, batch: PreparedBatch, fingerprint: String, settings: AppState): AttachmentOutboxEntry =
        transaction {
            check(record.id == batch.id && record.outgoing && record.status == TransferStatus.QUEUED)
            check(Regex("[0-9a-f]{64}").matches(fingerprint) && attachmentOutbox().size < 128)
            check(db.rawQuery("SELECT 1 FROM records WHERE kind='transfer' AND peer=? AND id=?", arrayOf(uuid(record.peerId), uuid(record.id))).use { it.moveToFirst() }.not())
            val snapshot = DurableAttachments.encode(context, batch)
            val seq = put("transfer", record.peerId, record.id, body(record))
            val epoch = epoch(record.peerId)
            db.insertOrThrow("attachment_outbox", null, ContentValues().apply {
                put("seq", seq); put("fingerprint", fingerprint); put("epoch", epoch)
                put("state", OutboxState.WAITING.ordinal)
                put("body", identity.sealHistoryRecord(scope("attachment-outbox", record.peerId, record.id), snapshot))
            })
            putMetadata("settings", HistoryCodec.encode(settings.copy(messages = emptyList(), transfers = emptyList())))
            AttachmentOutboxEntry(record, batch, seq, fingerprint, epoch, OutboxState.WAITING, 0)
        }

    /**
     * Uses the same liveness and epoch filter as outbox, with no heads-only mode. Each row opens
     * two sealed blobs, the batch and the transfer record, and both must agree with the row keys.
     */
    @Synchronized fun attachmentOutbox(peer: String? = null, id: String? = null): List<AttachmentOutboxEntry> {
        val where = mutableListOf("q.state<4", "q.epoch=COALESCE((SELECT epoch FROM conversation_epochs e WHERE e.peer=r.peer),0)")
        val args = mutableListOf<String>()
        if (peer != null) { where += "r.peer=?"; args += uuid(peer) }
        if (id != null) { where += "r.id=?"; args += uuid(id) }
        return db.rawQuery(
            "SELECT r.seq,r.peer,r.id,r.body,q.fingerprint,q.epoch,q.state,q.attempts,q.body FROM records r JOIN attachment_outbox q ON r.seq=q.seq WHERE ${where.joinToString(" AND ")} ORDER BY r.seq LIMIT 200",
            args.toTypedArray()
        ).use { cursor -> buildList {
            while (cursor.moveToNext()) {
                val batch = DurableAttachments.decode(context, identity.openHistoryRecord(scope("attachment-outbox", cursor.getString(1), cursor.getString(2)), cursor.getBlob(8)))
                check(batch.id == cursor.getString(2))
                val snapshot = emptySnapshot().apply { getJSONArray("transfers").put(identity.openHistoryRecord(scope("transfer", cursor.getString(1), cursor.getString(2)), cursor.getBlob(3))) }
                val transfer = HistoryCodec.decode(context, AppState(), snapshot, false).transfers.single()
                check(transfer.peerId == cursor.getString(1) && transfer.id == cursor.getString(2) && transfer.outgoing)
                add(AttachmentOutboxEntry(transfer, batch, cursor.getLong(0), cursor.getString(4), cursor.getLong(5), OutboxState.entries[cursor.getInt(6)], cursor.getInt(7)))
            }
        } }
    }

    /**
     * Uses the same guards and conditional update as transition, without a retry time. Unless the
     * caller passes a replacement record, the stored transfer status follows the new state; for
     * example, SENDING stores OFFERED.
     */
    @Synchronized fun transitionAttachment(entry: AttachmentOutboxEntry, to: OutboxState, record: TransferRecord? = null): Boolean =
        transaction {
            if (entry.state.ordinal >= 4 || entry.epoch != epoch(entry.transfer.peerId) ||
                (to == OutboxState.SENDING && entry.state !in setOf(OutboxState.WAITING, OutboxState.UNCERTAIN)) ||
                (to == OutboxState.WAITING && entry.state != OutboxState.ATTENTION) ||
                (to == OutboxState.DELIVERED && entry.attempts == 0)) return@transaction false
            val values = ContentValues().apply { put("state", to.ordinal); put("attempts", entry.attempts + if (to == OutboxState.SENDING) 1 else 0) }
            if (db.update("attachment_outbox", values, "seq=? AND epoch=? AND state=? AND fingerprint=?", arrayOf(entry.sequence.toString(), entry.epoch.toString(), entry.state.ordinal.toString(), entry.fingerprint)) != 1) return@transaction false
            val updated = record ?: entry.transfer.copy(status = when (to) {
                OutboxState.WAITING, OutboxState.UNCERTAIN -> TransferStatus.QUEUED
                OutboxState.SENDING -> TransferStatus.OFFERED
                OutboxState.ATTENTION -> TransferStatus.UNCONFIRMED
                OutboxState.DELIVERED -> TransferStatus.COMPLETED
                OutboxState.CANCELLED -> TransferStatus.CANCELLED
            })
            // A caller-supplied record must describe the same outgoing transfer.
            check(updated.id == entry.transfer.id && updated.peerId == entry.transfer.peerId && updated.outgoing)
            put("transfer", updated.peerId, updated.id, body(updated))
            true
        }

    /**
     * Closes the helper and its database.
     */
    @Synchronized override fun close() = helper.close()

    /**
     * Schema version 1. Any upgrade request throws, so changing the version needs a written
     * migration.
     */
    private class HistoryDatabase(
        context: Context, path: String,
        corruption: DatabaseErrorHandler
    ) : SQLiteOpenHelper(context, path, null, 1, corruption) {
        // FULL synchronous mode waits for data to reach storage at each commit.
        override fun onConfigure(db: SQLiteDatabase) { db.execSQL("PRAGMA synchronous=FULL") }
        override fun onCreate(db: SQLiteDatabase) {
            // AUTOINCREMENT keeps seq values from being reused after deletes, so old paging
            // cursors and outbox references cannot point at a newer record. UNIQUE(kind,peer,id)
            // backs the upsert in put.
            db.execSQL("CREATE TABLE records (seq INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, peer TEXT NOT NULL, id TEXT NOT NULL, body BLOB NOT NULL, unsettled INTEGER NOT NULL, UNIQUE(kind,peer,id))")
            db.execSQL("CREATE INDEX peer_order ON records(peer,seq)")
            // Serves the unsettled=1 scan in recoverInterrupted, ordered by seq.
            db.execSQL("CREATE INDEX unsettled_records ON records(unsettled,seq)")
            db.execSQL("CREATE TABLE metadata (name TEXT PRIMARY KEY, body BLOB NOT NULL)")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = error("Unsupported history migration")
        // These tables are created on every open if they are absent, inside one transaction, so a
        // database created by onCreate gains them too without a version change.
        override fun onOpen(db: SQLiteDatabase) {
            db.transaction {
                execSQL("CREATE TABLE IF NOT EXISTS conversation_epochs(peer TEXT PRIMARY KEY,epoch INTEGER NOT NULL)")
                execSQL("CREATE TABLE IF NOT EXISTS message_outbox(seq INTEGER PRIMARY KEY,fingerprint TEXT NOT NULL,epoch INTEGER NOT NULL,state INTEGER NOT NULL,attempts INTEGER NOT NULL DEFAULT 0,retry_at INTEGER NOT NULL DEFAULT 0)")
                execSQL("CREATE TABLE IF NOT EXISTS message_receipts(peer TEXT NOT NULL,id TEXT NOT NULL,body BLOB NOT NULL,seq INTEGER NOT NULL,PRIMARY KEY(peer,id))")
                execSQL("CREATE TABLE IF NOT EXISTS attachment_outbox(seq INTEGER PRIMARY KEY,fingerprint TEXT NOT NULL,epoch INTEGER NOT NULL,state INTEGER NOT NULL,attempts INTEGER NOT NULL DEFAULT 0,body BLOB NOT NULL)")
            }
        }
    }
}
