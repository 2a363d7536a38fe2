package com.belrilin.lansender

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Keeps active transfers running while the app is in the background: a dataSync foreground
 * service with one ongoing notification. Stopping it, by its action or by the system, tells each
 * runtime that began it, which cancels their transfers.
 */
class TransferService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground comes first even for the stop action, as a started foreground service
        // must call it.
        val strings = UiStrings.forLanguage(synchronized(runtimes) { runtimes.firstOrNull() }?.state?.value?.language ?: "system")
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL, strings[UiText.TRANSFER_CHANNEL], NotificationManager.IMPORTANCE_LOW))
        val stop = PendingIntent.getService(this, 0, Intent(this, TransferService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(strings[UiText.TRANSFER_NOTIFICATION_TITLE])
            .setContentText(strings[UiText.TRANSFER_NOTIFICATION_TEXT])
            .setOngoing(true)
            .addAction(0, strings[UiText.STOP_TRANSFERS], stop)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)
        if (intent?.action == ACTION_STOP || synchronized(runtimes) { runtimes.isEmpty() }) stopSelf()
        return START_NOT_STICKY
    }

    /** Android 15 ends a dataSync service after its daily time; that stops the transfers too. */
    override fun onTimeout(startId: Int, fgsType: Int) = stopSelf()

    override fun onDestroy() {
        // After end() no runtime is left; any other stop cancels the transfers of those still here.
        val stopped = synchronized(runtimes) { runtimes.toList().also { runtimes.clear() } }
        stopped.forEach { it.serviceStopped() }
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "transfers"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_STOP = "com.belrilin.lansender.action.STOP_TRANSFERS"
        private val runtimes = LinkedHashSet<AppRuntime>()

        fun begin(context: Context, runtime: AppRuntime) {
            synchronized(runtimes) { runtimes += runtime }
            ContextCompat.startForegroundService(context, Intent(context, TransferService::class.java))
        }

        /** The service stops once no runtime that began it has an active transfer left. */
        fun end(context: Context, runtime: AppRuntime) {
            val last = synchronized(runtimes) { runtimes.remove(runtime); runtimes.isEmpty() }
            if (last) context.stopService(Intent(context, TransferService::class.java))
        }
    }
}

/** On Android 13 and later, asks once for the notification permission that the service's notification needs. */
fun requestTransferNotifications(
    context: Context,
    notifications: ManagedActivityResultLauncher<String, Boolean>,
    notificationAsked: MutableState<Boolean>,
) {
    if (Build.VERSION.SDK_INT < 33 || notificationAsked.value ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    ) return
    notificationAsked.value = true
    notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
}
