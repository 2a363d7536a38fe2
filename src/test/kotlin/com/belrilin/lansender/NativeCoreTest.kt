/*
 * Calls NativeCore directly through pairs of channel handles. create makes an initiator or a
 * responder from a 32-byte secret, and handshakeOutput and receiveFrames carry the handshake
 * between them. Once both sides are established, encrypt carries frames built by encode or
 * encodePayload, and receiveFrames hands them back. Bytes go in as pieces of random size, and each
 * test closes the handles it made. The validator tests build headers as the app sends them, expect
 * them to pass, then remove or alter one field at a time and expect a refusal.
 */
package com.belrilin.lansender

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like the other tests: the JVM binds the library to one class loader, so
// NativeCore must be loaded by the same sandbox as in the tests that use it through the app.
@RunWith(RobolectricTestRunner::class)
class NativeCoreTest {
    private val random = SecureRandom()
    private val peer = UUID.randomUUID().toString()
    private val local = UUID.randomUUID().toString()
    /**
     * Sixty-four lowercase hex characters, the form that fingerprints, tokens and digests take in
     * these headers.
     */
    private val hex64 = "ab".repeat(32)

    private fun secret() = ByteArray(32).also(random::nextBytes)

    /** Feeds bytes to a channel in pieces of random size, gathering the frames that come out. */
    private fun feed(handle: Long, bytes: ByteArray): List<ByteArray> {
        val frames = mutableListOf<ByteArray>()
        var at = 0
        while (at < bytes.size) {
            // Pieces are 1 to 97 bytes, since nextInt(97) gives 0 to 96, and minOf cuts the last
            // piece at the end; 150 bytes might go in as 97 then 53.
            val end = minOf(bytes.size, at + 1 + random.nextInt(97))
            // receiveFrames returns only the frames completed so far, so a record split across
            // pieces comes out once its last piece arrives.
            frames += NativeCore.receiveFrames(handle, bytes.copyOfRange(at, end))
            at = end
        }
        return frames
    }

    /** Runs the handshake up to the initiator's last message, which is returned unsent. */
    private fun handshake(initiator: Long, responder: Long): ByteArray {
        assertTrue(feed(responder, NativeCore.handshakeOutput(initiator)).isEmpty())
        assertTrue(feed(initiator, NativeCore.handshakeOutput(responder)).isEmpty())
        return NativeCore.handshakeOutput(initiator)
    }

    private fun text(bytes: ByteArray) = String(bytes, Charsets.UTF_8)

