/*
 * Converts picked content URIs into pending attachments, appends each one to the caller's list,
 * and returns a snapshot copy of that list. Cancellation is checked before each URI and inside
 * each conversion.
 */
package com.belrilin.lansender

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.importAttachments(
    uris: List<Uri>,
    selectedAttachments: MutableList<PendingAttachment>,
    context: Context,
    directory: Boolean,
    job: Job,
): List<PendingAttachment> {
    // distinct drops repeated URIs within this batch only, so URIs already in selectedAttachments
    // can be added again.
    uris.distinct().forEach { uri ->
        ensureActive()
        selectedAttachments.add(
            pendingAttachmentFromUri(
                context = context.applicationContext,
                uri = uri,
                isDirectory = directory,
                isCancelled = { !job.isActive },
            ),
        )
    }
    return selectedAttachments.toList()
}
