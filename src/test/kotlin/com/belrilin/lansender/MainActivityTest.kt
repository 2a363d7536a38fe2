package com.belrilin.lansender

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.WindowCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The app shell through the real MainActivity: destinations, the device list, settings and the
 * confirmed actions of device details. A second runtime (device "b") plays the other device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp") // a phone's height, so the device list shows below its header
class MainActivityTest {
    private val en = UiStrings.forLanguage("en")
    private lateinit var controller: ActivityController<MainActivity>
    private var other: AppRuntime? = null
    private val runtime: AppRuntime
        get() = MainActivity::class.java.getDeclaredField("runtime").apply { isAccessible = true }.get(controller.get()) as AppRuntime

    @Before
    fun open() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
        other?.close()
        // Runs Compose's pending dispatch while the looper lives: one left queued would stall
        // AndroidUiDispatcher.Main, and with it recomposition, for every later test in this JVM.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun composeRoot(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
        else -> null
    }

    /** The nodes of an open dialog first, then the activity's. */
    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        listOfNotNull(dialog, controller.get().window.decorView).mapNotNull(::composeRoot)
            // Without drawing, layout waits for a measure pass: run it, as Compose's own test rule does.
            .forEach { it.measureAndLayoutForTest(); walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.words() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun shows(word: String) = nodes().any { word in it.words() }

    private fun click(word: String) {
        waitUntil("a control '$word'") { nodes().any { word in it.words() && SemanticsActions.OnClick in it.config } }
        nodes().first { word in it.words() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
    }

    private fun type(text: String) {
        waitUntil("a text field") { nodes().any { SemanticsActions.SetText in it.config } }
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    }

    private fun startOther(): AppRuntime = AppRuntime(TestDevice("b")).also {
        other = it
        it.setLocalName("Peer B")
        it.start()
    }

    @Test
    fun destinationsOpen() {
        waitUntil("devices") { shows("Nearby devices") && shows("No nearby devices yet") }
        click("Chats")
        waitUntil("chats") { shows("Conversations") && shows("No conversations yet") }
        // The empty chat list leads back to the devices.
        click("Start a conversation")
        waitUntil("devices again") { shows("Nearby devices") }
        click("Settings")
        waitUntil("settings") { shows("Device name") && shows("Reset device list") && shows(BuildConfig.VERSION_NAME) }
    }

    @Test
    fun announcedPeerAppearsUnderDevices() {
        startOther()
        waitUntil("peer listed", 30_000) { shows("Peer B") }
        assertTrue(nodes().any { "Peer B" in it.words() && "Online" in it.words() })
        assertFalse(shows("No nearby devices yet"))
    }

    @Test
    fun settingsChangeNameThemeAndLanguage() {
        click("Settings")
        val before = runtime.state.value.localName
        type("   ")
        click("Save")
        waitUntil("blank refused") { shows("Enter a device name.") }
        assertEquals(before, runtime.state.value.localName)
        type("Kitchen tablet")
        click("Save")
        waitUntil("name saved") { runtime.state.value.localName == "Kitchen tablet" }

        click("Dark")
        val window = controller.get().window
        waitUntil("dark theme") {
            runtime.state.value.theme == ThemePreference.DARK &&
                !WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars
        }

        click("Русский")
        waitUntil("texts in Russian") { shows("Настройки") && shows("Устройства") && !shows("Devices") }
        assertEquals("ru", runtime.state.value.language)
    }

    @Test
    fun blockClearAndResetAskFirst() {
        val b = startOther()
        click("Peer B")
        waitUntil("connected", 30_000) { b.state.value.peers.any { it.connected } }
        val a = b.state.value.peers.single().id
        b.setDraft(a, "to be cleared")
        b.send(a)
        waitUntil("message received", 30_000) { shows("to be cleared") }
        val peerId = runtime.state.value.peers.single().id
        click("Device details")

        click("Clear conversation")
        waitUntil("clear asks") { shows("Clear this conversation?") }
        click("Clear")
        waitUntil("cleared") { runtime.state.value.messages.none { it.peerId == peerId } }

        click("Block this device")
        waitUntil("block asks") { shows(en[UiText.BLOCK_CONFIRMATION]) }
        click("Block this device")
        waitUntil("blocked") { shows("Unblock this device") && runtime.state.value.peers.single().blocked }

        b.close()
        click("Back")
        click("Back")
        click("Settings")
        click("Reset device list")
        waitUntil("reset asks") { shows(en[UiText.RESET_DEVICE_LIST_CONFIRMATION]) }
        click("Reset device list")
        click("Devices")
        waitUntil("list emptied") { shows("No nearby devices yet") && !shows("Peer B") }
    }
}
