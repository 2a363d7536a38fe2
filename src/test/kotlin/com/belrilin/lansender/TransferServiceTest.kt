/*
 * Runs two real AppRuntimes over sockets to check three things: an accepted transfer starts
 * TransferService; the service shows its ongoing notification and is stopped once both sides
 * complete; the notification's stop action cancels the transfer. A last test checks
 * requestTransferNotifications without any runtime. acceptedTransfer sets up the connected pair
 * and the accepted offer, and startedService picks up the service start that the application
 * context recorded. Robolectric only records startService calls, so each test builds the service
 * itself from the captured intent to inspect it.
 */
package com.belrilin.lansender

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Opens sockets: run only inside scripts/netns.sh. sendTextFile promotes its batch, which needs
// ShadowPollingLinux (named in robolectric.properties).
@RunWith(RobolectricTestRunner::class)
class TransferServiceTest {
    /**
     * TestDevice passes service starts and stops on to this application, so Robolectric records
     * them here.
     */
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule val runtimes = TestRuntimes()

    /** Two connected runtimes; b has accepted a text file of [size] bytes from a. */
    private fun acceptedTransfer(name: String, size: Int): Pair<AppRuntime, AppRuntime> {
        val a = runtimes.open(TestDevice("$name-a")).also { it.start() }
        val b = runtimes.open(TestDevice("$name-b")).also { it.start() }
        waitUntil("identities") { a.state.value.localId.isNotEmpty() && b.state.value.localId.isNotEmpty() }
        val bId = b.state.value.localId
        waitUntil("connected") { a.state.value.peers.any { it.id == bId && it.connected } && b.state.value.peers.any { it.connected } }
        // Drops starts recorded during start-up, so startedService sees only those made after the
        // send.
        shadowOf(app).clearStartedServices()
        a.sendTextFile(bId, "x".repeat(size))
        // b must hold exactly this one transfer, since single() on the next line throws otherwise.
        waitUntil("offered") { b.state.value.transfers.any { !it.outgoing && it.status == TransferStatus.OFFERED && it.items.size == 1 } }
        b.acceptTransfer(b.state.value.transfers.single().id)
        return a to b
    }

    private fun incoming(b: AppRuntime) = b.state.value.transfers.single { !it.outgoing }

    private fun startedService(): Intent {
        var started: Intent? = null
        // nextStartedService consumes the intent, so the first one seen is kept in started.
        waitUntil("service started") { (started ?: shadowOf(app).nextStartedService)?.also { started = it } != null }
        assertEquals(TransferService::class.java.name, started!!.component!!.className)
        return started!!
    }

    @Test
    fun activeTransferRunsTheServiceWithItsNotificationUntilItEnds() {
        val (a, b) = acceptedTransfer("svc-run", 1000)
        val intent = startedService()
        waitUntil("completed") {
            incoming(b).status == TransferStatus.COMPLETED && a.state.value.transfers.single().status == TransferStatus.COMPLETED
        }
        var stopped: Intent? = null
        // Stops are read the same way as starts, once both sides report COMPLETED.
        waitUntil("service stopped") { (stopped ?: shadowOf(app).nextStoppedService)?.also { stopped = it } != null }
        assertEquals(TransferService::class.java.name, stopped!!.component!!.className)

        val service = Robolectric.buildService(TransferService::class.java, intent).create().startCommand(0, 1).get()
        // The notification the service passed to startForeground while handling start id 1.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("LanSender file transfer", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Transferring files with a nearby device", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The notification must be ongoing, so it cannot be swiped away while the service runs.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("File transfers", manager.getNotificationChannel(notification.channelId).name.toString())
    }

    @Test
    fun stopActionStopsTheServiceAndCancelsTheTransfer() {
        // 32 shl 20 is 33,554,432 bytes, large enough for b to be seen RECEIVING before it
        // completes.
        val (_, b) = acceptedTransfer("svc-stop", 32 shl 20)
        val controller = Robolectric.buildService(TransferService::class.java, startedService()).create().startCommand(0, 1)
        waitUntil("receiving") { incoming(b).status == TransferStatus.RECEIVING }
        val stop = shadowOf(controller.get()).lastForegroundNotification.actions.single()
        assertEquals("Stop transfers", stop.title.toString())
        // Sends the intent saved in the action's PendingIntent back as start command 2, as tapping
        // the action would.
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        // Stopping the service cancels the transfer, and b observes the cancellation.
        waitUntil("cancelled") { incoming(b).status == TransferStatus.CANCELLED }
    }

    @Test
    fun notificationPermissionIsAskedOnceAndOnlyWhenMissing() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        lateinit var launcher: ManagedActivityResultLauncher<String, Boolean>
        activity.setContent { launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {} }
        // Runs the composition so the lateinit launcher is assigned before it is used.
        shadowOf(Looper.getMainLooper()).idle()
        val asked = mutableStateOf(false)
        requestTransferNotifications(activity, launcher, asked)
        val request = shadowOf(activity).lastRequestedPermission
        assertNotNull(request)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertTrue(asked.value)
        // asked is already true, so no second request is made and the last one stays the same
        // object.
        requestTransferNotifications(activity, launcher, asked)
        assertSame(request, shadowOf(activity).lastRequestedPermission)

        val granted = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Granted app-wide, so requestTransferNotifications neither asks nor sets notAsked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        lateinit var other: ManagedActivityResultLauncher<String, Boolean>
        granted.setContent { other = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {} }
        shadowOf(Looper.getMainLooper()).idle()
        val notAsked = mutableStateOf(false)
        requestTransferNotifications(granted, other, notAsked)
        assertNull(shadowOf(granted).lastRequestedPermission)
        assertFalse(notAsked.value)
    }
}
