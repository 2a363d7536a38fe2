/*
 * Pairs an attachment's source Uri with its name and directory flag, under a random id.
 */
package com.belrilin.lansender

import android.net.Uri
import java.util.UUID

data class PendingAttachment(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val sourceUri: Uri,
    val directory: Boolean,
    val previewPath: String? = null,
)
