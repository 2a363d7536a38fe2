/*
 * Exposes functions implemented in the native library lansender_android to Kotlin: payload
 * encoding, identity and fingerprint derivation, session handling, discovery datagram processing,
 * safety codes and header validation. Sessions are addressed by the Long handle that create
 * returns. The handshake, frame, encrypt and query calls take that handle, and close also receives
 * it.
 */
package com.belrilin.lansender

object NativeCore {
    init {
        // Runs once, on first access to NativeCore, so the library is bound before any external
        // function runs; if loading fails, the error is thrown at that first access.
        System.loadLibrary("lansender_android")
    }

    external fun encodePayload(
        header: ByteArray,
        payload: ByteArray,
    ): ByteArray

    external fun encode(header: ByteArray): ByteArray

    external fun receive(
        handle: Long,
        bytes: ByteArray,
    ): Array<ByteArray>

    external fun identity(secret: ByteArray): ByteArray

    external fun fingerprint(publicKey: ByteArray): ByteArray

    external fun create(
        secret: ByteArray,
        initiator: Boolean,
        purpose: Int,
    ): Long

    external fun handshakeOutput(handle: Long): ByteArray

    external fun remoteKey(handle: Long): ByteArray

    external fun transcript(handle: Long): ByteArray

    external fun purpose(handle: Long): Int

    external fun established(handle: Long): Boolean

    external fun encrypt(
        handle: Long,
        framed: ByteArray,
    ): ByteArray

    external fun receiveFrames(
        handle: Long,
        bytes: ByteArray,
    ): Array<ByteArray>

    external fun close(handle: Long)

    external fun discovery(
        datagram: ByteArray,
        localId: String,
    ): ByteArray

    external fun safetyCode(
        localId: String,
        localKey: ByteArray,
        remoteId: String,
        remoteKey: ByteArray,
        transcript: ByteArray,
    ): String

    external fun validateChat(
        header: ByteArray,
        peerId: String,
        acknowledgement: Boolean,
    ): Boolean

    external fun validateTransfer(
        header: ByteArray,
        payload: ByteArray,
        peerId: String,
    ): Boolean

    external fun validateLongChat(
        header: ByteArray,
        payload: ByteArray,
        peerId: String,
    ): Boolean

    external fun validateHello(
        header: ByteArray,
        peerId: String,
        nonce: String,
        purpose: Int,
    ): Boolean
}
