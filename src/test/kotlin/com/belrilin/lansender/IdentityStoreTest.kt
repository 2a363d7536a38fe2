/*
 * Checks IdentityStore, and ConversationHistoryStore on top of it, under Robolectric. Every store
 * is built fresh on the same application context, so whatever a later instance sees must come from
 * the files an earlier one wrote. It checks that the identity is made once and read back, a
 * damaged identity file throws and is left as written, a first fingerprint stays pinned until
 * forgotten, and a sealed record opens only under its own scope and only unaltered.
 */
package com.belrilin.lansender

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IdentityStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun identityIsMadeOnceAndKept() {
        val first = IdentityStore(context).loadIdentity()
        val again = IdentityStore(context).loadIdentity()
        // UUID.fromString also accepts non-canonical forms, and toString rewrites them, so this
        // equality shows the id is kept in canonical lowercase form.
        assertEquals(UUID.fromString(first.id).toString(), first.id)
        assertEquals(first.id, again.id)
        assertArrayEquals(first.publicKey, again.publicKey)
        assertTrue(first.fingerprint, Regex("[0-9a-f]{64}").matches(first.fingerprint))
        assertEquals(first.fingerprint, again.fingerprint)
        assertEquals(32, first.secret.size)
        assertNull(IdentityStore(context).loadHistory())
    }

    @Test
    fun unreadableIdentityThrowsInsteadOfBeingReplaced() {
        context.noBackupFilesDir.mkdirs()
        File(context.noBackupFilesDir, "identity.json").writeText("{")
        try {
            IdentityStore(context).loadIdentity()
            // fail throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it.
            fail("a damaged identity must not load")
        } catch (_: Exception) {
        }
        // The file still holds the damaged text, so loading did not overwrite it with a new
        // identity.
        assertEquals("{", File(context.noBackupFilesDir, "identity.json").readText())
    }

    @Test
    fun trustPinsFirstFingerprintUntilForgotten() {
        val peer = UUID.randomUUID().toString()
        val a = "a".repeat(64)
        val b = "b".repeat(64)
        val store = IdentityStore(context)
        // trust returns true for the first pin and for the same fingerprint again, and false for
        // any other.
        assertTrue(store.trust(peer, a))
        assertTrue(store.trust(peer, a))
        assertFalse(store.trust(peer, b))
        // The pin is kept on disk for a new store.
        val reopened = IdentityStore(context)
        assertEquals(a, reopened.trustedFingerprint(peer))
        assertEquals(mapOf(peer to a), reopened.trustedFingerprints())
        assertFalse(reopened.trust(peer, b))
        reopened.forgetTrust(peer)
        assertNull(reopened.trustedFingerprint(peer))
        // After forgetting, the next fingerprint offered becomes the new pin and is kept on disk.
        assertTrue(reopened.trust(peer, b))
        assertEquals(b, IdentityStore(context).trustedFingerprint(peer))
    }

    @Test
    fun sealedRecordOpensOnlyUnderItsScopeAndUnchanged() {
        val store = IdentityStore(context).also { it.loadIdentity() }
        val sealed = store.sealHistoryRecord("history-v2:metadata:a", JSONObject().put("k", "secret text"))
        // ISO_8859_1 turns each byte into one char, so this search looks through the raw sealed
        // bytes for the plain text.
        assertFalse(String(sealed, Charsets.ISO_8859_1).contains("secret text"))
        // A new store on the same files derives the same key.
        assertEquals("secret text", IdentityStore(context).openHistoryRecord("history-v2:metadata:a", sealed).getString("k"))
        // The scope is bound into the seal, so the same bytes under another scope must not open.
        assertFails { store.openHistoryRecord("history-v2:metadata:b", sealed) }
        for (index in listOf(0, sealed.size / 2, sealed.size - 1)) {
            // Flips the lowest bit of the first, middle and last byte in turn; for a 60-byte
            // record those are bytes 0, 30 and 59.
            val changed = sealed.copyOf().also { it[index] = (it[index].toInt() xor 1).toByte() }
            assertFails { store.openHistoryRecord("history-v2:metadata:a", changed) }
        }
    }

    @Test
    fun savedRecordsComeBackAfterReopen() {
        val peer = UUID.randomUUID().toString()
        val message = ChatMessage(UUID.randomUUID().toString(), peer, "hello", true, 1_700_000_000_000L, DeliveryState.DELIVERED)
        val transfer = TransferRecord(UUID.randomUUID().toString(), peer, false, 1_700_000_000_500L, "photo.jpg",
            listOf(TransferItem("photo.jpg", 3, false)), 3, TransferStatus.REJECTED)
        val identity = IdentityStore(context).also { it.loadIdentity() }
        // use closes the first store before a second one, built on a new IdentityStore, opens the
        // same files.
        ConversationHistoryStore(context, identity).use { it.saveRecords(listOf(message), listOf(transfer)) }
        val page = ConversationHistoryStore(context, IdentityStore(context).also { it.loadIdentity() }).use { it.page(peer) }
        assertEquals(listOf(message), page.messages)
        assertEquals(listOf(transfer), page.transfers)
        assertFalse(page.hasEarlier)
    }

    /**
     * Passes when the block throws any Exception; fail sits outside the try, so its AssertionError
     * reaches JUnit.
     */
    private fun assertFails(block: () -> Unit) {
        try {
            block()
        } catch (_: Exception) {
            return
        }
        fail("expected a failure")
    }
}
