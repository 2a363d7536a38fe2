/*
 * Drives real AppRuntime instances over real sockets under Robolectric: pairs discover and
 * connect, exchange messages, block and unblock, clear and page history, reset the device list,
 * and refuse peers whose key differs from the announced or pinned fingerprint. Runtimes come from
 * the TestRuntimes rule per TestDevice, and waitUntil polls a condition on the published state.
 * Several tests use a later awaited change as a barrier, relying on the runtime handling calls in
 * order. Impostor plays the discovery and handshake protocol by hand through NativeCore to reach
 * states a normal runtime never produces.
 */
package com.belrilin.lansender

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Opens sockets: run only inside scripts/netns.sh.
@RunWith(RobolectricTestRunner::class)
class AppRuntimeTest {
    @get:Rule val runtimes = TestRuntimes()

    private fun runtime(device: TestDevice) = runtimes.open(device)

    /**
     * Null while the peer is not yet listed, so waits below compare with == true.
     */
    private fun AppRuntime.peer(id: String) = state.value.peers.firstOrNull { it.id == id }

    /** Two started runtimes that found and connected to each other. */
    private fun pair(name: String): Pair<AppRuntime, AppRuntime> {
        val a = runtime(TestDevice("$name-a"))
        val b = runtime(TestDevice("$name-b"))
        a.start(); b.start()
        // Both runtimes need an id and the discovering state before a connection is awaited.
        waitUntil("both discovering") { listOf(a, b).all { it.state.value.localId.isNotEmpty() && it.state.value.network == NetworkState.DISCOVERING } }
        // The connection must be seen from both sides, not just one.
        waitUntil("connected") { a.peer(b.state.value.localId)?.connected == true && b.peer(a.state.value.localId)?.connected == true }
        return a to b
    }

    private fun AppRuntime.deliver(to: AppRuntime, text: String) {
        val peer = to.state.value.localId
        setDraft(peer, text)
        send(peer)
        // Returns only once the sender's own copy reaches DELIVERED, not merely after send is
        // called.
        waitUntil("'$text' delivered") {
            state.value.messages.any { it.peerId == peer && it.text == text && it.delivery == DeliveryState.DELIVERED }
        }
    }

    @Test
    fun startDiscoversAndPermissionDenialStopsTheNetwork() {
        val a = runtime(TestDevice("solo"))
        a.start()
        waitUntil("discovering") { a.state.value.network == NetworkState.DISCOVERING }
        assertTrue(a.state.value.localId.isNotEmpty())
        // Denying the permission moves the network from DISCOVERING to PERMISSION_REQUIRED.
        a.setPermissionDenied()
        waitUntil("permission required") { a.state.value.network == NetworkState.PERMISSION_REQUIRED }
    }

    @Test
    fun sendArrivesAsReceivedAndTurnsDelivered() {
        val (a, b) = pair("send")
        val bId = b.state.value.localId
        val aId = a.state.value.localId
        // Both ends must derive the same safety code for their pair.
        assertEquals(a.safetyCode(bId), b.safetyCode(aId))
        a.deliver(b, "hello over the LAN")
        waitUntil("received at b") {
            b.state.value.messages.any { it.peerId == aId && it.text == "hello over the LAN" && !it.outgoing && it.delivery == DeliveryState.RECEIVED }
        }
        // A sent draft is emptied to "" rather than removed from drafts.
        assertEquals("", a.state.value.drafts[bId])
    }

    @Test
    fun settingsChangeTheStateAndSurviveARestart() {
        val device = TestDevice("settings")
        val a = runtime(device)
        val peer = UUID.randomUUID().toString()
        a.setDraft(peer, "draft text")
        a.setLanguage("ja")
        // Trimmed and cut to 64 characters: 70 n's between spaces become 64 n's.
        a.setLocalName("  " + "n".repeat(70) + "  ")
        // Ignored inputs, queued before the last change that is waited for.
        a.setLanguage("klingon")
        a.setLocalName("   ")
        a.setTheme(ThemePreference.DARK)
        // Waiting for the theme also covers the earlier calls, as they are handled in order.
        waitUntil("theme") { a.state.value.theme == ThemePreference.DARK }
        with(a.state.value) {
            assertEquals("draft text", drafts[peer])
            assertEquals("ja", language)
            assertEquals("n".repeat(64), localName)
        }
        // A fresh runtime on the same device must read back the stored name, theme and language.
        with(runtime(device).state.value) {
            assertEquals(Triple("n".repeat(64), ThemePreference.DARK, "ja"), Triple(localName, theme, language))
        }
    }

