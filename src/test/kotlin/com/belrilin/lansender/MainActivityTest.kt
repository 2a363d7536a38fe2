/*
 * Each test opens a fresh TestScreen, and close() shuts it down together with device b if one was
 * started, so no activity or runtime outlives its test. Tests reach the UI only by visible text
 * and clicks. They check each effect both on screen and in the activity runtime's state. Steps
 * that need the network wait up to 30 seconds, and the rest use await's default.
 */
package com.belrilin.lansender

import android.os.Looper
import androidx.core.view.WindowCompat
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app shell through the real MainActivity: destinations, the device list, settings and the
 * confirmed actions of device details. A second runtime (device "b") plays the other device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp") // a phone's height, so the device list shows below its header
class MainActivityTest {
    /**
     * English texts, used for confirmations whose full wording the test does not spell out.
     */
    private val en = UiStrings.forLanguage("en")
    private lateinit var screen: TestScreen
    private var other: AppRuntime? = null
    private val runtime: AppRuntime
        get() = screen.runtime

    @Before
    fun open() {
        screen = TestScreen()
    }

    @After
    fun close() = screen.close(other)

    /**
     * Device b keeps its own storage under devices/b, so every start within a test brings back the
     * same identity and the same row in the list.
     */
    private fun startOther(): AppRuntime = AppRuntime(TestDevice("b")).also {
        other = it
        it.setLocalName("Peer B")
        it.start()
    }

    /** Starts device "b", opens its conversation and waits until text sent from b shows there. */
    private fun receiveFromOther(text: String): AppRuntime {
        val b = startOther()
        // click first waits until a clickable Peer B is listed, so this also waits for b's
        // announcement before opening the conversation.
        screen.click("Peer B")
        screen.await("connected", 30_000) { b.state.value.peers.any { it.connected } }
        // b knows one peer, the activity's device, and that id addresses both the draft and the
        // send.
        val a = b.state.value.peers.single().id
        b.setDraft(a, text)
        b.send(a)
        screen.await("message received", 30_000) { screen.shows(text) }
        return b
    }

    @Test
    fun destinationsOpen() {
        screen.await("devices") { screen.shows("Nearby devices") && screen.shows("No nearby devices yet") }
        screen.click("Chats")
        screen.await("chats") { screen.shows("Conversations") && screen.shows("No conversations yet") }
        // The empty chat list leads back to the devices.
        screen.click("Start a conversation")
        screen.await("devices again") { screen.shows("Nearby devices") }
        screen.click("Settings")
        screen.await("settings") { screen.shows("Device name") && screen.shows("Reset device list") && screen.shows(BuildConfig.VERSION_NAME) }
    }

    @Test
    fun announcedPeerAppearsUnderDevices() {
        startOther()
        screen.await("peer listed", 30_000) { screen.shows("Peer B") }
        // Name and status must be words of the same node, so this checks the row's own status and
        // not some other Online on screen.
        assertTrue(screen.nodes().any { "Peer B" in it.words() && "Online" in it.words() })
        assertFalse(screen.shows("No nearby devices yet"))
    }

    @Test
    fun peerThatStopsAnnouncingTurnsOffline() {
        // A message keeps the peer listed once it expires.
        val b = receiveFromOther("bye")
        screen.click("Back")
        fun status(word: String) = screen.nodes().any { "Peer B" in it.words() && word in it.words() }
        screen.await("listed online") { status("Online") }

        b.close()
        screen.await("disconnected", 30_000) { runtime.state.value.peers.none { it.connected } }
        // Moves the main looper's clock 36 seconds on without real waiting, so work it has delayed
        // by that much runs while the list stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36))
        screen.await("offline while the list stays open") { status("Offline") }
        startOther()
        screen.await("online again", 30_000) { status("Online") }
    }

    @Test
    fun settingsChangeNameThemeAndLanguage() {
        screen.click("Settings")
        val before = runtime.state.value.localName
        // A name of spaces only is refused with a message, and the runtime keeps the old name.
        screen.type("   ")
        screen.click("Save")
        screen.await("blank refused") { screen.shows("Enter a device name.") }
        assertEquals(before, runtime.state.value.localName)
        screen.type("Kitchen tablet")
        screen.click("Save")
        screen.await("name saved") { runtime.state.value.localName == "Kitchen tablet" }

        screen.click("Dark")
        val window = screen.controller.get().window
        screen.await("dark theme") {
            // The window must stop asking for dark status-bar icons; a stored preference alone is
            // not enough to pass.
            runtime.state.value.theme == ThemePreference.DARK &&
                !WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars
        }

        screen.click("Русский")
        // The English Devices must be gone, so the old texts were replaced and not shown alongside
        // the new ones.
        screen.await("texts in Russian") { screen.shows("Настройки") && screen.shows("Устройства") && !screen.shows("Devices") }
        assertEquals("ru", runtime.state.value.language)
    }

    @Test
    fun blockClearAndResetAskFirst() {
        val b = receiveFromOther("to be cleared")
        val peerId = runtime.state.value.peers.single().id
        screen.click("Device details")

        screen.click("Clear conversation")
        screen.await("clear asks") { screen.shows("Clear this conversation?") }
        screen.click("Clear")
        screen.await("cleared") { runtime.state.value.messages.none { it.peerId == peerId } }

        screen.click("Block this device")
        // The confirmation text comes from UiStrings, so the test need not repeat its wording.
        screen.await("block asks") { screen.shows(en[UiText.BLOCK_CONFIRMATION]) }
        // TestScreen lists an open dialog's nodes first, so this second click hits the dialog's
        // button and not the action behind it.
        screen.click("Block this device")
        screen.await("blocked") { screen.shows("Unblock this device") && runtime.state.value.peers.single().blocked }

        // b is closed first so that no running peer can be listed again after the reset.
        b.close()
        screen.click("Back")
        screen.click("Back")
        screen.click("Settings")
        screen.click("Reset device list")
        screen.await("reset asks") { screen.shows(en[UiText.RESET_DEVICE_LIST_CONFIRMATION]) }
        // As with blocking, the dialog's button is the first match.
        screen.click("Reset device list")
        screen.click("Devices")
        screen.await("list emptied") { screen.shows("No nearby devices yet") && !screen.shows("Peer B") }
    }
}
