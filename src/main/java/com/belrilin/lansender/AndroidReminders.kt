package com.belrilin.lansender

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import java.util.WeakHashMap
import org.json.JSONObject

/**
 * Message reminders through a push service, configured by the FCM_* fields of BuildConfig.
 *
 * This build carries the YOUR_... placeholders there and links no push client, so the service is
 * never ready: availability is UNCONFIGURED, this device gives peers no route, and reminders send
 * nothing to any network. The user's switch and the grants that peers send are kept for real.
 */
class AndroidReminders private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("reminders", Context.MODE_PRIVATE)
    @Volatile private var listener: (() -> Unit)? = null

    /** A configured build has no push client here either, so it reports the service unavailable. */
    val availability: ReminderAvailability =
        if (listOf(BuildConfig.FCM_API_KEY, BuildConfig.FCM_APP_ID, BuildConfig.FCM_PROJECT_ID, BuildConfig.FCM_SENDER_ID)
                .any { it.startsWith("YOUR_") }) ReminderAvailability.UNCONFIGURED
        else ReminderAvailability.UNAVAILABLE

    /** The listener hears every change of availability or of the switch. */
    fun setChanged(listener: () -> Unit) {
        this.listener = listener
    }

    fun refresh() {
        listener?.invoke()
    }

    fun enabled(): Boolean = prefs.getBoolean("enabled", true)

    fun setEnabled(value: Boolean) {
        prefs.edit().putBoolean("enabled", value).apply()
        listener?.invoke()
    }

    /** The route this device gives [peerId]; null while the push service is not ready. */
    fun ownGrant(peerId: String, fingerprint: String, callback: (ReminderGrant?) -> Unit) {
        callback(null)
    }

    /** Keeps the newest grant of a peer under its fingerprint; a null grant drops it. */
    @Synchronized fun receive(peerId: String, fingerprint: String, grant: ReminderGrant?) {
        if (grant == null) prefs.edit().remove("grant:$peerId").apply()
        else prefs.edit().putString("grant:$peerId", grant.json().put("fingerprint", fingerprint).toString()).apply()
    }

    /** The peer's grant, if it was given under [fingerprint]; an expired one is dropped. */
    @Synchronized internal fun grant(peerId: String, fingerprint: String): ReminderGrant? {
        val json = prefs.getString("grant:$peerId", null)?.let(::JSONObject) ?: return null
        if (json.remove("fingerprint") != fingerprint) return null
        return runCatching { ReminderProtocol.grant(json) }.getOrElse { forgetPeer(peerId); null }
    }

    @Synchronized fun forgetPeer(peerId: String) {
        prefs.edit().remove("grant:$peerId").apply()
    }

    /**
     * A reminder needs a ready push service and the peer's grant. Without a push client the
     * service is never ready, so nothing is sent and the reminder for [id] is done at once.
     */
    fun remind(
        peerId: String,
        fingerprint: String,
        id: String,
        epoch: Long,
        kind: String,
        check: () -> Boolean,
        onDone: () -> Unit,
    ) {
        onDone()
    }

    /** The peer to which this device gave [route]; no routes are given in this build. */
    fun resolve(route: String, callback: (String?) -> Unit) {
        callback(null)
    }

    companion object {
        private val instances = WeakHashMap<Context, AndroidReminders>()

        @Synchronized fun get(context: Context): AndroidReminders =
            instances.getOrPut(context) { AndroidReminders(context) }
    }
}

/** Asks for the notification permission where Android needs it, then turns reminders on. */
fun allowReminders(runtime: AppRuntime, context: Context, permission: ManagedActivityResultLauncher<String, Boolean>) {
    if (Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
    runtime.setRemindersEnabled(true)
}