    @Test
    fun blockingDisconnectsAndRefusesSendsUntilUnblocked() {
        val (a, b) = pair("block")
        val bId = b.state.value.localId
        // Blocking an id never seen is not stored: the check below expects only bId in
        // blocked-peers.
        a.setBlocked(UUID.randomUUID().toString(), true)
        a.setBlocked(bId, true)
        waitUntil("blocked") { a.peer(bId)?.let { it.blocked && !it.connected } == true }
        assertNull(a.safetyCode(bId))
        assertEquals(setOf(bId), TestDevice("block-a").getSharedPreferences("preferences", 0).getStringSet("blocked-peers", null))
        var saved = false
        a.setDraft(bId, "while blocked")
        a.send(bId)
        // The callback of this later call fires only after the blocked send was handled, so the
        // check below is not premature.
        a.setDraft(bId, "while blocked") { saved = true }
        waitUntil("events drained") { saved }
        assertTrue(a.state.value.messages.none { it.peerId == bId })
        a.setBlocked(bId, false)
        waitUntil("reconnected") { a.peer(bId)?.let { !it.blocked && it.connected } == true }
    }

    @Test
    fun clearConversationRemovesMessagesDraftAndStoredHistory() {
        val (a, b) = pair("clear")
        val bId = b.state.value.localId
        a.deliver(b, "to be cleared")
        a.setDraft(bId, "unsent")
        a.clearConversation(bId)
        waitUntil("cleared") { a.state.value.messages.none { it.peerId == bId } && bId !in a.state.value.drafts }
        assertFalse(a.state.value.hasConversation(bId))
        // Loading after clearing must bring back nothing from stored history; the draft for a
        // random id acts as the barrier.
        a.loadConversation(bId)
        a.setDraft(UUID.randomUUID().toString(), "barrier")
        waitUntil("barrier") { a.state.value.drafts.containsValue("barrier") }
        assertTrue(a.state.value.messages.none { it.peerId == bId })
        // The conversation goes on afterwards.
        waitUntil("reconnected") { a.peer(bId)?.connected == true }
        a.deliver(b, "after clearing")
    }

    @Test
    fun resetDeviceListHidesPeersUntilTheyAnnounceAgain() {
        val (a, b) = pair("reset")
        val bId = b.state.value.localId
        // b's next announcement shows it again at once: every state is watched, not polled.
        val states = CopyOnWriteArrayList<AppState>()
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { a.state.collect { states += it } }
        a.resetDeviceList()
        waitUntil("hidden") { states.any { state -> state.peers.none { it.directoryVisible } } }
        watch.cancel()
        // Allows 10 seconds for b's next announcement.
        waitUntil("announced again", 10_000) { a.peer(bId)?.directoryVisible == true }
    }

    @Test
    fun loadConversationPagesEarlierHistory() {
        val device = TestDevice("history")
        val peer = UUID.randomUUID().toString()
        val store = IdentityStore(device)
        // 250 stored messages m0 to m249 at timestamps 1000 to 1249; use closes the store before
        // the runtime opens it.
        ConversationHistoryStore(device, store).use { history ->
            repeat(250) {
                history.recordIncoming(ChatMessage(UUID.randomUUID().toString(), peer, "m$it", false, 1_000L + it, DeliveryState.RECEIVED))
            }
        }
        val a = runtime(device)
        a.setPermissionDenied() // restores local state without opening the network
        fun shown() = a.state.value.messages.filter { it.peerId == peer }
        a.loadConversation(peer)
        // The first page is the newest 100, m150 to m249, and historyEarlier marks that more
        // remain.
        waitUntil("first page") { shown().size == 100 && peer in a.state.value.historyEarlier }
        assertEquals("m249", shown().last().text)
        a.loadConversation(peer, earlier = true)
        waitUntil("second page") { shown().size == 200 }
        assertTrue(peer in a.state.value.historyBrowsing)
        a.loadConversation(peer, earlier = true)
        // The third page adds the last 50 and clears historyEarlier; the list must then be all 250
        // in order.
        waitUntil("last page") { shown().size == 250 && peer !in a.state.value.historyEarlier }
        assertEquals((0 until 250).map { "m$it" }, shown().map { it.text })
    }

