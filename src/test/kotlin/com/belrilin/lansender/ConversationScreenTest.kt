package com.belrilin.lansender

import android.Manifest
import android.content.pm.ProviderInfo
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The conversation through the real MainActivity (device "a", the app itself) and a second runtime
 * (device "b") in the same network namespace.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationScreenTest {
    private lateinit var other: AppRuntime
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun start() {
        other = AppRuntime(TestDevice("b"))
        other.setLocalName("Peer B")
        other.start()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun close() {
        val runtime = MainActivity::class.java.getDeclaredField("runtime").apply { isAccessible = true }.get(controller.get())
        controller.pause().stop().destroy()
        other.close()
        // close() finishes on the runtime's own thread; until then obtain() would hand the next
        // test this runtime, bound to this test's application.
        val current = AppRuntime::class.java.getDeclaredField("current").apply { isAccessible = true }
        await("a closed") { current.get(null) !== runtime }
        // Compose's one main dispatcher stays stuck for later tests if its callback is left queued.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun await(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) = waitUntil(what, timeoutMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    private fun composeRoot(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
        else -> null
    }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        val root = composeRoot(controller.get().window.decorView)!!
        root.measureAndLayoutForTest()
        walk(root.semanticsOwner.rootSemanticsNode)
        return out
    }

    private fun SemanticsNode.words() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun shows(word: String) = nodes().any { word in it.words() }

    private fun click(word: String) {
        await("a control '$word'") { nodes().any { word in it.words() && SemanticsActions.OnClick in it.config } }
        nodes().first { word in it.words() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
    }

    private fun field() = nodes().first { SemanticsActions.SetText in it.config }

    private fun type(text: String) {
        field().config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    }

    private fun draft() = field().config.getOrNull(SemanticsProperties.EditableText)?.text

    /** Opens device b's conversation once it is connected, and returns a's id as b knows it. */
    private fun openPeer(): String {
        click("Peer B")
        await("b connected", 30_000) { shows("Connected") && other.state.value.peers.any { it.connected } }
        return other.state.value.peers.single().id
    }

    @Test
    fun helloReachesBothConversations() {
        val a = openPeer()
        // A text over the limit is refused with its line, and the next edit clears the line.
        val tooLarge = "This message is too large. Shorten it and try again."
        type("x".repeat(4096))
        click("Send")
        await("too large shown") { shows(tooLarge) }
        type("hello")
        await("error cleared") { !shows(tooLarge) }
        click("Send")
        await("hello delivered", 30_000) { shows("hello") && nodes().any { n -> n.words().any { it.endsWith("Delivered") } } }
        await("hello received by b") {
            other.state.value.messages.any { it.peerId == a && it.text == "hello" && !it.outgoing }
        }
        // Sending clears the draft.
        await("draft cleared") { draft().isNullOrEmpty() }
    }

    @Test
    fun draftSurvivesLeavingTheConversation() {
        openPeer()
        type("half a thought")
        await("draft shown") { draft() == "half a thought" }
        click("Back")
        await("conversation closed") { !shows("Back") }
        click("Peer B")
        await("draft restored") { draft() == "half a thought" }
    }

    @Test
    fun incomingTransferOffersReceiveAndDecline() {
        val picked = File(RuntimeEnvironment.getApplication().filesDir.parentFile, "picked").apply { mkdirs() }
        File(picked, "note.txt").writeText("transfer body")
        Robolectric.buildContentProvider(PickedDocuments::class.java).create(ProviderInfo().apply {
            authority = PickedDocuments.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
        val a = openPeer()
        val note = DocumentsContract.buildDocumentUri(PickedDocuments.AUTHORITY, "note.txt")
        other.addAttachments(a, listOf(PendingAttachment(name = "note.txt", sourceUri = note, directory = false)))
        other.send(a)
        await("offer shown", 30_000) { shows("Receive") && shows("Decline") && shows("Incoming files") }
        click("Receive")
        await("transfer completed", 30_000) { shows("Completed") && shows("Save files") && shows("Open") }
        await("b sees it completed") {
            other.state.value.transfers.singleOrNull()?.status == TransferStatus.COMPLETED
        }
        assertEquals("transfer body", File(RuntimeEnvironment.getApplication().filesDir, "received")
            .walk().single { it.isFile }.readText())
    }
}
