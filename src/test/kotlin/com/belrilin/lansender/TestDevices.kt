package com.belrilin.lansender

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: one simulated device inside the Robolectric JVM. It is its own application context,
 * and its shared preferences, files, cache, no-backup and database paths are its own, so several
 * AppRuntime (IdentityStore, ConversationHistoryStore, TransferEngine, DurableAttachments) instances
 * can live side by side. Everything else (system services, resources) is the application's.
 */
class TestDevice(val device: String, base: Context = RuntimeEnvironment.getApplication()) : ContextWrapper(base) {
    val root: File = File(base.dataDir, "devices/$device").apply { mkdirs() }

    private fun dir(child: String) = File(root, child).apply { mkdirs() }

    override fun getApplicationContext(): Context = this
    override fun getDataDir(): File = root
    override fun getFilesDir(): File = dir("files")
    override fun getCacheDir(): File = dir("cache")
    override fun getNoBackupFilesDir(): File = dir("no_backup")
    override fun getCodeCacheDir(): File = dir("code_cache")
    override fun getDir(name: String, mode: Int): File = dir("app_$name")

    override fun getDatabasePath(name: String): File =
        if (name.startsWith(File.separator)) File(name) else File(dir("databases"), name)

    override fun openOrCreateDatabase(name: String, mode: Int, factory: SQLiteDatabase.CursorFactory?): SQLiteDatabase =
        SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory)

    override fun openOrCreateDatabase(
        name: String, mode: Int, factory: SQLiteDatabase.CursorFactory?, errorHandler: DatabaseErrorHandler?,
    ): SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).path, factory, errorHandler)

    override fun deleteDatabase(name: String): Boolean = SQLiteDatabase.deleteDatabase(getDatabasePath(name))

    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("$name@$device", mode)

    override fun deleteSharedPreferences(name: String): Boolean = super.deleteSharedPreferences("$name@$device")
}

/**
 * Polls [condition], idling Robolectric's main looper between polls, until it holds; fails after
 * [timeoutMs] with [message].
 */
fun waitUntil(message: String = "condition", timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $message")
        Thread.sleep(20)
    }
}

/** Test helper: the runtimes a test opens, closed after it, each waited for until it has stopped. */
class TestRuntimes : ExternalResource() {
    private val runtimes = mutableListOf<AppRuntime>()

    fun open(device: TestDevice) = AppRuntime(device).also { runtimes += it }

    override fun after() {
        runtimes.forEach { it.close() }
        runtimes.forEach { r -> runCatching { waitUntil("stopped", 10_000) { r.state.value.network == NetworkState.STOPPED } } }
    }
}
