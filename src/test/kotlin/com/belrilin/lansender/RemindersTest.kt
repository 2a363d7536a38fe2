package com.belrilin.lansender

import java.util.UUID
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
class RemindersTest {
    @get:Rule val runtimes = TestRuntimes()

    private fun runtime(device: TestDevice) = runtimes.open(device)

    /** Started, or only shown the reminder setting, as after a restart on the same storage. */
    private fun opened(device: TestDevice, start: Boolean = false) = runtime(device).also {
        if (start) it.start() else it.refreshReminders()
        waitUntil("reminder status") { it.state.value.reminderStatus == ReminderAvailability.UNCONFIGURED.ordinal }
    }

    private fun grant() = ReminderGrant(UUID.randomUUID().toString(), "A".repeat(43), System.currentTimeMillis() / 1000 + 3600)

    @Test
    fun unconfiguredStatusAndSwitchSurviveARestart() {
        val a = opened(TestDevice("rem-switch"), start = true)
        assertEquals("Notifications are not configured in this build",
            ReminderWords.forLanguage("en").states[a.state.value.reminderStatus])
        assertTrue(a.state.value.remindersEnabled)
        a.setRemindersEnabled(false)
        waitUntil("switched off") { !a.state.value.remindersEnabled }
        // A new context on the same storage stands for the app after a restart.
        assertFalse(opened(TestDevice("rem-switch")).state.value.remindersEnabled)
        a.setRemindersEnabled(true)
        waitUntil("switched on") { a.state.value.remindersEnabled }
        assertTrue(opened(TestDevice("rem-switch")).state.value.remindersEnabled)

        // No route was given in this build, so opening one changes nothing.
        var drained = false
        a.openReminder(UUID.randomUUID().toString())
        a.setDraft(UUID.randomUUID().toString(), "") { drained = true }
        waitUntil("events drained") { drained }
        assertNull(a.state.value.notificationPeer)
    }

    @Test
    fun peersExchangeNullRoutesAndGrantsAreDropped() {
        val deviceA = TestDevice("rem-a")
        val deviceB = TestDevice("rem-b")
        val b = IdentityStore(deviceB).loadIdentity()
        val reminders = AndroidReminders.get(deviceA)
        val first = grant()
        reminders.receive(b.id, b.fingerprint, first)
        assertEquals(first, reminders.grant(b.id, b.fingerprint))
        assertNull(reminders.grant(b.id, "0".repeat(64)))
        val newer = grant()
        reminders.receive(b.id, b.fingerprint, newer)
        assertEquals(newer, reminders.grant(b.id, b.fingerprint))

        val ra = runtime(deviceA).also { it.start() }
        val rb = runtime(deviceB).also { it.start() }
        waitUntil("a has its identity") { ra.state.value.localId.isNotEmpty() }
        val aId = ra.state.value.localId
        waitUntil("connected") {
            ra.state.value.peers.any { it.id == b.id && it.connected } && rb.state.value.peers.any { it.id == aId && it.connected }
        }
        // b has no route to give, so its NOTIFY_ROUTE carries a null grant, which drops the kept one.
        waitUntil("null route received") { reminders.grant(b.id, b.fingerprint) == null }
        val code = ra.safetyCode(b.id)
        rb.setDraft(aId, "after the route notice")
        rb.send(aId)
        waitUntil("delivered") { rb.state.value.messages.any { it.text == "after the route notice" && it.delivery == DeliveryState.DELIVERED } }
        // The same session carried the message: a new one would have a new safety code.
        assertEquals(code, ra.safetyCode(b.id))

        reminders.receive(b.id, b.fingerprint, grant())
        ra.setBlocked(b.id, true)
        waitUntil("blocked") { ra.state.value.peers.any { it.id == b.id && it.blocked } }
        assertNull(reminders.grant(b.id, b.fingerprint))
    }

    @Test
    fun expiredGrantIsDropped() {
        val reminders = AndroidReminders.get(TestDevice("rem-expired"))
        val peer = UUID.randomUUID().toString()
        reminders.receive(peer, "f".repeat(64), grant().copy(expires = System.currentTimeMillis() / 1000 - 1))
        assertNull(reminders.grant(peer, "f".repeat(64)))
    }
}
