/*
 * Suspend step that stores a draft revision only after a check. It compares the edit generation
 * and draft text captured when it was built with the current values in the shared state holders.
 */
package com.belrilin.lansender

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class PendingDraftCheck(
    private val edit: Long,
    private val edited: String,
    private val revision: Long,
    private val editGenerationDelegate: MutableLongState,
    private val pendingDraftDelegate: MutableState<String>,
    private val pendingDraftRevisionDelegate: MutableState<Long>
) : suspend (CoroutineScope) -> Unit {
    // Records the revision only if no newer edit has replaced the pending draft meanwhile.
    override suspend fun invoke(scope: CoroutineScope) {
        // Both values are read when the step runs, not when it is built; the scope argument is not
        // used.
        if (editGenerationDelegate.longValue == edit &&
            pendingDraftDelegate.value == edited
        ) {
            pendingDraftRevisionDelegate.value = revision
        }
    }
}
