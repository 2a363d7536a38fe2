package com.belrilin.lansender

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// Records the revision only if the draft was not edited again in the meantime.
internal fun updatePendingDraftRevision(
    expectedEditGeneration: Long,
    expectedDraft: String,
    revision: Long,
    editGeneration: MutableLongState,
    pendingDraft: MutableState<String>,
    pendingDraftRevision: MutableState<Long>
) {
    // A newer edit generation or different draft text means this revision belongs to outdated
    // content, so it is dropped.
    if (editGeneration.longValue != expectedEditGeneration ||
        pendingDraft.value != expectedDraft
    ) return
    pendingDraftRevision.value = revision
}
