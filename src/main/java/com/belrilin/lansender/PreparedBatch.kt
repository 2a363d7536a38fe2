/*
 * Groups prepared entries with their owned directory, byte total and display name, under a random
 * id.
 */
package com.belrilin.lansender

import java.util.UUID

data class PreparedBatch(
    val id: String = UUID.randomUUID().toString(),
    val entries: List<PreparedAttachment>,
    val ownedDirectory: String,
    val totalBytes: Long,
    val displayName: String,
)
