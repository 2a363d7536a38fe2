/*
 * Feeds a TransferEngine protocol records as if peers had sent them, and checks the
 * TransferRecords it publishes. Records are built by header and passed through control with both
 * their bytes and their parsed JSON. Every publication lands in published, and the newest entry
 * for a transfer id gives the status under test. One test shows that records from a peer other
 * than the offering one change nothing; the other shows that a tick long after a cancel publishes
 * nothing.
 */
package com.belrilin.lansender

import android.os.SystemClock
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// TransferEngine fed the records that peers send, watching what it publishes.
@RunWith(RobolectricTestRunner::class)
class TransferEngineTest {
    private val local = UUID.randomUUID().toString()
    private val owner = UUID.randomUUID().toString()
    private val other = UUID.randomUUID().toString()
    private val published = mutableListOf<TransferRecord>()
    /**
     * The first lambda gives the engine local as its own id, which the hello below names as
     * recipient; the last one collects each published record.
     */
    private val engine = TransferEngine(
        RuntimeEnvironment.getApplication(), { local }, { "control-$it" }, { _, _, _ -> }, { _, _, _ -> }, { published += it }
    )

    private fun header(type: String, sender: String, id: String) = JSONObject().put("major", 2).put("minor", 0)
        .put("type", type).put("id", UUID.randomUUID().toString()).put("sender", sender).put("transfer_id", id)

    private fun control(peer: String, json: JSONObject) = engine.control(peer, json.toString().toByteArray(), json)

    /**
     * Throws if the engine never published a record for id.
     */
    private fun status(id: String) = published.last { it.id == id }.status

    /** An offer of one 3-byte file from [owner]; with [manifest], its manifest follows. */
    private fun offer(manifest: Boolean): String {
        val id = UUID.randomUUID().toString()
        control(owner, header("TRANSFER_OFFER", owner, id).put("display_name", "a.txt").put("entry_count", 1)
            .put("top_level_count", 1).put("total_bytes", "3"))
        if (manifest) {
            val entry = header("MANIFEST_ENTRY", owner, id).put("index", 0).put("kind", "file").put("path", "a.txt")
                .put("size", "3").put("modified_utc", "2024-05-01T12:00:00Z").put("sha256", "ab".repeat(32))
            control(owner, entry)
            // The digest covers the very bytes control sent for the entry, hex encoded, so
            // MANIFEST_END's manifest_sha256 matches what the engine received.
            val digest = hex(MessageDigest.getInstance("SHA-256").digest(entry.toString().toByteArray()))
            control(owner, header("MANIFEST_END", owner, id).put("entry_count", 1).put("manifest_sha256", digest))
        }
        return id
    }

    @Test
    fun recordsFromAnotherPeerLeaveTheTransferAlone() {
        val id = offer(manifest = true)
        assertEquals(TransferStatus.OFFERED, status(id))
        // other is not the offer's sender, so the engine turns its progress report away.
        assertFalse(control(other, header("TRANSFER_PROGRESS", other, id).put("acknowledged_bytes", "1")))
        val link = object : DataLink {
            override val peerId = other
            override val linkId = "link"
            override fun terminate() {}
            override fun sendFrame(frame: WireFrame, onFlushed: (() -> Unit)?) {}
        }
        val hello = header("DATA_HELLO", other, id).put("recipient", local).put("control_session_id", "cd".repeat(32))
            .put("transfer_token", "ab".repeat(32))
        // The hello arrives on a link whose peerId is other, not owner, and is refused as well.
        assertFalse(engine.data(link, hello.toString().toByteArray(), ByteArray(0), hello))
        assertEquals(TransferStatus.OFFERED, status(id))
    }

    @Test
    fun stallTimerLeavesAnEndedTransferAsItEnded() {
        val id = offer(manifest = false)
        engine.cancel(id)
        assertEquals(TransferStatus.CANCELLED, status(id))
        val count = published.size
        // Moves the clock 31 seconds past now; the cancelled transfer must publish nothing more.
        engine.tick(SystemClock.elapsedRealtime() + 31_000)
        assertEquals(count, published.size)
        assertEquals(TransferStatus.CANCELLED, status(id))
    }
}
