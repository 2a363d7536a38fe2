package com.belrilin.lansender

import android.provider.DocumentsContract
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The conversation through the real MainActivity (device "a", the app itself) and a second runtime
 * (device "b") in the same network namespace.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationScreenTest {
    private lateinit var other: AppRuntime
    private lateinit var screen: TestScreen

    @Before
    fun start() {
        other = AppRuntime(TestDevice("b"))
        other.setLocalName("Peer B")
        other.start()
        screen = TestScreen()
    }

    @After
    fun close() = screen.close(other)

    /** Opens device b's conversation once it is connected, and returns a's id as b knows it. */
    private fun openPeer(): String {
        screen.click("Peer B")
        screen.await("b connected", 30_000) { screen.shows("Connected") && other.state.value.peers.any { it.connected } }
        return other.state.value.peers.single().id
    }

    @Test
    fun helloReachesBothConversations() {
        val a = openPeer()
        // A text over the limit is refused with its line, and the next edit clears the line.
        val tooLarge = "This message is too large. Shorten it and try again."
        screen.type("x".repeat(4096))
        screen.click("Send")
        screen.await("too large shown") { screen.shows(tooLarge) }
        screen.type("hello")
        screen.await("error cleared") { !screen.shows(tooLarge) }
        screen.click("Send")
        screen.await("hello delivered", 30_000) { screen.shows("hello") && screen.nodes().any { n -> n.words().any { it.endsWith("Delivered") } } }
        screen.await("hello received by b") {
            other.state.value.messages.any { it.peerId == a && it.text == "hello" && !it.outgoing }
        }
        // Sending clears the draft.
        screen.await("draft cleared") { screen.draft().isNullOrEmpty() }
    }

    @Test
    fun draftSurvivesLeavingTheConversation() {
        openPeer()
        screen.type("half a thought")
        screen.await("draft shown") { screen.draft() == "half a thought" }
        screen.click("Back")
        screen.await("conversation closed") { !screen.shows("Back") }
        screen.click("Peer B")
        screen.await("draft restored") { screen.draft() == "half a thought" }
    }

    @Test
    fun incomingTransferOffersReceiveAndDecline() {
        val picked = File(RuntimeEnvironment.getApplication().filesDir.parentFile, "picked").apply { mkdirs() }
        File(picked, "note.txt").writeText("transfer body")
        PickedDocuments.register()
        val a = openPeer()
        val note = DocumentsContract.buildDocumentUri(PickedDocuments.AUTHORITY, "note.txt")
        other.addAttachments(a, listOf(PendingAttachment(name = "note.txt", sourceUri = note, directory = false)))
        other.send(a)
        screen.await("offer shown", 30_000) { screen.shows("Receive") && screen.shows("Decline") && screen.shows("Incoming files") }
        screen.click("Receive")
        screen.await("transfer completed", 30_000) { screen.shows("Completed") && screen.shows("Save files") && screen.shows("Open") }
        screen.await("b sees it completed") {
            other.state.value.transfers.singleOrNull()?.status == TransferStatus.COMPLETED
        }
        assertEquals("transfer body", File(RuntimeEnvironment.getApplication().filesDir, "received")
            .walk().single { it.isFile }.readText())
    }
}
