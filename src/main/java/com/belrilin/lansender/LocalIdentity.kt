package com.belrilin.lansender

/**
 * This device's identity: a UUID id, the 32-byte secret (zeroed by the runtime when it closes),
 * the public key derived from it and the hex fingerprint of that key.
 */
class LocalIdentity(
    val id: String,
    val secret: ByteArray,
    val publicKey: ByteArray,
    val fingerprint: String,
)
