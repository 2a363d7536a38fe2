package com.belrilin.lansender

/**
 * A JSON header with an optional binary payload, before it is framed and encrypted.
 */
class WireFrame(val header: ByteArray, val payload: ByteArray?)