    @Test
    fun handshakeInPiecesEstablishesBothSidesAndCarriesFrames() {
        val a = secret()
        val b = secret()
        // The third argument is the purpose; the responder passes 0 and learns 2 from the
        // initiator, as purpose(r) shows below.
        val i = NativeCore.create(a, true, 2)
        val r = NativeCore.create(b, false, 0)
        // 256 KiB; the misuse test sees encodePayload refuse a payload one byte longer.
        val chunk = ByteArray(256 * 1024).also(random::nextBytes)
        // The last handshake message and the first records arrive in one stream.
        val frames = feed(r, handshake(i, r) + NativeCore.encrypt(i, NativeCore.encode("{\"n\":1}".toByteArray())) +
            NativeCore.encrypt(i, NativeCore.encodePayload("{\"n\":2}".toByteArray(), chunk)))
        assertTrue(NativeCore.established(i) && NativeCore.established(r))
        // Both sides end with the same transcript, which safetyCode takes.
        assertArrayEquals(NativeCore.transcript(i), NativeCore.transcript(r))
        // Each side's remoteKey is the other's public key, as identity derives it from the secret.
        assertArrayEquals(NativeCore.identity(b), NativeCore.remoteKey(i))
        assertArrayEquals(NativeCore.identity(a), NativeCore.remoteKey(r))
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(NativeCore.identity(a)),
            NativeCore.fingerprint(NativeCore.remoteKey(r)))
        assertEquals(2, NativeCore.purpose(r))
        // encode gives a header frame followed by an empty one, and encodePayload gives a header
        // followed by its payload, so two records yield four frames in order.
        assertEquals(listOf("{\"n\":1}", "", "{\"n\":2}"), frames.take(3).map(::text))
        assertArrayEquals(chunk, frames[3])
        val back = feed(i, NativeCore.encrypt(r, NativeCore.encodePayload("{}".toByteArray(), byteArrayOf(7))))
        assertEquals(listOf("{}", "\u0007"), back.map(::text))
        NativeCore.close(i)
        NativeCore.close(r)
    }

    private fun flip(bytes: ByteArray, at: Int) = bytes.also { it[at] = (it[at].toInt() xor 1).toByte() }

    @Test
    fun tamperingAndMisuseThrow() {
        val i = NativeCore.create(secret(), true, 1)
        val r = NativeCore.create(secret(), false, 0)
        assertThrows(IllegalStateException::class.java) { NativeCore.encrypt(i, NativeCore.encode("{}".toByteArray())) }
        feed(r, handshake(i, r))
        // Flipping one bit of a record makes receiveFrames throw instead of returning frames.
        val record = flip(NativeCore.encrypt(i, NativeCore.encode("{}".toByteArray())), 20)
        assertThrows(IllegalStateException::class.java) { NativeCore.receiveFrames(r, record) }
        // A responder's message with a flipped bit fails the initiator's handshake.
        val i2 = NativeCore.create(secret(), true, 1)
        val r2 = NativeCore.create(secret(), false, 0)
        // The responder takes the first message unchanged, so only the reply it sends back is
        // altered.
        NativeCore.receiveFrames(r2, NativeCore.handshakeOutput(i2))
        val reply = flip(NativeCore.handshakeOutput(r2), 40)
        assertThrows(IllegalStateException::class.java) { NativeCore.receiveFrames(i2, reply) }
        listOf(i, r, i2, r2).forEach(NativeCore::close)
        // Only an initiator names a purpose, so a responder created with purpose 1 is refused.
        assertThrows(IllegalArgumentException::class.java) { NativeCore.create(secret(), false, 1) }
        assertThrows(IllegalArgumentException::class.java) { NativeCore.encodePayload(ByteArray(1), ByteArray(256 * 1024 + 1)) }
        assertThrows(IllegalArgumentException::class.java) { NativeCore.encode(ByteArray(0)) }
    }

    @Test
    fun safetyCodeMatchesOnBothEndsAndDependsOnTheKeys() {
        val a = secret()
        val b = secret()
        val i = NativeCore.create(a, true, 1)
        val r = NativeCore.create(b, false, 0)
        feed(r, handshake(i, r))
        val t = NativeCore.transcript(i)
        // Each side passes its own id and key first and the peer's second, yet both ends must get
        // the same code, so swapping the two sides leaves it unchanged.
        val code = NativeCore.safetyCode(local, NativeCore.identity(a), peer, NativeCore.remoteKey(i), t)
        assertTrue(code.matches(Regex("\\d{5}( \\d{5}){5}")))
        assertEquals(code, NativeCore.safetyCode(peer, NativeCore.identity(b), local, NativeCore.remoteKey(r), t))
        // Another remote key gives a different code, so a substituted key shows up in it.
        assertNotEquals(code, NativeCore.safetyCode(local, NativeCore.identity(a), peer, NativeCore.identity(secret()), t))
        NativeCore.close(i)
        NativeCore.close(r)
    }

    /** The packet in the shape announceDiscovery builds. */
    private fun announcement(change: JSONObject.() -> Unit = {}) = JSONObject()
        .put("magic", "LANSENDER_DISCOVERY").put("wire_major", 2).put("wire_minor", 0)
        .put("device_id", peer).put("display_name", "Pixel 8")
        .put("platform", "android").put("tcp_port", 40123).put("secure_channel", "lansecure-v1")
        .put("public_key_fingerprint", hex64).put("process_nonce", "0f".repeat(32))
        .put("capabilities", 0b1111).put("sequence", 1L).apply(change).toString().toByteArray()

    @Test
    fun discoveryAcceptsAnnouncementsFromOthersOnly() {
        val packet = announcement()
        // An accepted packet comes back byte for byte; null means it was dropped.
        assertArrayEquals(packet, NativeCore.discovery(packet, local))
        // A packet whose device_id is the local id is the device's own announcement, and it is
        // dropped.
        assertNull(NativeCore.discovery(packet, peer))
        assertNull(NativeCore.discovery(announcement { put("magic", "OTHER") }, local))
        assertNull(NativeCore.discovery(announcement { put("tcp_port", 0) }, local))
        assertNull(NativeCore.discovery(announcement { put("public_key_fingerprint", "xy".repeat(32)) }, local))
    }

    /** AppRuntime's envelope, from the given sender. */
    private fun envelope(type: String, sender: String = peer, id: String = UUID.randomUUID().toString()) =
        JSONObject().put("major", 2).put("minor", 0).put("type", type).put("id", id).put("sender", sender)

    /**
     * org.json writes a slash as backslash-slash; this puts plain slashes back so that a path such
     * as photos/a.jpg reaches the validators as written.
     */
    private fun JSONObject.bytes() = toString().replace("\\/", "/").toByteArray()

    @Test
    fun helloAndChatValidatorsAcceptTheAppsHeaders() {
        val nonce = "0f".repeat(32)
        fun hello(sender: String = peer) = envelope("HELLO", sender).put("device_id", peer).put("process_nonce", nonce)
            .put("purpose", "control").put("durable_ack_v1", 1).put("notify_v1", 1).put("long_text_v1", 1)
        // The last argument is the purpose code; 1 matches the hello's control and 2 does not.
        assertTrue(NativeCore.validateHello(hello().bytes(), peer, nonce, 1))
        assertFalse(NativeCore.validateHello(hello().bytes(), peer, nonce, 2))
        assertFalse(NativeCore.validateHello(hello(local).bytes(), peer, nonce, 1))
        assertFalse(NativeCore.validateHello(hello().apply { remove("process_nonce") }.bytes(), peer, nonce, 1))
        // Capability flags must be JSON numbers, so the string 1 fails.
        assertFalse(NativeCore.validateHello(hello().put("notify_v1", "1").bytes(), peer, nonce, 1))

        fun chat(sender: String = peer) = envelope("CHAT", sender).put("message_id", UUID.randomUUID().toString())
            .put("timestamp", "2024-05-01T12:00:00.125Z")
        val none = ByteArray(0)
        // A short message carries its text inline with an empty payload; a long one sets
        // text_payload_v1 and sends the text as the payload, here 10,000 bytes.
        assertTrue(NativeCore.validateLongChat(chat().put("text", "hello").bytes(), none, peer))
        val long = "long text ".repeat(1000).toByteArray()
        assertTrue(NativeCore.validateLongChat(chat().put("text_payload_v1", 1).bytes(), long, peer))
        assertFalse(NativeCore.validateLongChat(chat(local).put("text", "hello").bytes(), none, peer))
        // A chat needs its text in exactly one place, so neither (here) nor both (next) will pass.
        assertFalse(NativeCore.validateLongChat(chat().bytes(), none, peer))
        assertFalse(NativeCore.validateLongChat(chat().put("text", "hello").bytes(), long, peer))
        // Whitespace-only text is refused, and so are 4096 characters inline, so inline text has a
        // limit below that.
        assertFalse(NativeCore.validateLongChat(chat().put("text", " \n ").bytes(), none, peer))
        assertFalse(NativeCore.validateLongChat(chat().put("text", "x".repeat(4096)).bytes(), none, peer))
        assertFalse(NativeCore.validateLongChat(chat().put("text_payload_v1", 1).bytes(), none, peer))
        // A flagged chat needs a payload, and that payload must be UTF-8; the byte 0xFF never
        // occurs in UTF-8.
        assertFalse(NativeCore.validateLongChat(chat().put("text_payload_v1", 1).bytes(), byteArrayOf(-1), peer))
        // February 30 is refused, so the timestamp is checked as a real calendar date and not only
        // by its shape.
        assertFalse(NativeCore.validateLongChat(chat().put("text", "hi").put("timestamp", "2024-02-30T12:00:00Z").bytes(), none, peer))

        fun ack(sender: String = peer) = envelope("CHAT_ACK", sender).put("correlation_id", UUID.randomUUID().toString())
            .put("message_id", UUID.randomUUID().toString())
        assertTrue(NativeCore.validateChat(ack().bytes(), peer, true))
        assertFalse(NativeCore.validateChat(ack(local).bytes(), peer, true))
        assertFalse(NativeCore.validateChat(ack().apply { remove("correlation_id") }.bytes(), peer, true))
    }

    @Test
    fun transferValidatorAcceptsWhatTransferEngineSends() {
        val id = UUID.randomUUID().toString()
        // TransferEngine's envelope and the fields it adds per type.
        fun t(type: String) = envelope(type).put("transfer_id", id)
        fun boundary(type: String) = t(type).put("index", 1).put("path", "photos/a.jpg").put("size", "3").put("sha256", hex64)
        val headers = listOf(
            t("TRANSFER_OFFER").put("display_name", "photos").put("entry_count", 2).put("top_level_count", 1).put("total_bytes", "3"),
            t("MANIFEST_ENTRY").put("index", 0).put("kind", "directory").put("path", "photos").put("size", "0").put("modified_utc", "2024-05-01T12:00:00Z"),
            t("MANIFEST_ENTRY").put("index", 1).put("kind", "file").put("path", "photos/a.jpg").put("size", "3").put("modified_utc", "2024-05-01T12:00:00Z").put("sha256", hex64),
            t("MANIFEST_END").put("entry_count", 2).put("manifest_sha256", hex64),
            t("TRANSFER_RESPONSE").put("correlation_id", UUID.randomUUID().toString()).put("decision", "accept").put("transfer_token", hex64),
            t("TRANSFER_RESPONSE").put("correlation_id", UUID.randomUUID().toString()).put("decision", "reject").put("reason", "Declined"),
            t("TRANSFER_PROGRESS").put("acknowledged_bytes", "2"),
            t("TRANSFER_COMPLETE").put("status", "sender_done").put("acknowledged_bytes", "3"),
            t("CANCEL").put("reason", "Cancelled"),
            t("DATA_HELLO").put("recipient", local).put("control_session_id", hex64).put("transfer_token", hex64),
            boundary("FILE_BEGIN"),
            boundary("FILE_END"),
        )
        val none = ByteArray(0)
        for (header in headers) {
            val type = header.getString("type")
            // Each header passes from the expected peer, fails when a different sender is
            // expected, and fails with any payload attached.
            assertTrue(type, NativeCore.validateTransfer(header.bytes(), none, peer))
            assertFalse(type, NativeCore.validateTransfer(header.bytes(), none, local))
            assertFalse(type, NativeCore.validateTransfer(header.bytes(), byteArrayOf(1), peer))
            // Removing any single field except reason must fail; reason is the one field these
            // headers may lack.
            for (key in header.keys().asSequence().toList() - "reason")
                // Removes from a copy, so later keys are tested against the full header.
                assertFalse("$type $key", NativeCore.validateTransfer(JSONObject(header.toString()).apply { remove(key) }.bytes(), none, peer))
        }
        val chunk = t("FILE_CHUNK").put("index", 1).put("offset", "0").put("length", 3)
        assertTrue(NativeCore.validateTransfer(chunk.bytes(), ByteArray(3), peer))
        assertFalse(NativeCore.validateTransfer(chunk.bytes(), ByteArray(2), peer))
        // offset must be a decimal string, so the number 0 fails.
        assertFalse(NativeCore.validateTransfer(chunk.put("offset", 0).bytes(), ByteArray(3), peer))
        for (path in listOf("../a", "/a", "a/.", "a\\b"))
            // Paths that climb up, start at the root, hold a dot component or use a backslash are
            // refused.
            assertFalse(path, NativeCore.validateTransfer(boundary("FILE_BEGIN").put("path", path).bytes(), none, peer))
        // total_bytes too must be a string, not the number 3.
        assertFalse(NativeCore.validateTransfer(headers[0].put("total_bytes", 3).bytes(), none, peer))
        assertFalse(NativeCore.validateTransfer(t("UNKNOWN").bytes(), none, peer))
    }
}
