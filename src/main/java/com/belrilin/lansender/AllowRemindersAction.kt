/*
 * Packs allowReminders and its three arguments into a no-argument function, for callers that
 * expect a () -> Unit.
 */
package com.belrilin.lansender

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

internal class AllowRemindersAction(
    private val runtime: AppRuntime,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        allowReminders(runtime, context, permission)
    }
}