    /** Plays a device by hand: announces [id] with [announced]'s fingerprint, then handshakes with [secret]. */
    private class Impostor(val id: String, secret: ByteArray, announced: ByteArray = secret) {
        private val nonce = hex(random())
        private val fingerprint = hex(NativeCore.fingerprint(NativeCore.identity(announced)))
        /**
         * Listens on loopback at a free port with a backlog of one connection.
         */
        private val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        @Volatile var established = false
        @Volatile var ended = false

        init {
            // Accepts a single connection and loops: writes pending handshake bytes, sends HELLO
            // once after the channel is established, then feeds what it reads into receiveFrames;
            // end of stream, an error or the 20-second read timeout ends it, sets ended and closes
            // the server.
            thread(isDaemon = true) {
                runCatching {
                    server.accept().use { socket ->
                        socket.soTimeout = 20_000
                        val handle = NativeCore.create(secret, false, 0)
                        val buffer = ByteArray(65536)
                        while (true) {
                            socket.getOutputStream().write(NativeCore.handshakeOutput(handle))
                            if (NativeCore.established(handle) && !established) {
                                established = true
                                // sender and device_id both carry the impostor's id, and
                                // process_nonce matches the one in the announcement.
                                val hello = JSONObject().put("major", 2).put("minor", 0).put("type", "HELLO")
                                    .put("id", UUID.randomUUID().toString()).put("sender", id).put("device_id", id)
                                    .put("process_nonce", nonce).put("purpose", "control")
                                socket.getOutputStream().write(NativeCore.encrypt(handle, NativeCore.encode(hello.toString().toByteArray())))
                            }
                            val count = socket.getInputStream().read(buffer)
                            if (count < 0) break
                            NativeCore.receiveFrames(handle, buffer.copyOf(count))
                        }
                    }
                }
                ended = true
                server.close()
            }
        }

        fun announce() {
            val packet = JSONObject().put("magic", "LANSENDER_DISCOVERY").put("wire_major", 2).put("wire_minor", 0)
                .put("device_id", id).put("display_name", "Impostor").put("platform", "android")
                .put("tcp_port", server.localPort).put("secure_channel", "lansecure-v1")
                .put("public_key_fingerprint", fingerprint).put("process_nonce", nonce)
                .put("capabilities", 15).put("sequence", 1).toString().toByteArray()
            // One discovery datagram to loopback port 53317 advertises the impostor's port and
            // fingerprint.
            DatagramSocket().use { it.send(DatagramPacket(packet, packet.size, InetAddress.getByName("127.0.0.1"), 53317)) }
        }

        companion object {
            fun random() = ByteArray(32).also { SecureRandom().nextBytes(it) }
        }
    }

    @Test
    fun sessionWithAnotherKeyThanExpectedOrPinnedFails() {
        val device = TestDevice("pinning")
        val a = runtime(device)
        a.start()
        waitUntil("discovering") { a.state.value.network == NetworkState.DISCOVERING }
        // Ids above any UUID, so the runtime dials them.
        val liar = Impostor("ffffffff-ffff-4fff-bfff-fffffffffff1", Impostor.random(), Impostor.random())
        liar.announce()
        waitUntil("liar dropped") { liar.ended }
        assertTrue(liar.established)
        assertFalse(a.peer(liar.id)!!.connected)
        assertNull(IdentityStore(device).trustedFingerprint(liar.id))

        // A first honest contact gets its fingerprint pinned and connects.
        val first = Impostor("ffffffff-ffff-4fff-bfff-fffffffffff2", Impostor.random())
        first.announce()
        waitUntil("pinned and connected") { a.peer(first.id)?.connected == true }
        val pinned = IdentityStore(device).trustedFingerprint(first.id)
        // Same id with a new key: the runtime flags identityChanged, reports identity_changed,
        // drops the session and keeps the old pin.
        val rekeyed = Impostor(first.id, Impostor.random())
        rekeyed.announce()
        waitUntil("identity change noticed") { a.peer(first.id)?.identityChanged == true }
        waitUntil("rekeyed dropped") { rekeyed.ended }
        assertTrue(rekeyed.established)
        assertFalse(a.peer(first.id)!!.connected)
        assertEquals("identity_changed", a.state.value.errorCode)
        assertEquals(pinned, IdentityStore(device).trustedFingerprint(first.id))
    }
}
