package com.belrilin.lansender

import android.content.Context
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * The device identity, the fingerprints pinned for peers, and the key that seals history records,
 * all kept in the app's no-backup files. A file that exists but cannot be read throws; it is never
 * replaced by a new identity.
 */
class IdentityStore(context: Context) {
    private val dir = context.noBackupFilesDir
    private val identityFile = File(dir, "identity.json")
    private val trustFile = File(dir, "trusted-peers.json")
    private val legacyHistoryFile = File(dir, "history.sealed")
    private var sealKey: SecretKeySpec? = null
    private var trusted: Map<String, String>? = null

    @Synchronized fun loadIdentity(): LocalIdentity {
        if (!identityFile.exists()) {
            val secret = ByteArray(32).also { random.nextBytes(it) }
            write(identityFile, JSONObject().put("version", 1).put("id", UUID.randomUUID().toString())
                .put("secret", Base64.getEncoder().encodeToString(secret)).toString())
            secret.fill(0)
        }
        val json = JSONObject(identityFile.readText())
        check(json.getInt("version") == 1)
        val id = UUID.fromString(json.getString("id")).toString()
        val secret = Base64.getDecoder().decode(json.getString("secret"))
        check(secret.size == 32)
        if (sealKey == null) {
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
            sealKey = SecretKeySpec(mac.doFinal("history-seal-v1".toByteArray()), "AES")
        }
        val publicKey = NativeCore.identity(secret)
        return LocalIdentity(id, secret, publicKey, hex(NativeCore.fingerprint(publicKey)))
    }

    /** Pins [fingerprint] on first contact; afterwards answers whether it matches the pin. */
    @Synchronized fun trust(id: String, fingerprint: String): Boolean {
        val pinned = pins()[id]
        if (pinned != null) return pinned == fingerprint
        savePins(pins() + (id to fingerprint))
        return true
    }

    @Synchronized fun trustedFingerprint(id: String): String? = pins()[id]

    @Synchronized fun trustedFingerprints(): Map<String, String> = pins().toMap()

    @Synchronized fun forgetTrust(id: String) {
        if (id in pins()) savePins(pins() - id)
    }

    /** AES-GCM with a random nonce; the scope is the associated data, so it must match on open. */
    fun sealHistoryRecord(scope: String, value: JSONObject): ByteArray {
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, nonce))
        cipher.updateAAD(scope.toByteArray(Charsets.UTF_8))
        return nonce + cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8))
    }

    /** Throws when the bytes were altered or sealed under another scope or installation. */
    fun openHistoryRecord(scope: String, bytes: ByteArray): JSONObject {
        check(bytes.size > 12 + 16)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes, 0, 12))
        cipher.updateAAD(scope.toByteArray(Charsets.UTF_8))
        return JSONObject(String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8))
    }

    /** The sealed HistoryCodec snapshot kept before the SQLite history, if this installation has one. */
    @Synchronized fun loadHistory(): JSONObject? =
        if (legacyHistoryFile.exists()) openHistoryRecord("history-v1", legacyHistoryFile.readBytes()) else null

    @Synchronized private fun key(): SecretKeySpec = sealKey ?: run { loadIdentity().secret.fill(0); sealKey!! }

    private fun pins(): Map<String, String> = trusted ?: LinkedHashMap<String, String>().also { pins ->
        if (trustFile.exists()) {
            val json = JSONObject(trustFile.readText())
            json.keys().forEach { pins[it] = json.getString(it) }
        }
        trusted = pins
    }

    /** The kept pins change only once the file holds the new ones. */
    private fun savePins(pins: Map<String, String>) {
        write(trustFile, JSONObject().apply { pins.forEach { (id, fingerprint) -> put(id, fingerprint) } }.toString())
        trusted = pins
    }

    /** Written beside the target and renamed over it, so a crash leaves the old or the new file. */
    private fun write(file: File, text: String) {
        dir.mkdirs()
        val temp = File(dir, file.name + ".tmp")
        temp.outputStream().use { it.write(text.toByteArray(Charsets.UTF_8)); it.fd.sync() }
        check(temp.renameTo(file))
    }

    private companion object {
        val random = SecureRandom()
    }
}
